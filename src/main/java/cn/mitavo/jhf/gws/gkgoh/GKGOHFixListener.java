package cn.mitavo.jhf.gws.gkgoh;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.gkgoh.common.MailUtil;
import cn.mitavo.jhf.gws.gkgoh.callback.GKGOHRateCallback;
import cn.mitavo.jhf.gws.gkgoh.callback.GKGOHTradeCallback;
import cn.mitavo.jhf.gws.gkgoh.common.FixUtil;
import cn.mitavo.jhf.gws.gkgoh.common.GKGOHMessageKeeper;
import cn.mitavo.jhf.gws.gkgoh.common.GKGOHProperty;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;

import org.apache.commons.logging.Log;

import quickfix.Application;
import quickfix.DoNotSend;
import quickfix.FieldNotFound;
import quickfix.IncorrectDataFormat;
import quickfix.IncorrectTagValue;
import quickfix.Message;
import quickfix.RejectLogon;
import quickfix.SessionID;
import quickfix.UnsupportedMessageType;
import quickfix.field.MsgType;
import quickfix.field.NewPassword;
import quickfix.field.Password;
import quickfix.field.UserRequestID;
import quickfix.field.UserRequestType;
import quickfix.field.Username;
import quickfix.fix42.ExecutionReport;
import quickfix.fix42.MarketDataIncrementalRefresh;
import quickfix.fix42.MarketDataRequestReject;
import quickfix.fix42.MessageCracker;
import quickfix.fix42.TradingSessionStatus;
import quickfix.fix44.UserRequest;
import quickfix.fix44.UserResponse;

/**
 * Quickfix GKGOH Listener
 * 
 */
public class GKGOHFixListener extends MessageCracker implements Application {
	private static Log log = LogUtil.getLog(GKGOHFixListener.class);
	private IMessageCallback rateCallback = null;
	private IMessageCallback tradeCallback = null;
	private IMessageCallback subscribeCallback = null;
	private IMessageCallback quoteCancelCallback = null;
	private IMessageCallback statusCallback = null;
	private GKGOHMessageKeeper cache = null;
	private Hashtable<String, Boolean> sessionable = null;

	public void setStatusCallback(IMessageCallback statusCallback) {
		this.statusCallback = statusCallback;
	}

	/**
	 * Reads the message keeper from the service singleton, so GKGOHService.startService must have
	 * set it before this listener is built. Both callbacks are constructed with TRADE_COUNT.
	 */
	public GKGOHFixListener() {
		cache = GKGOHService.getInstance().getGKGOHControl();
		sessionable = new Hashtable<String, Boolean>();
		rateCallback = new GKGOHRateCallback(GKGOHProperty.TRADE_COUNT);
		tradeCallback = new GKGOHTradeCallback(GKGOHProperty.TRADE_COUNT);
		log.info("Init GKGOH FIX listener");
	}

	/*
	 * fromAdmin is called when an administrative/session message is received from the FIX server. The message is
	 * only logged.
	 */
	public void fromAdmin(Message message, SessionID sessionId) throws FieldNotFound, IncorrectDataFormat,
			IncorrectTagValue, RejectLogon {
		log.info(sessionId + " fromAdmin " + message);
	}

	/*
	 * fixApp processes incoming messages from Quickfix based on message type. 
	 */
	public void fromApp(Message message, SessionID sessionID) throws FieldNotFound, IncorrectDataFormat,
			IncorrectTagValue, UnsupportedMessageType {
		// crack dispatches to the matching onMessage overload; a message type with no overload
		// raises UnsupportedMessageType.
		crack(message, sessionID);
	}

	/*
	 * onCreate will be called when a new FIX session has been created.
	 */
	public void onCreate(SessionID sessionId) {
		log.info("===============   session is on create ================");
		// Each counterparty starts as not logged on; onLogon switches it to true.
		sessionable.put(sessionId.getTargetCompID(), false);
		// Stream and trade share one session; with several sessions the last one created wins.
		FixUtil.setStreamSessionID(sessionId);
		FixUtil.setTradeSessionID(sessionId);
		log.info(new StringBuilder("Session established with ").append(sessionId.toString()).append("/")
				.append(sessionId.getTargetCompID()).toString());

	}

