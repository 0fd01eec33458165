/*
 * Acts as the QuickFIX/J application for the BC counterparty: session events keep a
 * per-target-CompID logon table, and FIX 4.2 application messages are cracked into the onMessage
 * overloads. Those overloads hand Quote and ExecutionReport messages to asynchronous queues and
 * pass QuoteCancel, TradingSessionStatus and QuoteAcknowledgement straight to their callbacks.
 * Only when every known session is logged on does onLogon mark the shared message keeper
 * connected, mail a status notice, send status requests and start quote requests. A logout marks
 * the keeper disconnected and clears its cache. The setters must be called before sessions start,
 * because the handlers call the callbacks directly.
 */
package cn.mitavo.jhf.gws.bcfix;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bcfix.common.BCFIXMessageKeeper;
import cn.mitavo.jhf.gws.bcfix.common.BCFIXProperty;
import cn.mitavo.jhf.gws.bcfix.common.FixUtil;
import cn.mitavo.jhf.gws.bcfix.common.MailUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;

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
import quickfix.fix42.Email;
import quickfix.fix42.ExecutionReport;
import quickfix.fix42.MessageCracker;
import quickfix.fix42.Quote;
import quickfix.fix42.QuoteAcknowledgement;
import quickfix.fix42.QuoteCancel;
import quickfix.fix42.TradingSessionStatus;

public class BCFIXFixListener extends MessageCracker implements Application{
	/**
	 * Must be an AsynchCallback, since onMessage(Quote) casts it in order to enqueue.
	 */
	private IMessageCallback rateCallback = null;
    /**
     * Must be an AsynchCallback, since onMessage(ExecutionReport) casts it in order to enqueue.
     */
    private IMessageCallback tradeCallback = null;
    private IMessageCallback subscribeCallback = null;
    private IMessageCallback quoteCancelCallback = null;
	private IMessageCallback statusCallback = null;
	private BCFIXMessageKeeper cache = null;
	/**
	 * Logon state keyed by target CompID. Entries are added as false in onCreate and toggled by
	 * onLogon and onLogout.
	 */
	private Hashtable<String, Boolean> sessionable = null;
	private static Log log = LogUtil.getLog(BCFIXFixListener.class);

	public BCFIXFixListener() {
		super();
		// The service singleton must already hold its message keeper when this runs, otherwise
		// cache is null and later handlers fail.
		this.cache = BCFIXService.getInstance().getBCFIXControl();
		sessionable = new Hashtable<String, Boolean>();
		log.info("Init BCFIX FIX listener");
	}
	/**
	 * Incoming admin messages such as heartbeats and logons are accepted without any action.
	 */
	public void fromAdmin(Message message, SessionID sessionId) throws FieldNotFound,IncorrectDataFormat, IncorrectTagValue, RejectLogon {}
	public void fromApp(Message message, SessionID sessionId)throws FieldNotFound, IncorrectDataFormat,
			IncorrectTagValue, UnsupportedMessageType {
		// MessageCracker dispatches to the onMessage overload for the message type, and types with
		// no overload raise UnsupportedMessageType.
		crack(message, sessionId);
	}
	public void onCreate(SessionID sessionId) {
		// Each new session starts as not logged on, which keeps getSessionManagerActive false
		// until that session logs on.
		sessionable.put(sessionId.getTargetCompID(), false);
		// Sessions whose target CompID matches the configured quote or trade ID are registered
		// with FixUtil, which later uses them for sending.
		if (sessionId.getTargetCompID().equals(BCFIXProperty.QUOTE_TargetCompID)) {
			FixUtil.setQuoteSessionID(sessionId);
		}

		if (sessionId.getTargetCompID().equals(BCFIXProperty.TRADE_TargetCompID)) {
			FixUtil.setTradeSessionID(sessionId);
		}
		log.info(new StringBuilder("Session established with ")
				.append(sessionId.toString()).append("/")
				.append(sessionId.getTargetCompID()).toString());
	}
	public void onLogon(SessionID sessionId) {
		log.info(new StringBuilder("Connected to BC FIX Engine: ").append(
				sessionId.toString()).toString());
		try{
			sessionable.put(sessionId.getTargetCompID(), true);
			// Example: with a quote session and a trade session created, the first logon leaves
			// one false entry and nothing is sent; the second logon makes both true and runs the
			// connect steps. If one session later drops and logs on again, the steps run again.
			if (getSessionManagerActive()) {
				cache.setConnectOn(true, "BCFIX has been connected");
				MailUtil.sendStatusSysMail("GW-BCFIX1505","BCFIX has been connected");
				// The QUPTE suffix is what the TradingSessionStatus handler matches with
				// endsWith, so both spellings must stay the same. Both go out here, whichever
				// session logged on last.
				FixUtil.sendStatusMessage(FixUtil.genStatusRequest(BCFIXProperty.OUR_ID+ BCFIXProperty.COUNTERPARTY_ID + " QUPTE"));
				FixUtil.sendStatusMessage(FixUtil.genStatusRequest(BCFIXProperty.OUR_ID+ BCFIXProperty.COUNTERPARTY_ID + " TRADE"));
				FixUtil.initiateQuoteRequest();
			}
		}catch(Exception e){
			log.error("Message from CP error",e);
		}	
	}
	
