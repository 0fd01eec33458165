/*
 * Runs the BC counterparty gateway as one lazily created instance. startService builds its parts
 * in a fixed order: the bug-rate worker, the schedule job, the cache, a periodic rate check and
 * the subscribe task. It then creates the rate, quote, trade and status senders and the trade and
 * quote request receivers with their callbacks, and only after that initializes and starts the
 * session. Callbacks reach the senders through getInstance() and the getters, so the senders must
 * exist before messages arrive. endService tears down in roughly the reverse order: it
 * unsubscribes prices, publishes a disconnected status, then closes the receivers, senders,
 * session, task timer and schedule job.
 */
package cn.mitavo.jhf.gws.bc;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.bc.callback.BCFXRFQQuoteCallback;
import cn.mitavo.jhf.gws.bc.callback.BCFXTradeCallback;
import cn.mitavo.jhf.gws.bc.common.BCProperty;
import cn.mitavo.jhf.gws.bc.common.CacheContainer;
import cn.mitavo.jhf.gws.bc.common.TaskContainer;
import cn.mitavo.jhf.gws.bc.cpop.SessionManager;
import cn.mitavo.jhf.gws.bc.fxop.BCSubscribeTask;
import cn.mitavo.jhf.gws.bc.fxop.RateTaskCheck;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.factory.FXMsgTransFactory;
import cn.mitavo.jhf.gws.common.fxtrans.AdminMessageReceiver;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;
import cn.mitavo.jhf.gws.common.fxtrans.FXRateSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXTQSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.service.Serviceable;
import cn.mitavo.jhf.gws.common.util.ChangeCpStatus;
import cn.mitavo.jhf.gws.common.util.SchduleSeason;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateFactory;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateWorkThread;

import org.apache.commons.logging.Log;

/**
 * Gateway service for the Barclays Capital counterparty.
 */
public class BCService implements Serviceable {
	/**
	 * The single shared instance, created on the first getInstance() call and never replaced.
	 */
	private static BCService _instance;

	/**
	 * Set to false at the start of every startService call; read and written only through the
	 * accessor pair below.
	 */
	private boolean subscribeFlag;

	private SessionManager sessionManager = null;

	private TaskContainer taskContainer = null;

	private BCSubscribeTask subscribe = null;

	private CacheContainer cacheContainer = null;

	private static final Log log = LogUtil.getLog(BCService.class);

	private FXMessageReceiver tradeRequestReceiver = null;

	private FXMessageReceiver RFQQuoteRequestReceiver = null;

	private AdminMessageReceiver adminRequestReceiver = null;

	private FXTradeSender tradeResponseSender = null;

	private FXTQSender quoteResponseSender = null;

	private FXRateSender rateSender = null;

	private SimpleSender statusSender = null;

	private SchduleSeason job = null;
	
	// bugrate count
	private BugRateWorkThread bugrate = null;

	/**
	 * Private so that getInstance() is the only way to obtain the service.
	 */
	private BCService() {
		log.info("Create object of BCService");
	}

	/**
	 * Synchronized so that two threads calling this at the same time cannot each create an
	 * instance; every later call returns the same object.
	 */
	public static synchronized BCService getInstance() {
		if (_instance == null) {
			_instance = new BCService();
		}
		return _instance;
	}