	/*
	 * onLogon will be called when a new FIX session has successfully logged in.
	 */
	public void onLogon(SessionID sessionId) {
		log.info(new StringBuilder("===== On Logon msg  Connected to GKGOH FIX Engine: ").append(sessionId.toString())
				.toString());
		try {
			sessionable.put(sessionId.getTargetCompID(), true);
			// The connected flag and the mail follow only once every session created so far has
			// logged on; earlier logons just record their own state.
			if (getSessionManagerActive()) {
				cache.setConnectOn(true, " GKGOH has been connected");
				MailUtil.sendStatusSysMail("GW-GKGOH1505", " GKGOH has been connected");
			}

		} catch (Exception e) {
			// Errors are logged, not rethrown, so onLogon returns normally to QuickFIX.
			log.error("Message from CP error", e);
		}

	}

	// true only when every created session has logged on
	private boolean getSessionManagerActive() {
		// With no sessions recorded this returns true. Only true and false are ever stored, so the
		// unboxing below never meets null.
		boolean bool = true;
		String tempName = null;
		Enumeration<String> sessionName = sessionable.keys();
		while (sessionName.hasMoreElements()) {
			tempName = sessionName.nextElement();
			bool = bool && sessionable.get(tempName);
		}
		return bool;
	}

	/*
	 * onLogout will be called when a FIX session has logged out.
	 */
	public void onLogout(SessionID sessionId) {
		log.info(new StringBuilder("====== On  Logout  Disconnected to GKGOH FIX Engine: ").append(
				sessionId.toString()).toString());
		// Only a connected keeper is switched off and cleared, so repeated logouts do this once.
		if (cache.isConnectOn()) {
			String reason = "NewEdge Closed";
			cache.setConnectOn(false, reason);
			cache.clearCache();
		}
	}

	/*
	 * toAdmin is called before a message is sent to the sever. This method will be called for all
	 * administrative/session messages (Logons, Logouts, Heartbeats, etc.). Logon messages get the password (tag 554).
	 */
	public void toAdmin(Message message, SessionID sessionId) {
		try {
			MsgType msgType = new MsgType();
			// getField throws FieldNotFound if the header lacks MsgType; that is only logged and
			// the message is sent unchanged.
			message.getHeader().getField(msgType);
			log.info(new StringBuilder("toAdmin Message : ").append(message.toString()).toString());
			if (message.getHeader().getField(msgType).valueEquals("A")) {
				message.setString(554, GKGOHProperty.PASSWORD);
			}
		} catch (FieldNotFound e) {
			log.error("Failed to determine message type", e);
		}
	}

	/**
	 * A replacement must be an AsynchCallback, because the MarketDataIncrementalRefresh handler
	 * casts to it to enqueue.
	 */
	public void setRateCallback(final IMessageCallback rateCallback) {
		this.rateCallback = rateCallback;
	}

	/**
	 * A replacement must be an AsynchCallback, because the ExecutionReport handler casts to it to
	 * enqueue.
	 */
	public void setTradeCallback(final IMessageCallback tradeCallback) {
		this.tradeCallback = tradeCallback;
	}

	/*
	 * toApp is called before a message is sent to the sever. This will be called for all application and system messages
	 * not handled by toAdmin()
	 */
	public void toApp(Message message, SessionID sessionId) throws DoNotSend {

	}

