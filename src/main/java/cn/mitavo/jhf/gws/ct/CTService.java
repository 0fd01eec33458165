/*
 * Singleton that starts and stops a gateway service: startService builds the message senders and
 * receivers from FXMsgTransFactory, the FIX listener with its callbacks, the session manager and
 * the heartbeat job, and keeps them in fields that other classes read back through the getters.
 * endService tears them down in a fixed order and nulls most fields, so those getters return null
 * once stopped. CTFixListener reads ctControl from this class in its constructor, and startService
 * assigns that field before building the listener.
 */
package cn.mitavo.jhf.gws.ct;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.factory.FXMsgTransFactory;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;
import cn.mitavo.jhf.gws.common.fxtrans.FXRateSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXTQSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.service.Serviceable;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.SchduleSeason;
import cn.mitavo.jhf.gws.ct.callback.CTBusinessMessageRejectCallback;
import cn.mitavo.jhf.gws.ct.callback.CTFXRFQQuoteCallback;
import cn.mitavo.jhf.gws.ct.callback.CTFXTradeCallback;
import cn.mitavo.jhf.gws.ct.callback.CTQuoteCancelCallback;
import cn.mitavo.jhf.gws.ct.callback.CTRateCallback;
import cn.mitavo.jhf.gws.ct.callback.CTStatusCallback;
import cn.mitavo.jhf.gws.ct.callback.CTSubscribeCallback;
import cn.mitavo.jhf.gws.ct.callback.CTTradeCallback;
import cn.mitavo.jhf.gws.ct.client.HeartBeatJob;
import cn.mitavo.jhf.gws.ct.client.MessageSender;
import cn.mitavo.jhf.gws.ct.client.SessionManager;
import cn.mitavo.jhf.gws.ct.common.CTMessageKeeper;
import cn.mitavo.jhf.gws.ct.common.CTProperty;
import cn.mitavo.jhf.gws.ct.common.FixUtil;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateFactory;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateWorkThread;

import org.apache.commons.logging.Log;

public class CTService implements Serviceable {

	private static CTService _instance = null;

	private CTMessageKeeper ctControl = null;

	private FXMessageReceiver tradeRequestReceiver = null;

	private FXMessageReceiver quoteRequestReceiver = null;

	private FXTradeSender tradeResponseSender = null;

	private FXTQSender quoteResponseSender = null;

	private FXRateSender rateSender = null;

	private CTFixListener ctListener = null;

	private SimpleSender statusSender = null;

	private MessageSender messageSender = null;

	private SessionManager sessionManager;

	private HeartBeatJob heartbeat = null;

	private BugRateWorkThread bugrate;

	private static final Log log = LogUtil.getLog(CTService.class);

	/**
	 * Constructor
	 */
	private CTService() {
		log.info("Create object of CTService");
	}