	/**
	 * Creates the data cache, task check and subscribe task objects,
	 * the message senders and receivers, then starts the Barclays Capital session.
	 * 
	 * @throw GWException
	 */
	public void startService() throws GWException {
		
		log.info("Create MessageSendFactory");
		
		try {
		    
		    // Starts the bug-rate worker from the properties file named in BCProperty; endService
		    // shuts it down and getBugrate exposes it.
		    bugrate = BugRateFactory.initService(PropertiesLoader.getProperties(BCProperty.BugRatePropertiesFile));
		     
			job = SchduleSeason.getInstance();
			// The schedule job started here is closed at step 15 of endService.
			job.startUp();

			// Clears any subscribe state left from a previous run before the new components are
			// built.
			this.setSubscribeFlag(false);

			// 1. Create data cache object
			log.info(" 1 Create data cache object");
			cacheContainer = CacheContainer.getInstance();

			// 2. Create task check object
			log.info(" 2 Create task check object");
			// The rate check registered below stays scheduled until endService calls stopTask on
			// this container.
			taskContainer = TaskContainer.getInstance();
			// 询价检测: the stale-rate check runs every RATECHECK_DELAY_TIME
			taskContainer.addTask(new RateTaskCheck(), BCProperty.RATECHECK_DELAY_TIME, BCProperty.RATECHECK_DELAY_TIME);

			// 3. Create subscribe task object
			log.info(" 3 Create subscribe task object");
			subscribe = BCSubscribeTask.getInstance();

			// 5. Create message send object
			FXMsgTransFactory messageSendFactory = FXMsgTransFactory.getInstance();

			log.info(" 5 Create rateSender");
			// Rates are published on a fixed topic name rather than one derived from the
			// counterparty ID.
			rateSender = messageSendFactory.creatRateSender("topic/gwCounterPartyBCRateTopic");

			log.info(" 6 Create quoteResponseSender");
			quoteResponseSender = messageSendFactory.creatTQSender();

			log.info(" 7 Create tradeResponseSender");
			tradeResponseSender = messageSendFactory.createTradeSender();

			log.info(" 8 Create CPStatusSender");
			statusSender = messageSendFactory.createStatusSender();

			// 9. Create order message receiver
			log.info(" 9 Create tradeRequestReceiver");
			// The receiver is bound to this counterparty's ID, and its callback is attached before
			// the session starts, so no incoming request can arrive without a handler.
			tradeRequestReceiver = messageSendFactory.creatRfqTradeReceiver(BCProperty.COUNTERPARTY_ID);
			// Add BC trade message callback
			IMessageCallback tradeRequestCallback = new BCFXTradeCallback(BCProperty.TRADE_COUNT);
			tradeRequestReceiver.addCallback(tradeRequestCallback);

			// 10. Create quote message receiver
			log.info(" 10 Creat RFQQuoteRequestReceiver");
			RFQQuoteRequestReceiver = messageSendFactory.creatTqReceiver(BCProperty.COUNTERPARTY_ID);
			// Add BC quote message callback
			IMessageCallback RFQtradeRequestCallback = new BCFXRFQQuoteCallback(BCProperty.TQ_COUNT);
			RFQQuoteRequestReceiver.addCallback(RFQtradeRequestCallback);

			// 4. Create Barclays Capital session object
			log.info(" 4 Create Barclays Capital Session object");

			sessionManager = SessionManager.getSessionStateInstance();

			// The session is initialized and started last. Execution reports fetch the trade
			// response sender through getInstance(), and a null sender there makes the response
			// step fail.
			sessionManager.initializtion();

			sessionManager.sessionStart();

			log.info("Destroy messageSendFactory");
			// This only drops the local reference; the factory itself is still obtained again
			// through getInstance().
			messageSendFactory = null;

			log.info(" 11 Barclays Capital subscribe spot");

			log.info("-------------Started Barclays Capital Service-------------");

		} catch (FXMessageException fxme) {
			log.error("Start up Barclays Capital Service error", fxme);
			// FXMessageException is rethrown unchanged; any other exception is wrapped in a
			// GWException. Objects created before the failure stay in their fields, and endService
			// null-checks each one, so it can still release them.
			throw fxme;
		} catch (Exception e) {
			log.error("Start up Barclays Capital Service error", e);
			GWException ex = new GWException(e);
			throw ex;
		}
	}