	/*
	 * onMessage processes an incoming TradingSessionStatus message based on the status of the message.
	 */
	public void onMessage(TradingSessionStatus msg, SessionID sessionId) throws FieldNotFound, UnsupportedMessageType,
			IncorrectTagValue {
		log.info(new StringBuilder("============ onMessage(TradingSessionStatus   ：[").append(msg).append("]")
				.toString());
		// Only statuses 1, 2 and 5 are acted on; any other value is just logged.
		int status = msg.getTradSesStatus().getValue();
		log.info(new StringBuilder("status-------------:").append(status).toString());
		/*
		 * set Trading Session Status
		 */
		switch (status) {

		case 1:// Password reset is required: respond with a UserRequest message.
			log.info("============ Password reset is required   ");
			UserRequest userRequest = new UserRequest();
			// The current and new password are the same configured value, and the username is this
			// side's SenderCompID.
			userRequest.set(new Password(GKGOHProperty.PASSWORD));
			userRequest.set(new NewPassword(GKGOHProperty.PASSWORD));
			userRequest.set(new Username(sessionId.getSenderCompID()));
			// UserRequestType 3 asks to change the password, matching the NewPassword field set
			// above.
			userRequest.set(new UserRequestType(3));
			// A fresh UUID gives each request its own UserRequestID.
			userRequest.set(new UserRequestID(UUID.randomUUID().toString()));
			FixUtil.sendMessage(userRequest, sessionId);
			log.info(sessionId + ":Password reset userRequest sent");
			break;

		case 2:// Open
			log.info(new StringBuilder("============  TradingSessionStatus  [OPEN] ：").append(
					msg.getTradSesStatus().getValue()).toString());
			// Every Open status subscribes again; nothing here checks for an earlier subscription.
			cache.setConnectOn(true, " ============== ne has been connected");
			FixUtil.subscribe();
			break;
		case 5:// Logout
			// Unlike onLogout, this only lowers the flag and leaves the cache intact.
			cache.setConnectOn(false, "============ ne is going to logoff");

			break;
		default:
			log.warn(new StringBuilder("============ unknow TradingSessionStatus  ：[").append(msg).append("]")
					.toString());
			break;
		}
	}

	/*
	 * onMessage queues an incoming Execution Report message for the trade callback.
	 */
	public void onMessage(ExecutionReport msg, SessionID sessionId) throws FieldNotFound, UnsupportedMessageType,
			IncorrectTagValue {
		try {
			// The report is only queued here; any failure, including a trade callback that is not
			// an AsynchCallback, is logged and the report is dropped.
			log.info("Process Trade");
			((AsynchCallback) tradeCallback).enQueue(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	/*
	 * onMessage logs an incoming UserResponse message.
	 */
	public void onMessage(UserResponse msg, SessionID sessionId) throws FieldNotFound, UnsupportedMessageType,
			IncorrectTagValue {
		try {
			log.info(new StringBuilder("UserResponse : ").append(msg.toString()).toString());
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	/*
	 * onMessage queues an incoming MarketDataIncrementalRefresh message for the rate callback.
	 */
	public void onMessage(MarketDataIncrementalRefresh msg, SessionID sessionID) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {
		try {
			// Same handling as trades, except failures are logged at warn level.
			log.info("Process Rate");
			((AsynchCallback) rateCallback).enQueue(msg);
		} catch (Exception e) {
			log.warn("Message from CP error", e);
		}
	}

	/*
	 * onMessage logs that the MarketDataRequestReject message has been received while connected
	 */

	public void onMessage(MarketDataRequestReject msg, SessionID sessionID) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {
		try {
			// A reject is logged only while connected; otherwise it is ignored.
			if (cache.isConnectOn()) {
				log.warn("Process MarketDataRequestReject msg  ==========");
			}
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	public void colse() {
		// The cache reference is dropped first; each callback is stopped only if it was set.
		cache = null;
		if (rateCallback != null) {
			rateCallback.stop();
		}
		if (tradeCallback != null) {
			tradeCallback.stop();
		}
		if (subscribeCallback != null) {
			subscribeCallback.stop();
		}
		if (statusCallback != null) {
			statusCallback.stop();
		}
		if (quoteCancelCallback != null) {
			quoteCancelCallback.stop();
		}

	}

}
