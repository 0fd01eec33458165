/*
 * QuickFIX/J application that tracks whether each FIX session, keyed by target CompID, is logged
 * on, and routes incoming FIX 4.4 application messages to callbacks. onCreate registers each
 * session as down and records the quote or trade session in FixUtil. Only when every registered
 * session has logged on does onLogon mark the keeper connected, send a status mail and start quote
 * requests. fromApp hands messages to MessageCracker, whose onMessage overloads pass quote cancels
 * and acknowledgements straight to callbacks. Execution reports are enqueued, and quotes are
 * cached by symbol before being enqueued. An unset callback makes its message fail inside the try,
 * where the error is only logged.
 */
package cn.mitavo.jhf.gws.gsfix;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.gsfix.common.FixUtil;
import cn.mitavo.jhf.gws.gsfix.common.GSMessageKeeper;
import cn.mitavo.jhf.gws.gsfix.common.GSProperty;
import cn.mitavo.jhf.gws.gsfix.common.MailUtil;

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
import quickfix.fix44.ExecutionReport;
import quickfix.fix44.MassQuoteAcknowledgement;
import quickfix.fix44.MessageCracker;
import quickfix.fix44.Quote;
import quickfix.fix44.QuoteCancel;

public class GSFixListener extends MessageCracker implements Application {

	private IMessageCallback rateCallback = null;
	private IMessageCallback tradeCallback = null;
	private IMessageCallback subscribeCallback = null;
	private IMessageCallback quoteCancelCallback = null;
	private IMessageCallback statusCallback = null;
	private GSMessageKeeper cache = null;
	/**
	 * Maps each target CompID to whether its session is logged on. Keys are added in onCreate and
	 * never removed, so a created session that stays down blocks the all-up check.
	 */
	private Hashtable<String, Boolean> sessionable = null;
	private static Log log = LogUtil.getLog(GSFixListener.class);


	public GSFixListener() {
		this.cache = GSService.getInstance().getGSControl();
		sessionable = new Hashtable<String, Boolean>();
		log.info("Init GS FIX listener");
	}


	public void fromAdmin(Message message, SessionID sessionId)
			throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue,
			RejectLogon {
	}

	public void fromApp(Message message, SessionID sessionId)
			throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue,
			UnsupportedMessageType {

		// crack dispatches on message type to the matching onMessage overload. A type with no
		// overload makes it throw UnsupportedMessageType.
		crack(message, sessionId);
	}

	public void onCreate(SessionID sessionId) {
		// A session whose CompID matches neither configured ID is still tracked and must also log
		// on before the connection counts as up.
		sessionable.put(sessionId.getTargetCompID(), false);
		if(sessionId.getTargetCompID().equals(GSProperty.QUOTE_TargetCompID)){
			FixUtil.setQuoteSessionID(sessionId);
		}
		else if(sessionId.getTargetCompID().equals(GSProperty.TRADE_TargetCompID)){
			FixUtil.setTradeSessionID(sessionId);
		}
		log.info("Session established with " + sessionId.toString() + "/"
				+ sessionId.getTargetCompID());
	}

	public void onLogon(SessionID sessionId) {
		log.info("Connected to GS FIX Engine: " + sessionId.toString());
		try {
			sessionable.put(sessionId.getTargetCompID(), true);
			// Example with quote and trade sessions created: the first logon folds false AND true
			// to false and does nothing, and the second folds true AND true and performs the
			// connect steps.
			if(getSessionManagerActive()){
				cache.setConnectOn(true, "GS has been connected");
				MailUtil.sendStatusSysMail("GW-GS1505", "GS has been connected");
				FixUtil.initiateQuoteRequest();
			}
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}
	/**
	 * Folds every logon flag with AND, so a single down session gives false and an empty table
	 * gives true.
	 */
	private boolean getSessionManagerActive(){
		boolean bool=true;
		String tempName=null;
		Enumeration<String> sessionName = sessionable.keys();
		while (sessionName.hasMoreElements()) {
			tempName = sessionName.nextElement();
			bool=bool&&sessionable.get(tempName);
		}
		return bool;
	}

	public void onLogout(SessionID sessionId) {
		log.info("Disconnected to GS FIX Engine: " + sessionId.toString());
		sessionable.put(sessionId.getTargetCompID(), false);
		// Only the first logout while connected sends the mail and clears the cache. A later
		// logout of the other session finds the flag off and only updates the table.
		if (cache.isConnectOn()) {
			String reason = "GS Closed";
			cache.setConnectOn(false, reason);
			
			MailUtil.sendStatusSysMail("GW-GS1506", reason);
			cache.clearCache();

		}
	}

	public void toAdmin(Message message, SessionID sessionId) {
	}

	public void toApp(Message message, SessionID sessionId) throws DoNotSend {
	}

	

	

	public void onMessage(QuoteCancel msg, SessionID sessionId)
			throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
		try {
			log.info("Process QuoteCancel");
			quoteCancelCallback.dealItem(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}


	public void onMessage(ExecutionReport msg, SessionID sessionId) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {
		try {
			log.info("Process Trade");
			((AsynchCallback) tradeCallback).enQueue(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	public void onMessage(Quote msg, SessionID sessionId) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {
		try {
			log.info("Process Rate");
			// The latest quote per symbol replaces any earlier one before it is enqueued.
			cache.getQuoteMap().put(msg.getSymbol().getValue(), msg);
			((AsynchCallback) rateCallback).enQueue(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	public void onMessage(MassQuoteAcknowledgement msg, SessionID sessionId)
			throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
		try {
			log.info("Process Quote Request Reject ");
			subscribeCallback.dealItem(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	

	public void setRateCallback(IMessageCallback rateCallback) {
		this.rateCallback = rateCallback;
	}

	public void setTradeCallback(IMessageCallback tradeCallback) {
		this.tradeCallback = tradeCallback;
	}

	public void setSubscribeCallback(IMessageCallback subscribeCallback) {
		this.subscribeCallback = subscribeCallback;
	}

	public void setQuoteCancelCallback(IMessageCallback quoteCancelCallback) {
		this.quoteCancelCallback = quoteCancelCallback;
	}

	public void setStatusCallback(IMessageCallback statusCallback) {
		this.statusCallback = statusCallback;
	}

	/**
	 * Drops the keeper and stops each callback that was set. onLogout and the Quote handler read
	 * the keeper, so they need it still set.
	 */
	public void colse() {
		cache = null;
		if (rateCallback != null)
			rateCallback.stop();
		if (tradeCallback != null)
			tradeCallback.stop();
		if (subscribeCallback != null)
			subscribeCallback.stop();
		if (statusCallback != null)
			statusCallback.stop();
		if (quoteCancelCallback != null)
			quoteCancelCallback.stop();
		
	}

}