	 /**
	  * Returns true only if every recorded session is true, and it also returns true for an empty
	  * table.
	  */
	 private boolean getSessionManagerActive() {
		boolean bool = true;
		String tempName = null;
		Enumeration<String> sessionName = sessionable.keys();
		while (sessionName.hasMoreElements()) {
				tempName = sessionName.nextElement();
				bool = bool && sessionable.get(tempName).booleanValue();
		}
		 return bool;
	 }

	public void onLogout(SessionID sessionId) {
		log.info(new StringBuilder("Disconnected to BC FIX Engine: ").append(sessionId.toString()).toString());
		sessionable.put(sessionId.getTargetCompID(), false);
		// Acts only while the keeper reports connected. It then sets the keeper disconnected
		// before mailing and clearing the keeper's cache.
		if (cache.isConnectOn()) {
			String reason = "BC Closed";
			cache.setConnectOn(false,reason);
			MailUtil.sendStatusSysMail("GW-BC1506",reason);
			cache.clearCache();
		}
	}

	/**
	 * Outgoing admin and application messages are sent without change.
	 */
	public void toAdmin(Message message, SessionID sessionId) {
	}
	public void toApp(Message message, SessionID sessionId) throws DoNotSend {
	}
	public void onMessage(QuoteCancel msg, SessionID sessionID)throws FieldNotFound, UnsupportedMessageType,IncorrectTagValue{
		try{
			log.info("Process QuoteCancel");
			// QuoteCancel is handled synchronously on the FIX session thread. Any exception,
			// including one from an unset callback, is only logged.
			quoteCancelCallback.dealItem(msg);
		}catch(Exception e){
			log.error("Message from CP error",e);
		}
	}
	public void onMessage( ExecutionReport msg, SessionID sessionID)
	throws FieldNotFound, UnsupportedMessageType,IncorrectTagValue{
		try{
			// Execution reports are queued rather than processed on the session thread. A callback
			// that is not an AsynchCallback fails the cast, and the exception is caught and logged
			// below.
			log.info("Process Trade");
			((AsynchCallback) tradeCallback).enQueue(msg);
		}catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}
	public void onMessage(Quote msg, SessionID sessionID)
	throws FieldNotFound, UnsupportedMessageType,IncorrectTagValue{
		log.info(new StringBuilder("subscribe success: ")
				.append(msg.toString()).toString());
		try{
			log.info("Process Rate");
			// Each Quote is stored in the keeper's quote map keyed by its symbol before being
			// queued to the rate callback.
			cache.getQuoteMap().put(msg.getSymbol().getValue(), msg);
			((AsynchCallback) rateCallback).enQueue(msg);
		}catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}
	public void onMessage(TradingSessionStatus msg, SessionID sessionID)
	throws FieldNotFound, UnsupportedMessageType,	IncorrectTagValue {
		try {
			log.info("============Process TradingSessionStatus======================");
			// Only replies to the request whose ID ends with QUPTE, the quote-session request from
			// onLogon, reach the status callback; TRADE replies are only logged.
			if (msg.getTradSesReqID().getValue().endsWith("QUPTE")) {
				log.info("QuoteSession,next will subscribe quote.");
				statusCallback.dealItem(msg);
			} else {
				log.info("TradingSession.");
			}
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}
	public void onMessage(QuoteAcknowledgement msg, SessionID sessionID)
	throws FieldNotFound, UnsupportedMessageType,	IncorrectTagValue {
		log.info(new StringBuilder("subscribe fail: ").append(
				msg.toString()).toString());
		try {
				log.info("Process Quote Request Reject ");
				// A QuoteAcknowledgement is treated as a failed subscription and handed to the
				// subscribe callback.
				subscribeCallback.dealItem(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}
	public void onMessage(Email msg , SessionID sessionID)
	throws FieldNotFound, UnsupportedMessageType,IncorrectTagValue{
		log.info(new StringBuilder("Receive Email : ").append(msg.toString()).toString());
		// Every incoming Email gets a reply built from it, and the send result is only logged.
		boolean sendRes = FixUtil.sendEmailMessage(FixUtil.genNewEmailReplay(msg));
		log.info(new StringBuilder("Send Email Replay Result : ").append(sendRes).toString());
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
	 * Drops the keeper reference and stops each callback that was set. It must run after the
	 * initiator has stopped, because handlers called afterwards would find cache null.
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