	/**
	 * Stop all work threads and close the Barclays Capital container session
	 */
	public void endService() {
		// All teardown runs inside one try block. An exception at any step is logged, and the
		// steps after it are skipped.
		try {
			log.info("End Barclays Capital Service");

			log.info(" 1 Stop subscribed price");
			if (subscribe != null) {
				// Unsubscribes all spot prices RETRY_TIMES times, one second apart, then waits ten
				// more seconds before closing anything. For example, a RETRY_TIMES of 3 blocks the
				// caller for about 13 seconds.
				for (int i = 0; i < BCProperty.RETRY_TIMES; i++) {
					subscribe.spotUnsubscribAll();
					Thread.currentThread().sleep(1000);
				}
				Thread.currentThread().sleep(10000);
			}

			//Change to Bank Disconnect status
			this.setConnectOn(false, "Closed the BC bank.");

			// The disconnected status above is published before statusSender is closed at step 7,
			// because setConnectOn sends through that sender.
			log.info(" 2 Destroy tradeRequestReceiver");
			if (tradeRequestReceiver != null) {
				tradeRequestReceiver.close();
				tradeRequestReceiver = null;
			}

			log.info(" 3 Destroy RFQQuoteRequestReceiver");
			if (RFQQuoteRequestReceiver != null) {
				RFQQuoteRequestReceiver.close();
				RFQQuoteRequestReceiver = null;
			}

			log.info(" 4 Destroy adminRequestReceiver");
			if (adminRequestReceiver != null) {
				adminRequestReceiver.close();
				adminRequestReceiver = null;
			}

			log.info(" 5 Destroy tradeResponseSender");
			if (tradeResponseSender != null) {
				tradeResponseSender.close();
				tradeResponseSender = null;
			}

			log.info(" 6 Destroy quoteResponseSender");
			if (quoteResponseSender != null) {
				quoteResponseSender.close();
				quoteResponseSender = null;
			}

			log.info(" 7 Destroy CPStatusSender");
			if (statusSender != null) {
				statusSender.close();
				statusSender = null;
			}

			log.info(" 10 Destroy rateSender");
			if (rateSender != null) {
				rateSender.close();
				rateSender = null;
			}

			// The worker is shut down but the field is not cleared, so getBugrate still returns
			// the stopped worker.
			if(bugrate != null){
			    bugrate.shutdown();
			}
			
			log.info(" 11 Close the socket session object");
			if (sessionManager != null) {
				// The session is stopped only after every receiver and sender has been closed.
				sessionManager.sessionStop();
				sessionManager = null;
			}

			log.info(" 12 Close the task check object");
			if (taskContainer != null) {
				taskContainer.stopTask();
				taskContainer = null;
			}

			log.info(" 13 Close the subscribe object");
			// Only this service's references are dropped here and in the next step; no stop or
			// clear call is made on the subscribe task or the cache.
			if (subscribe != null) {
				subscribe = null;
			}

			log.info(" 14 Close the data cache object");
			if (cacheContainer != null) {
				cacheContainer = null;
			}

			log.info(" 15 Clear Cron");
			if (job != null) {
				job.close();
				job = null;
			}

			log.info("------------Ended Barclays Capital Service------------");
		} catch (Exception e) {
			// Shutdown errors are logged and not rethrown, so callers cannot tell a partial
			// shutdown from a complete one.
			log.error("Shut down Barclays Capital Service error", e);
		}
	}

	public FXRateSender getRateSender() {
		return rateSender;
	}

	public FXTradeSender getTradeResponseSender() {
		return tradeResponseSender;
	}

	public FXTQSender getQuoteResponseSender() {
		return quoteResponseSender;
	}

	public SimpleSender getStatusSender() {
		return statusSender;
	}

	public boolean isSubscribeFlag() {
		return subscribeFlag;
	}

	public void setSubscribeFlag(boolean subscribeFlag) {
		this.subscribeFlag = subscribeFlag;
	}

	/**
	 * Publishes the connect or disconnect status for COUNTERPARTY_ID through ChangeCpStatus and
	 * the status sender. A GWException is printed and logged but not passed on, so the caller
	 * never learns that the update failed.
	 */
	public void setConnectOn(boolean connectOn, String reason) {

		log.info("setConnectOn to " + connectOn + " Reason is " + reason);

		try {
			ChangeCpStatus.changeStatus(BCProperty.COUNTERPARTY_ID, connectOn, reason,
					BCService.getInstance().getStatusSender());
		} catch (GWException e) {
			e.printStackTrace();
			log.error("Change CP status Error", e);
		}
	}

    /**
     * Returns null before the first startService; after endService it returns the stopped worker.
     */
    public BugRateWorkThread getBugrate() {
        return bugrate;
    }

}
