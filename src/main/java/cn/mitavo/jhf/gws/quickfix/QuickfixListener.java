package cn.mitavo.jhf.gws.quickfix;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.ct.common.CTProperty;
import cn.mitavo.jhf.gws.quickfix.common.QuickfixMessageKeeper;
import cn.mitavo.jhf.gws.quickfix.common.QuickfixProperty;
import cn.mitavo.jhf.gws.quickfix.server.MessageSender;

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
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionNotFound;
import quickfix.UnsupportedMessageType;
import quickfix.field.MsgType;
import quickfix.field.Password;
import quickfix.field.TradSesStatus;
import quickfix.fix44.BusinessMessageReject;
import quickfix.fix44.ExecutionReport;
import quickfix.fix44.MessageCracker;
import quickfix.fix44.Quote;
import quickfix.fix44.QuoteCancel;
import quickfix.fix44.QuoteRequest;
import quickfix.fix44.QuoteRequestReject;
import quickfix.fix44.QuoteResponse;
import quickfix.fix44.TradingSessionStatus;

/**
 * This class is Quickfix Listener
 */
public class QuickfixListener extends MessageCracker implements Application {
	/**
	 * Keyed by SenderCompID; true means that session is logged on.
	 */
	private Hashtable<String, Boolean> sessionable = null;
	private MessageSender messageSender = null;
	private TcpMessageOperate tcpOperate = null;
	private UdpMessageOperate udpOperate = null;
	private QuickfixMessageKeeper cache = null;
	private static final Log log = LogUtil.getLog(QuickfixListener.class);

	/**
	 * Constructor with no object, just some initiation.
	 */
	public QuickfixListener() {
		cache = QuickfixMessageKeeper.getInstance();
		// The service must have created its MessageSender before this listener. Otherwise both
		// queues' dealItem calls hit a null sender.
		messageSender = QuickfixService.getInstance().getMessageSender();
		sessionable = new Hashtable<String, Boolean>();

		tcpOperate = new TcpMessageOperate();
		udpOperate = new UdpMessageOperate();
		log.info("Init QuickFIX listener");
	}

	public void fromAdmin(Message message, SessionID sessionId)
			throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue,
			RejectLogon {

	}

	public void fromApp(Message message, SessionID sessionId)
			throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue,
			UnsupportedMessageType {
		// Dispatches to the onMessage overload for the message type. Types with no overload throw
		// UnsupportedMessageType.
		crack(message, sessionId);
	}

	/**
	 * Register the new session as not yet logged on.
	 */
	public void onCreate(SessionID sessionId) {
		// Starts as false, so the all-logged-on check fails until this session logs on.
		sessionable.put(sessionId.getSenderCompID(), false);
		// A second session with the same SenderCompID replaces the earlier entry in both tables.
		QuickfixMessageKeeper.fixSessionTable.put(sessionId.getSenderCompID(),
				sessionId);
		log.info("Session established with " + sessionId.toString() + "/"
				+ sessionId.getSenderCompID());
	}