	/**
	 * Get the instance
	 * 
	 * @return
	 */
	public static CTService getInstance() {
		// Created lazily on the first call; later calls return that object, so getCTControl and
		// the other getters see the fields set by startService.
		if (_instance == null) {
			_instance = new CTService();
		}
		return _instance;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see cn.mitavo.jhf.gws.common.service.Serviceable#startService()
	 */
	public void startService() throws GWException {

		log.info("Create MessageSendFactory");

		try {
			// Steps run in sequence and any exception aborts the rest, leaving the fields already
			// assigned in place; endService null-checks each field, so it can still release a
			// partly started service.
			bugrate = BugRateFactory.initService(PropertiesLoader
					.getProperties(CTProperty.BugRatePropertiesFile));

			SchduleSeason.getInstance().startUp();

			// Sender factory
			FXMsgTransFactory fxMessageSendFactory = FXMsgTransFactory.getInstance();

			// Control and cache
			ctControl = CTMessageKeeper.getInstance();

			messageSender = new MessageSender();

			// Create rate Sender
			log.info(" 1 Create rateSender");
			rateSender = fxMessageSendFactory.creatRateSender("topic/gwCounterPartyCTRateTopic");

			// Create TQ Sender
			log.info(" 2 Create quoteResponseSender");
			quoteResponseSender = fxMessageSendFactory.creatTQSender();

			// Create trade Sender
			log.info(" 3 Create tradeResponseSender");
			tradeResponseSender = fxMessageSendFactory.createTradeSender();

			// Create CPStatus Sender
			log.info(" 4 Create CPStatusSender");
			statusSender = fxMessageSendFactory.createStatusSender();

			// Create trade request receiver
			log.info(" 5 Create tradeRequestReceiver");
			tradeRequestReceiver = fxMessageSendFactory
					.creatDppTradeReceiver(CTProperty.COUNTERPARTY_ID);

			IMessageCallback tradeRequestCallback = new CTFXTradeCallback(CTProperty.TRADE_COUNT);

			tradeRequestReceiver.addCallback(tradeRequestCallback);

			// Create TQ request Receiver
			log.info(" 6 Creat QuoteRequestReceiver");
			quoteRequestReceiver = fxMessageSendFactory.creatTqReceiver(CTProperty.COUNTERPARTY_ID);

			IMessageCallback TqCallback = new CTFXRFQQuoteCallback(CTProperty.TQ_COUNT);

			quoteRequestReceiver.addCallback(TqCallback);

			// Only the local reference is cleared; the objects the factory created stay reachable
			// through the fields.
			fxMessageSendFactory = null;

			// Create fix listener
			ctListener = new CTFixListener();

			// The listener above is built after ctControl is set, because its constructor reads it
			// through getCTControl. Each callback is injected before the session manager is
			// obtained and the heartbeat started.
			IMessageCallback rateCallback = new CTRateCallback(CTProperty.TRADE_COUNT);

			ctListener.setRateCallback(rateCallback);

			IMessageCallback subscribeCallback = new CTSubscribeCallback();

			ctListener.setSubscribeCallback(subscribeCallback);

			IMessageCallback statusCallback = new CTStatusCallback();

			ctListener.setStatusCallback(statusCallback);

			IMessageCallback quoteCancelCallback = new CTQuoteCancelCallback();
			ctListener.setQuoteCancelCallback(quoteCancelCallback);

			// Must be a CTTradeCallback because CTFixListener.colse casts it to shut down its
			// scheduler, and an AsynchCallback because onMessage queues execution reports on it.
			IMessageCallback tradeCallback = new CTTradeCallback(CTProperty.TRADE_COUNT);

			ctListener.setTradeCallback(tradeCallback);

			IMessageCallback businessMessageRejectCallback = new CTBusinessMessageRejectCallback();
			ctListener.setBusinessMessageRejectCallback(businessMessageRejectCallback);

			// Create session manager
			sessionManager = SessionManager.getInstance();

			// Start heartbeat sending
			heartbeat = new HeartBeatJob();
			heartbeat.startUp();

			log.info("-------------Started CITIGROUP Service-------------");

		} catch (FXMessageException fxme) {
			// FXMessageException is rethrown unchanged, every other exception is wrapped in a
			// GWException, and both are logged first.
			log.error("Start up CT Service error", fxme);
			throw fxme;
		} catch (Exception e) {
			log.error("Start up CT Service error", e);
			GWException ex = new GWException(e);
			throw ex;
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see cn.mitavo.jhf.gws.common.service.Serviceable#endService()
	 */
	public void endService() {

		// Everything runs in one try block, so an exception in any step skips all later steps and
		// is only logged; no Exception escapes the method.
		try {
			log.info("End CITIGROUP Service");

			// Connect off
			if (this.ctControl != null) {
				// Marking the connection off and cancelling quote requests come first, while
				// ctControl and the session manager are still open; ctControl itself is closed
				// only in step 4.
				ctControl.setConnectOn(false, "End Service");
				FixUtil.cancelAllQuoteRequest();
			}

			// Clear the heartbeat
			log.info(" 1 Clear heartbeat");
			if (this.heartbeat != null) {
				// The heartbeat, like most resources below, is set to null after closing so a
				// repeated call skips it.
				this.heartbeat.close();
				this.heartbeat = null;
			}

			// Close the FIX Listener
			log.info(" 2 Close the FIX Listener");
			if (this.ctListener != null) {
				// Stops the listener's callbacks before the session manager is stopped in the next
				// step.
				this.ctListener.colse();
				this.ctListener = null;
			}

			// Close the mina session
			log.info(" 3 Close the mina session");
			if (this.sessionManager != null) {
				this.sessionManager.stop();
				this.sessionManager = null;
			}

			// Destroy the ctControl
			log.info(" 4 Destroy ctControl");
			if (this.ctControl != null) {
				this.ctControl.close();
				this.ctControl = null;
			}

			// Destroy the tradeRequestReceiver
			log.info(" 5 Destroy tradeRequestReceiver");
			if (this.tradeRequestReceiver != null) {
				this.tradeRequestReceiver.close();
				this.tradeRequestReceiver = null;
			}

			// Destroy the quoteRequestReceiver
			log.info(" 6 Destroy quoteRequestReceiver");
			if (this.quoteRequestReceiver != null) {
				this.quoteRequestReceiver.close();
				this.quoteRequestReceiver = null;
			}

			// Destroy the tradeResponseSender
			log.info(" 7 Destroy tradeResponseSender");
			if (this.tradeResponseSender != null) {
				this.tradeResponseSender.close();
				this.tradeResponseSender = null;
			}

			// Destroy the quoteResponseSender
			log.info(" 7 Destroy quoteResponseSender");
			if (this.quoteResponseSender != null) {
				this.quoteResponseSender.close();
				this.quoteResponseSender = null;
			}

			// Destroy the CPStatus Sender
			log.info(" 8 Destroy CPStatusSender");
			if (this.statusSender != null) {
				this.statusSender.close();
				this.statusSender = null;
			}

			// The bugrate worker is shut down but its field is kept, so getBugrate still returns
			// it after the service ends.
			if (this.bugrate != null) {
				this.bugrate.shutdown();
			}

			// Destroy the rateSender
			log.info(" 9 Destroy rateSender");
			if (this.rateSender != null) {
				this.rateSender.close();
				this.rateSender = null;
			}

			log.info(" 10 Clear messageSender");
			// The message sender has no close step; the reference is only dropped.
			if (messageSender != null)
				this.messageSender = null;

			log.info("11 Clear GWDataLogger");
			GWDataLogger.clear();

			log.info("------------Ended CITIGROUP Service------------");
		} catch (Exception e) {
			log.error("Shut down CT Service error", e);
		}
	}

	/**
	 * @return Returns the ctControl.
	 */
	public CTMessageKeeper getCTControl() {
		return ctControl;
	}

	/**
	 * @return Returns the rateSender.
	 */
	public FXRateSender getRateSender() {
		return rateSender;
	}

	/**
	 * @return Returns the tradeResponseSender.
	 */
	public FXTradeSender getTradeResponseSender() {
		return tradeResponseSender;
	}

	/**
	 * @return Returns the statusSender.
	 */
	public SimpleSender getStatusSender() {
		return statusSender;
	}

	/**
	 * @return Returns the quoteResponseSender.
	 */
	public FXTQSender getQuoteResponseSender() {
		return quoteResponseSender;
	}

	/**
	 * @return Returns the ctListener.
	 */
	public CTFixListener getCTListener() {
		return ctListener;
	}

	public BugRateWorkThread getBugrate() {
		return bugrate;
	}

	public MessageSender getMessageSender() {
		return messageSender;
	}

}
