/*
 * Receives the counterparty FIX traffic for the MS gateway as a QuickFIX/J Application. Session
 * lifecycle events update a per-target logged-on map and the connection state in the shared
 * MSMessageKeeper. Application messages go through crack to the typed onMessage handlers: quotes
 * and execution reports are put on the rate and trade callbacks' queues, trading-session status
 * changes set the connection flag, and the other handlers only log. MSService builds one listener
 * after its message keeper exists and passes it to MSInitiator, and colse stops the callbacks when
 * the service ends.
 */
package cn.mitavo.jhf.gws.ms;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.ms.callback.MSRateCallback;
import cn.mitavo.jhf.gws.ms.callback.MSTradeCallback;
import cn.mitavo.jhf.gws.ms.common.FixUtil;
import cn.mitavo.jhf.gws.ms.common.MSMessageKeeper;
import cn.mitavo.jhf.gws.ms.common.MSProperty;
import cn.mitavo.jhf.gws.ms.common.MailUtil;

import java.util.Enumeration;
import java.util.Hashtable;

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
import quickfix.fix42.ExecutionReport;
import quickfix.fix42.MarketDataRequestReject;
import quickfix.fix42.MessageCracker;
import quickfix.fix42.Quote;
import quickfix.fix42.TradingSessionStatus;
import quickfix.fix44.UserResponse;

/**
 * This class is to listener fix messages sent from MS
 * 
 */
public class MSFixListener extends MessageCracker implements Application {
	private static Log log = LogUtil.getLog(MSFixListener.class);
	private IMessageCallback rateCallback = null;
	private IMessageCallback tradeCallback = null;
	private IMessageCallback subscribeCallback = null;
	private IMessageCallback quoteCancelCallback = null;
	private IMessageCallback statusCallback = null;
	private MSMessageKeeper cache = null;
	/**
	 * Maps each session's target comp ID to whether that session is logged on; onCreate sets it to
	 * false, onLogon to true and onLogout back to false.
	 */
	private Hashtable<String, Boolean> sessionable = null;

	public void setStatusCallback(IMessageCallback statusCallback) {
		this.statusCallback = statusCallback;
	}

	public MSFixListener() {
		// The keeper comes from the MSService singleton, so MSService must assign it before this
		// constructor runs, or cache stays null.
		cache = MSService.getInstance().getMSControl();
		sessionable = new Hashtable<String, Boolean>();
		rateCallback = new MSRateCallback(MSProperty.TRADE_COUNT);
		tradeCallback = new MSTradeCallback(MSProperty.TRADE_COUNT);
		log.info("Init MS FIX listener");
	}

	public void fromAdmin(Message message, SessionID sessionId)
			throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue,
			RejectLogon {
		log.info(sessionId + " fromAdmin " + message);
	}

	public void fromApp(Message message, SessionID sessionID)
			throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue,
			UnsupportedMessageType {
		// crack dispatches on the message's concrete type to the matching onMessage overload
		// below.
		crack(message, sessionID);
	}

	public void onCreate(SessionID sessionId) {
		sessionable.put(sessionId.getTargetCompID(), false);
		log.info("sessionId.getSenderCompID()===========" + sessionId.getSenderCompID());
		// When the sender comp ID is the configured trade sender, FixUtil uses this one session
		// for both the trade side and the stream side.
		if(sessionId.getSenderCompID().equals(MSProperty.TRADE_SENDER_ID)){
			FixUtil.setTradeSessionID(sessionId);
			FixUtil.setStreamSessionID(sessionId);
		}
		log.info("Session established with " + sessionId.toString() + "s/"
				+ sessionId.getSenderCompID() + ",t/"
				+ sessionId.getTargetCompID());
	}

