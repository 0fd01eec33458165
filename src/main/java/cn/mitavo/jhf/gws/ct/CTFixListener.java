/*
 * Receives application messages from a QuickFIX/J FIX 4.4 session and routes each one to the
 * callback registered for its type. fromApp hands the message to crack, which calls the onMessage
 * overload matching the message class; quotes are also cached by symbol in the shared
 * CTMessageKeeper. The owner must inject the callbacks through the setters before messages arrive,
 * and call colse to stop them on shutdown. Quotes and execution reports are handed to enQueue on
 * an AsynchCallback, while the other types run their callback's dealItem on the thread that called
 * fromApp.
 */
package cn.mitavo.jhf.gws.ct;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.ct.callback.CTTradeCallback;
import cn.mitavo.jhf.gws.ct.common.CTMessageKeeper;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.IncorrectDataFormat;
import quickfix.IncorrectTagValue;
import quickfix.Message;
import quickfix.SessionID;
import quickfix.UnsupportedMessageType;
import quickfix.fix44.BusinessMessageReject;
import quickfix.fix44.ExecutionReport;
import quickfix.fix44.MessageCracker;
import quickfix.fix44.Quote;
import quickfix.fix44.QuoteCancel;
import quickfix.fix44.QuoteRequestReject;
import quickfix.fix44.TradingSessionStatus;

public class CTFixListener extends MessageCracker {

	/**
	 * Callbacks
	 */
	private IMessageCallback rateCallback = null;

	private IMessageCallback tradeCallback = null;

	private IMessageCallback subscribeCallback = null;

	private IMessageCallback quoteCancelCallback = null;

	private IMessageCallback statusCallback = null;
	
	private IMessageCallback businessMessageRejectCallback = null;

	/**
	 * The cache
	 */
	private CTMessageKeeper cache = null;

	/**
	 * Log
	 */
	private static Log log = LogUtil.getLog(CTFixListener.class);

	/**
	 * Constructor
	 */
	public CTFixListener() {
		//Must be init after CTService
		this.cache = CTService.getInstance().getCTControl();
		// The cache is read from the CTService singleton when the listener is built, so the
		// service must already hold its CTMessageKeeper; otherwise cache stays null and each Quote
		// fails inside its handler.
		log.info("Init CITI FIX listener");
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see
	 * quickfix.fix44.MessageCracker#fromApp(quickfix.Message, quickfix.SessionID)
	 */
	public void fromApp(Message message, SessionID sessionId) throws FieldNotFound, IncorrectDataFormat,
			IncorrectTagValue, UnsupportedMessageType {
		// Message types without an override here reach the base cracker's default onMessage, which
		// throws UnsupportedMessageType back to the engine; the overrides below catch their own
		// exceptions instead.
		crack(message, sessionId);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see
	 * quickfix.fix44.MessageCracker#onMessage(quickfix.fix44.TradingSessionStatus,
	 * quickfix.SessionID)
	 */
	public void onMessage(TradingSessionStatus msg, SessionID sessionId) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {

		// If the setter was never called, the NullPointerException is caught and logged like any
		// callback error, so the message is dropped without the engine seeing a failure.
		try {
			log.info("Process TradingSessionStatus");
			statusCallback.dealItem(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see quickfix.fix44.MessageCracker#onMessage(quickfix.fix44.QuoteCancel,
	 * quickfix.SessionID)
	 */
	public void onMessage(QuoteCancel msg, SessionID sessionId) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {

		try {
			log.info("Process QuoteCancel");
			quoteCancelCallback.dealItem(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see
	 * quickfix.fix44.MessageCracker#onMessage(quickfix.fix44.ExecutionReport,
	 * quickfix.SessionID)
	 */
	public void onMessage(ExecutionReport msg, SessionID sessionId) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {

		// The cast requires tradeCallback to be an AsynchCallback; a ClassCastException or a null
		// callback is logged and the report is dropped.
		try {
			log.info("Process Trade");
			((AsynchCallback) tradeCallback).enQueue(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see quickfix.fix44.MessageCracker#onMessage(quickfix.fix44.Quote,
	 * quickfix.SessionID)
	 */
	public void onMessage(Quote msg, SessionID sessionId) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {

		// The map keeps only the latest Quote per symbol, e.g. a second quote for one currency
		// pair replaces the first. It is updated before queueing, so by the time the queued quote
		// is handled the map holds it or a newer one. If the symbol field is missing,
		// FieldNotFound is caught and the quote is neither cached nor queued.
		try {
			log.info("Process Rate");
			cache.getQuoteMap().put(msg.getSymbol().getValue(), msg);
			((AsynchCallback) rateCallback).enQueue(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see
	 * quickfix.fix44.MessageCracker#onMessage(quickfix.fix44.QuoteRequestReject,
	 * quickfix.SessionID)
	 */
	public void onMessage(QuoteRequestReject msg, SessionID sessionId) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {

		try {
			log.info("Process Quote Request Reject ");
			subscribeCallback.dealItem(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}

	}
	
	public void onMessage(BusinessMessageReject msg, SessionID sessionid) throws FieldNotFound, 
			UnsupportedMessageType, IncorrectTagValue{
		
		try {
			log.info("Process BusinessMessageReject ");
			businessMessageRejectCallback.dealItem(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
		
	}

	/**
	 * @param rateCallback
	 *            The rateCallback to set.
	 */
	public void setRateCallback(IMessageCallback rateCallback) {
		this.rateCallback = rateCallback;
	}

	/**
	 * @param tradeCallback
	 *            The tradeCallback to set.
	 */
	public void setTradeCallback(IMessageCallback tradeCallback) {
		this.tradeCallback = tradeCallback;
	}

	/**
	 * @param subscribeCallback
	 *            The subscribeCallback to set.
	 */
	public void setSubscribeCallback(IMessageCallback subscribeCallback) {
		this.subscribeCallback = subscribeCallback;
	}

	/**
	 * @param quoteCancelCallback
	 *            The quoteCancelCallback to set.
	 */
	public void setQuoteCancelCallback(IMessageCallback quoteCancelCallback) {
		this.quoteCancelCallback = quoteCancelCallback;
	}

	/**
	 * @param statusCallback
	 *            The statusCallback to set.
	 */
	public void setStatusCallback(IMessageCallback statusCallback) {
		this.statusCallback = statusCallback;
	}
	
	public void setBusinessMessageRejectCallback(IMessageCallback businessMessageRejectCallback){
		this.businessMessageRejectCallback = businessMessageRejectCallback;
	}
	

	/**
	 * close
	 * 
	 */
	public void colse() {
		// Stops only the callbacks that were set, so it can run after a partial startup.
		if (this.rateCallback != null) {
			this.rateCallback.stop();
		}

		// The trade callback must be a CTTradeCallback so that its scheduler can be shut down
		// after the callback itself stops.
		if (this.tradeCallback != null) {
			this.tradeCallback.stop();
			((CTTradeCallback)tradeCallback).getScheduler().shutdown();
		}

		if (this.subscribeCallback != null) {
			this.subscribeCallback.stop();
		}

		if (this.statusCallback != null) {
			this.statusCallback.stop();
		}

		if (this.quoteCancelCallback != null) {
			this.quoteCancelCallback.stop();
		}
		
		if (this.businessMessageRejectCallback != null){
			this.businessMessageRejectCallback.stop();
		}
			

	}

}
