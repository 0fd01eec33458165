/*
 * Receives the QuickFIX/J callbacks of both OCBC sessions and turns them into gateway state.
 * Session creation, logon and logout update a per-session logon table and the shared
 * OCBCMessageKeeper's connection flag. fromApp cracks application messages into the typed
 * onMessage methods, which hand execution reports and incremental rates to their asynchronous
 * callbacks. toAdmin adds the password to outgoing Logon messages. OCBCService builds this
 * listener after its keeper and trade response sender exist, and calls colse after stopping the
 * initiator.
 */
package cn.mitavo.jhf.gws.ocbc;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.ocbc.callback.OCBCRateCallback;
import cn.mitavo.jhf.gws.ocbc.callback.OCBCTradeCallback;
import cn.mitavo.jhf.gws.ocbc.common.FixUtil;
import cn.mitavo.jhf.gws.ocbc.common.MailUtil;
import cn.mitavo.jhf.gws.ocbc.common.OCBCMessageKeeper;
import cn.mitavo.jhf.gws.ocbc.common.OCBCProperty;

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
import quickfix.fix44.ExecutionReport;
import quickfix.fix44.MarketDataIncrementalRefresh;
import quickfix.fix44.MarketDataRequestReject;
import quickfix.fix44.MessageCracker;
import quickfix.fix44.TradingSessionStatus;

/**
 * Quickfix OCBC Listener: the stream session (StreamSenderCompID) brings the rates, the trade
 * session (TradeSenderCompID) the execution reports.
 */
public class OCBCFixListener extends MessageCracker implements Application {
	private static Log log = LogUtil.getLog(OCBCFixListener.class);
	/**
	 * Both callbacks are built by this listener and stopped by colse. The onMessage methods cast
	 * them to AsynchCallback to queue work.
	 */
	private IMessageCallback rateCallback = null;
	private IMessageCallback tradeCallback = null;
	/**
	 * This is the keeper shared with OCBCService and the trade callbacks. colse sets it to null.
	 */
	private OCBCMessageKeeper cache = null;
	/**
	 * Maps each session's SenderCompID (both sessions share the bank's TargetCompID) to whether
	 * that session is logged on.
	 */
	private Hashtable<String, Boolean> sessionable = null;

	/**
	 * Needs OCBCService already holding its OCBCControl.
	 */
	public OCBCFixListener() {
		cache = OCBCService.getInstance().getOCBCControl();
		sessionable = new Hashtable<String, Boolean>();
		// Each callback's constructor reads OCBCService's keeper and trade response sender, so the
		// service must hold both before this listener is built.
		rateCallback = new OCBCRateCallback(OCBCProperty.TRADE_COUNT);
		tradeCallback = new OCBCTradeCallback(OCBCProperty.TRADE_COUNT);
		log.info("Init OCBC FIX listener");
	}

	public void fromAdmin(Message message, SessionID sessionId) throws FieldNotFound, IncorrectDataFormat,
			IncorrectTagValue, RejectLogon {
		log.info(sessionId + " fromAdmin " + message);
	}

	public void fromApp(Message message, SessionID sessionID) throws FieldNotFound, IncorrectDataFormat,
			IncorrectTagValue, UnsupportedMessageType {
		// MessageCracker dispatches on the message type to the onMessage overloads below. A type
		// without an overload raises UnsupportedMessageType back to QuickFIX/J.
		crack(message, sessionID);
	}

	public void onCreate(SessionID sessionId) {
		// Each new session starts as not logged on, which keeps getSessionManagerActive false
		// until it logs on. A session whose SenderCompID matches neither property is still tracked
		// but is given to no FixUtil slot.
		sessionable.put(sessionId.getSenderCompID(), false);
		// The sender CompID decides which FixUtil slot receives the session.
		if (sessionId.getSenderCompID().equals(OCBCProperty.STREAM_SENDER_ID)) {
			FixUtil.setStreamSessionID(sessionId);
		} else if (sessionId.getSenderCompID().equals(OCBCProperty.TRADE_SENDER_ID)) {
			FixUtil.setTradeSessionID(sessionId);
		}
		log.info("Session established with " + sessionId.toString() + "/" + sessionId.getTargetCompID());
	}