	/**
	 * Receive a login request
	 * 
	 * @param sessionId
	 *            - The session Id
	 */
	public void onLogon(SessionID sessionId) {
		log.info("Connected to FIX Engine: " + sessionId.toString());
		try {
			sessionable.put(sessionId.getSenderCompID(), true);
			// OPEN is queued only when every created session is logged on. With two sessions and
			// one up, nothing is sent.
			if (this.getSessionManagerActive()) {
				cache.setConnectOn(true, "Fix has been connected");
				TradingSessionStatus msg = new TradingSessionStatus();
				msg.set(new TradSesStatus(TradSesStatus.OPEN));
				udpOperate.enQueue(msg);
			}
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	/**
	 * If all are logon, return true if not return false.
	 * 
	 * @return true means all are logon, return false means there are some
	 *         logoff.
	 */
	private boolean getSessionManagerActive() {
		// An empty table yields true. Values are never null because every put stores a boolean.
		boolean bool = true;
		String tempName = null;
		Enumeration<String> sessionName = sessionable.keys();
		while (sessionName.hasMoreElements()) {
			tempName = sessionName.nextElement();
			bool = bool && sessionable.get(tempName);
		}
		return bool;
	}

	/**
	 * Receive a logout notification
	 * 
	 * @param sessionId
	 *            - The session Id
	 */
	public void onLogout(SessionID sessionId) {
		log.info("Disconnected to CITI FIX Engine: " + sessionId.toString());
		sessionable.put(sessionId.getSenderCompID(), false);
		// The connect flag is cleared here, so only the first logout after a connect queues
		// CLOSED.
		if (cache.isConnectOn()) {
			cache.setConnectOn(false, "Fix Closed");
			TradingSessionStatus msg = new TradingSessionStatus();
			msg
					.set(new TradSesStatus(
							TradSesStatus.CLOSED));
			udpOperate.enQueue(msg);
		}
	}

	/**
	 * Send FIX message to CP, for login request, need to send password.
	 * 
	 * @param message
	 *            - The message to CP
	 * @param sessionId
	 *            - The session ID for this request
	 */
	public void toAdmin(Message message, SessionID sessionId) {
		Message.Header header = message.getHeader();
		try {
			// Only Logon messages get the password, and it is read from CTProperty.
			if (header.getField(new MsgType()).valueEquals(MsgType.LOGON)) {
				message.setField(new Password(CTProperty.Password));
			}
		} catch (FieldNotFound e) {
			log.error("Message from CP error", e);
		}
	}

	public void toApp(Message message, SessionID sessionId) throws DoNotSend {

	}

	/**
	 * Receive a trading session status from CP
	 * 
	 * @param msg
	 *            - The trading session status from CP
	 * @param sessionId
	 *            - The session ID for this message.
	 */
	public void onMessage(TradingSessionStatus msg, SessionID sessionId)
			throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
		try {
			log.info("Process TradingSessionStatus");
			udpOperate.enQueue(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	/**
	 * Receive a quote cancel from CP
	 * 
	 * @param msg
	 *            - The quote cancel from CP
	 * @param sessionId
	 *            - The session ID for this message.
	 */
	public void onMessage(QuoteCancel msg, SessionID sessionId)
			throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
		try {
			log.info("Process QuoteCancel");
			udpOperate.enQueue(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	/**
	 * for the trade report
	 * 
	 * @param msg
	 *            - The result of trade
	 * @param sessionId
	 *            - The session Id.
	 */
	public void onMessage(ExecutionReport msg, SessionID sessionId)
			throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
		try {
			log.info("Process Trade");
			// Execution reports go to the TCP queue; every other inbound type in this class goes
			// to the UDP queue.
			tcpOperate.enQueue(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	/**
	 * To receive the rate from CP.
	 * 
	 * @param msg
	 *            - The rate information
	 * @param sessionId
	 *            - The session Id.
	 */
	public void onMessage(Quote msg, SessionID sessionId) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {
		try {
			log.info("Process Rate");
			udpOperate.enQueue(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	public void onMessage(QuoteRequestReject msg, SessionID sessionId)
			throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
		try {
			log.info("Process Quote Request Reject ");
			udpOperate.enQueue(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	public void onMessage(BusinessMessageReject msg, SessionID sessionid)
			throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
		try {
			log.info("Received Business Message Reject, CITI unworking .");
			udpOperate.enQueue(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	public void onMessage(QuoteRequest message, SessionID sessionID)
			throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
		try {
			// The message is sent out again on the same session it arrived on.
			Session.sendToTarget(message, sessionID);
		} catch (SessionNotFound e) {
			log.error("Session Not Found", e);
		}

	}

	public void onMessage(QuoteResponse message, SessionID sessionID)
			throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
		try {
			Session.sendToTarget(message, sessionID);
		} catch (SessionNotFound e) {
			log.error("Session Not Found", e);
		}

	}

	public void colse() {

	}

	/**
	 * Each queue runs QuickfixProperty.THREAD_COUNT workers through AsynchCallback, and each work
	 * item goes to the MessageSender.
	 */
	private class TcpMessageOperate extends AsynchCallback {
		public TcpMessageOperate() {
			super(QuickfixProperty.THREAD_COUNT);
		}

		@Override
		public void dealItem(Object workItem) {
			messageSender.writeTCPMessage(workItem);
		}
	}

	private class UdpMessageOperate extends AsynchCallback {
		public UdpMessageOperate() {
			super(QuickfixProperty.THREAD_COUNT);
		}

		@Override
		public void dealItem(Object workItem) {
			messageSender.writeUDPMessage(workItem);
		}
	}
}