	public void onLogon(SessionID sessionId) {
		log.info("===== On Logon msg  Connected to MS FIX Engine: "
				+ sessionId.toString());
		try {
			sessionable.put(sessionId.getTargetCompID(), true);
			boolean act = getSessionManagerActive();
			// The connection is reported, mailed and followed by a subscribe only once every known
			// session is logged on; exceptions are logged, so the logon callback itself does not
			// throw.
			if ((act)) {
				cache.setConnectOn(true, "ms has been connected");
				MailUtil.sendStatusSysMail("GW-MS1505",
						"MS has been connected");
				FixUtil.subscribe();
			}
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	/**
	 * ANDs every flag in the map, so one session that is still logged off gives false; for example
	 * {A=true, B=false} yields false, and an empty map yields true.
	 */
	private boolean getSessionManagerActive() {
		boolean bool = true;
		String tempName = null;
		Enumeration<String> sessionName = sessionable.keys();
		while (sessionName.hasMoreElements()) {
			tempName = sessionName.nextElement();
			bool = bool && sessionable.get(tempName);
		}
		return bool;
	}

	public void onLogout(SessionID sessionId) {
		log.info("====== On  Logout  Disconnected to MS FIX Engine: "
				+ sessionId.toString());
		sessionable.put(sessionId.getTargetCompID(), false);
		// The clearing is guarded by the connected flag, so a second logout while already
		// disconnected does not clear the cache again.
		if (cache.isConnectOn()) {
			String reason = "NewEdge Closed";
			cache.setConnectOn(false, reason);
			cache.clearCache();
		}
	}

	public void toAdmin(Message message, SessionID sessionId) {
		try {
			MsgType msgType = new MsgType();
			// The type is read but not used beyond this lookup; a header without MsgType is logged
			// as an error instead of being thrown out of toAdmin.
			message.getHeader().getField(msgType);
			log.info("toAdmin Message : " + message.toString());
		} catch (FieldNotFound e) {
			log.error("Failed to determine message type", e);
		}
	}

	public void setRateCallback(IMessageCallback rateCallback) {
		this.rateCallback = rateCallback;
	}

	public void setTradeCallback(IMessageCallback tradeCallback) {
		this.tradeCallback = tradeCallback;
	}

	public void toApp(Message message, SessionID sessionId) throws DoNotSend {
	}

	public void onMessage(TradingSessionStatus msg, SessionID sessionId)
			throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
		log.info("============ onMessage(TradingSessionStatus   ：[" + msg + "]");
		// TradSesStatus uses the FIX 4.2 values: 1 is Halted, 2 is Open and 5 is Pre-Close; any
		// other value is only logged as a warning.
		int status = msg.getTradSesStatus().getValue();
		log.info("status-------------:" + status);
		switch (status) {
		case 1:
			log.info("============  TradingSessionStatus  [HALTED] ："
					+ msg.getTradSesStatus().getValue());
			// On Halted a password reset request is sent on the same session, and the connection
			// is marked down whether or not that send succeeded.
			boolean res = FixUtil.resetPWD(sessionId);
			log.info("Send UserRequest Result : " + res);
			cache.setConnectOn(false,
					"============ ms is going to HALTED,maybe need to reste pwd");
			break;
		case 2:
			log.info("============  TradingSessionStatus  [OPEN] ："
					+ msg.getTradSesStatus().getValue());
			cache.setConnectOn(true,
					" ============== ms has been connected");
			break;
		case 5:
			cache.setConnectOn(false, "============ ms is going to logoff");
			break;
		default:
			log.warn("============ unknow TradingSessionStatus  ：[" + msg
					+ "]");
			break;
		}
	}

	public void onMessage(ExecutionReport msg, SessionID sessionId)
			throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
		try {
			// The trade callback must be an AsynchCallback; a callback of another type set through
			// setTradeCallback fails the cast, and the error is only logged.
			log.info("Process Trade");
			((AsynchCallback) tradeCallback).enQueue(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	public void onMessage(UserResponse msg, SessionID sessionId)
			throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
		try {
			log.info("UserResponse : " + msg.toString());
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	public void onMessage(Quote msg, SessionID sessionID)
			throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
		try {
			// Quotes go to the rate callback's queue in the same way, but failures here are logged
			// at warn level.
			log.info("Process Rate");
			((AsynchCallback) rateCallback).enQueue(msg);
		} catch (Exception e) {
			log.warn("Message from CP error", e);
		}
	}

	public void onMessage(MarketDataRequestReject msg, SessionID sessionID)
			throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
		try {
			// A market data reject is only logged, and only while the connection is marked on.
			if(cache.isConnectOn()){
				log.warn("Process MarketDataRequestReject msg  ==========");
			}
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}


	/**
	 * Drops the keeper reference and stops each callback that is non-null; MSService calls it
	 * after closing the initiator.
	 */
	public void colse() {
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