	public void onLogon(SessionID sessionId) {
		log.info("===== On Logon msg  Connected to OCBC FIX Engine: " + sessionId.toString());
		try {
			// This session is marked up before the check, so the last session to log on is the one
			// that turns the connection on and triggers the GW-OCBC1505 mail. Errors here are only
			// logged.
			sessionable.put(sessionId.getSenderCompID(), true);
			// The connection is flagged only once every created session is logged on.
			if (getSessionManagerActive()) {
				cache.setConnectOn(true, "ocbc has been connected");
				MailUtil.sendStatusSysMail("GW-OCBC1505", "OCBC has been connected");
			}
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	// true only when every created session has logged on
	private boolean getSessionManagerActive() {
		boolean bool = true;
		String tempName = null;
		Enumeration<String> sessionName = sessionable.keys();
		while (sessionName.hasMoreElements()) {
			tempName = sessionName.nextElement();
			// With the stream session logged on and the trade session not, the values are true
			// then false, so the result is false. An empty table gives true.
			bool = bool && sessionable.get(tempName);
		}
		return bool;
	}

	public void onLogout(SessionID sessionId) {
		log.info("====== On  Logout  Disconnected to OCBC FIX Engine: " + sessionId.toString());
		// The session is marked down first, so it must log on again before getSessionManagerActive
		// can return true.
		sessionable.put(sessionId.getSenderCompID(), false);
		// The flag is cleared and the keeper's cache emptied only on a logout while connected.
		// When the second session logs out the flag is already false, and nothing more is done.
		if (cache.isConnectOn()) {
			String reason = "OCBC Closed";
			cache.setConnectOn(false, reason);
			cache.clearCache();
		}
	}

	/**
	 * Logon messages get the password (tag 554).
	 */
	public void toAdmin(Message message, SessionID sessionId) {
		try {
			MsgType msgType = new MsgType();
			// getField throws FieldNotFound when the header has no MsgType. The message then goes
			// out without the password, and only the error is logged.
			message.getHeader().getField(msgType);
			// captured before the password is added so it never reaches the log
			String logText = message.toString();
			// MsgType A is the FIX Logon, and tag 554 is the FIX Password field.
			if (msgType.valueEquals("A")) {
				message.setString(554, OCBCProperty.PASSWORD);
			}
			log.info("toAdmin Message : " + logText);
		} catch (FieldNotFound e) {
			log.error("Failed to determine message type", e);
		}
	}

	public void toApp(Message message, SessionID sessionId) throws DoNotSend {
	}

	/**
	 * 2 (open) marks the link up and subscribes every pair; 5 (closed) marks it down.
	 */
	public void onMessage(TradingSessionStatus msg, SessionID sessionId) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {
		log.info("============ onMessage(TradingSessionStatus   ：[" + msg + "]");
		// Status 2 turns the connection on even while an entry in the session table is still
		// false, and it triggers the FixUtil subscription.
		int status = msg.getTradSesStatus().getValue();
		switch (status) {
		case 2:
			log.info("============  TradingSessionStatus  [OPEN] ：" + status);
			cache.setConnectOn(true, " ============== ocbc has been connected");
			FixUtil.subscribe();
			break;
		case 5:
			// Status 5 only drops the flag. Unlike onLogout, it does not clear the keeper's cache.
			cache.setConnectOn(false, "============ ocbc is going to logoff");
			break;
		default:
			log.warn("============ unknow TradingSessionStatus  ：[" + msg + "]");
			break;
		}
	}

	public void onMessage(ExecutionReport msg, SessionID sessionId) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {
		// The report is only queued here. OCBCTradeCallback.dealItem builds and sends the
		// response, and a failure to enqueue is only logged.
		try {
			log.info("Process Trade");
			((AsynchCallback) tradeCallback).enQueue(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	public void onMessage(MarketDataIncrementalRefresh msg, SessionID sessionID) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {
		// Rates are queued to the rate callback. A failure to queue is logged as a warning and the
		// rate is dropped.
		try {
			log.info("Process Rate");
			((AsynchCallback) rateCallback).enQueue(msg);
		} catch (Exception e) {
			log.warn("Message from CP error", e);
		}
	}

	public void onMessage(MarketDataRequestReject msg, SessionID sessionID) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {
		// A rejected market data request is only logged, and no new subscription is attempted
		// here.
		log.warn("Process MarketDataRequestReject msg  ==========" + msg);
	}

	public void colse() {
		// The keeper reference is dropped first. OCBCService stops the initiator before calling
		// this, so session callbacks have ended by then.
		cache = null;
		if (rateCallback != null) {
			rateCallback.stop();
		}
		if (tradeCallback != null) {
			tradeCallback.stop();
		}
	}
}
