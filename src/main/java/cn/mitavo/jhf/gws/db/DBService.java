/*
 * Runs the counterparty gateway as a lazily created singleton. startService builds the parts in a
 * fixed order: the bug-rate service, the schedulers and the shared control data, then message
 * senders and receivers from FXMsgTransFactory, each receiver paired with a callback. After that
 * it creates the API listener and its callbacks, connects, and subscribes the counterparty pair
 * list from DBProperty. endService closes the same members roughly in reverse order, null-checking
 * each and clearing its field. The getters hand the live senders and control object to the
 * callbacks and other users.
 */
package cn.mitavo.jhf.gws.db;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.common.exception.CPConnectException;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.factory.FXMsgTransFactory;
import cn.mitavo.jhf.gws.common.fxtrans.AdminMessageReceiver;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;
import cn.mitavo.jhf.gws.common.fxtrans.FXRateSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXSwapTQSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXSwapTradeSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXTQSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.service.Serviceable;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.SchduleSeason;
import cn.mitavo.jhf.gws.db.callback.DBFXAdminCallback;
import cn.mitavo.jhf.gws.db.callback.DBFXRFQQuoteCallback;
import cn.mitavo.jhf.gws.db.callback.DBFXSwapQuoteCallback;
import cn.mitavo.jhf.gws.db.callback.DBFXSwapTradeCallback;
import cn.mitavo.jhf.gws.db.callback.DBFXTradeCallback;
import cn.mitavo.jhf.gws.db.callback.DBRateCallback;
import cn.mitavo.jhf.gws.db.callback.DBStatusCallback;
import cn.mitavo.jhf.gws.db.callback.DBSubscribeCallback;
import cn.mitavo.jhf.gws.db.cron.DBSeason;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateFactory;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateWorkThread;

import org.apache.commons.logging.Log;

import ratesapi.fx.FxApiListener;

public class DBService implements Serviceable {
	/**
	 * Created on first getInstance call and never replaced; DBProperty also reaches it on a failed
	 * load.
	 */
	private static DBService _instance = null;
	/**
	 * Assigned before DBControl in startService, so endService can rely on it whenever DBControl
	 * is non-null.
	 */
	private DBAPIControlData apiControlData = null;
	private static final Log log = LogUtil.getLog(DBService.class);
	private DBAPIControl DBControl = null;
	/**
	 * Each receiver below takes incoming requests for one message type and passes them to the
	 * callback attached in startService. The senders carry the matching responses and rates
	 * outward.
	 */
	private FXMessageReceiver tradeRequestReceiver = null;
	private FXMessageReceiver tradeSwapRequestReceiver = null;
	private FXMessageReceiver RFQQuoteRequestReceiver = null;
	private FXMessageReceiver swapQuoteRequestReceiver = null;
	private AdminMessageReceiver adminRequestReceiver = null;
	private FXTradeSender tradeResponseSender = null;
	private FXSwapTradeSender swapTradeResponseSender = null;
	private FXTQSender quoteResponseSender = null;
	private FXSwapTQSender swapQuoteResponseSender = null;
	private FXRateSender rateSender = null;
	private DBAPIListener DBListener = null;
	private SimpleSender statusSender = null;
	private SchduleSeason job = null;
	private BugRateWorkThread bugrate =null;

	private DBService() {
		log.info("Create object of DBService");
	}

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized DBService getInstance() {
		if (_instance == null) {
			_instance = new DBService();
		}
		return _instance;
	}

	/**
	 * Steps run strictly in order. If a step throws, the members created before it stay in their
	 * fields and the remaining steps are skipped, so endService is what releases them.
	 */
	@Override
	public void startService() throws GWException {
		log.info("Create MessageSendFactory");
		// The first read of DBProperty runs its static loader. A failure there arrives as
		// ExceptionInInitializerError, an Error that none of the catch blocks below intercept.
		try {
			// 初始化 BugRate 服务
			bugrate = BugRateFactory.initService(PropertiesLoader.getProperties(DBProperty.BugRatePropertiesFile));
			// 定时线程
			job = SchduleSeason.getInstance();
			job.startUp();
			DBSeason dbJob = DBSeason.getInstance();
			dbJob.startUp();

			log.info(" 1 Create DeutscheBank apiControlData object");
			apiControlData = DBAPIControlData.getInstance();

			FXMsgTransFactory messageSendFactory = FXMsgTransFactory.getInstance();

			// create rateSender
			log.info(" 2 Create rateSender");
			// Rates are published on this fixed topic name.
			rateSender = messageSendFactory.creatRateSender("topic/gwCounterPartyDBRateTopic");

			// create quoteResponseSender
			log.info(" 3 Create quoteResponseSender");
			quoteResponseSender = messageSendFactory.creatTQSender();
			swapQuoteResponseSender = messageSendFactory.createSwapTQSender();

			// create tradeResponseSender
			log.info(" 4 Create tradeResponseSender");
			tradeResponseSender = messageSendFactory.createTradeSender();
			swapTradeResponseSender = messageSendFactory.createSwapTradeSender();

			// create CPStatusSender
			log.info(" 5 Create CPStatusSender");
			statusSender = messageSendFactory.createStatusSender();

			// create tradeRequestReceiver
			log.info(" 6 Create tradeRequestReceiver");
			// Each request receiver is bound to the configured COUNTERPARTY_ID. Its callback is
			// built with a count from the configuration: TRADE_COUNT for trades, TQ_COUNT for
			// quotes, ADMIN_COUNT for admin.
			tradeRequestReceiver = messageSendFactory
					.creatRfqTradeReceiver(DBProperty.COUNTERPARTY_ID);
			IMessageCallback tradeRequestCallback = new DBFXTradeCallback(DBProperty.TRADE_COUNT);
			tradeRequestReceiver.addCallback(tradeRequestCallback);

			// create RFQQuoteRequestReceiver
			log.info(" 7 Creat RFQQuoteRequestReceiver");
			RFQQuoteRequestReceiver = messageSendFactory.creatTqReceiver(DBProperty.COUNTERPARTY_ID);
			IMessageCallback RFQtradeRequestCallback = new DBFXRFQQuoteCallback(DBProperty.TQ_COUNT);
			RFQQuoteRequestReceiver.addCallback(RFQtradeRequestCallback);
			
			// create TradeSwapRequestReceiver
			log.info(" 8 Create TradeSwapRequestReceiver");
			tradeSwapRequestReceiver = messageSendFactory.creatSwapTradeReceiver(DBProperty.COUNTERPARTY_ID);
			IMessageCallback tradeSwapRequestCallback= new DBFXSwapTradeCallback(DBProperty.TRADE_COUNT);
			tradeSwapRequestReceiver.addCallback(tradeSwapRequestCallback);
			
			// create SWAPQuoteRequestReceiver
			log.info(" 9 Creat SwapQuoteRequestReceiver");
			swapQuoteRequestReceiver =  messageSendFactory.creatSWAPQuoteReceiver(DBProperty.COUNTERPARTY_ID);
			IMessageCallback swapTradeRequestCallback = new DBFXSwapQuoteCallback(DBProperty.TQ_COUNT);
			swapQuoteRequestReceiver.addCallback(swapTradeRequestCallback);

			// create adminRequestReceiver
			log.info(" 10 Create adminRequestReceiver");
			adminRequestReceiver = messageSendFactory.creatAdminReceiver();
			IMessageCallback adminRequestCallback = new DBFXAdminCallback(DBProperty.ADMIN_COUNT);
			adminRequestReceiver.addCallback(adminRequestCallback);

			log.info("Destroy messageSendFactory");
			// Only the local reference is dropped; the factory itself comes from getInstance and
			// is not closed.
			messageSendFactory = null;

			// create APIListener
			log.info(" 11 Create DeutscheBank API Listener objcet");
			DBListener = new DBAPIListener();

			IMessageCallback rateCallback = new DBRateCallback();
			DBListener.setRateCallback(rateCallback);

			IMessageCallback statusCallback = new DBStatusCallback();
			DBListener.setStatusCallback(statusCallback);

			// Given the number of configured counterparty pairs; with three entries in CP_PAIR it
			// receives 3.
			IMessageCallback subscribeCallback = new DBSubscribeCallback(DBProperty.getCpPairList().size());
			DBListener.setSubscribeCallback(subscribeCallback);

			// connect DeutscheBank
			log.info(" 12 Connect to DeutscheBank");
			DBControl = new DBAPIControl();
			// A false result ends startup with CPConnectException before any subscription is made.
			if (DBControl.connect() == false) {
				log.error("API connect faild.");
				throw new CPConnectException("API connect faild.");
			}

			// api subscribe
			log.info(" 13 DeutscheBank API subscribe spot");
			// Subscribes using the counterparty's pair names (CP_PAIR), not this system's FX_PAIR
			// names.
			DBControl.subscribe(DBProperty.getCpPairList());

			log.info("-------------Started DeutscheBank Service-------------");

		} catch (FXMessageException fxme) {
			log.error("Start up DeutscheBank Service error", fxme);
			throw fxme;
		} catch (CPConnectException cpce) {
			log.error("Start up DeutscheBank Service error", cpce);
			throw cpce;
		} catch (Exception e) {
			log.error("Start up DeutscheBank Service error", e);
			GWException ex = new GWException(e);
			throw ex;
		}
	}

	/**
	 * Works on a fully, partly or never started instance, because each member is null-checked. The
	 * first exception stops the remaining steps and is only logged, wrapped in CPConnectException,
	 * not rethrown to the caller.
	 */
	public void endService() {
		try {
			log.info("End DeutscheBank Service");
			log.info(" 1 Close the API Listener");
			if (DBListener != null) {
				DBListener.colse();
				DBListener = null;
			}

			log.info(" 2 Disconnect DeutscheBank");
			if (DBControl != null) {
				// Disconnects only while the control data reports an open connection. DBControl is
				// dropped either way.
				if (apiControlData.isConnectOn()) {
					DBControl.disconnect();
				}
				DBControl = null;
			}

			log.info(" 3 Destroy tradeRequestReceiver");
			if (tradeRequestReceiver != null) {
				tradeRequestReceiver.close();
				tradeRequestReceiver = null;
			}

			log.info(" 4 Destroy RFQQuoteRequestReceiver");
			if (RFQQuoteRequestReceiver != null) {
				RFQQuoteRequestReceiver.close();
				RFQQuoteRequestReceiver = null;
			}
			
			log.info(" 5 Destroy tradeSwapRequestReceiver");
			if (tradeSwapRequestReceiver != null) {
				tradeSwapRequestReceiver.close();
				tradeSwapRequestReceiver = null;
			}

			log.info(" 6 Destroy swapQuoteRequestReceiver");
			if (swapQuoteRequestReceiver != null) {
				swapQuoteRequestReceiver.close();
				swapQuoteRequestReceiver = null;
			}
			
			log.info(" 7 Destroy adminRequestReceiver");
			if (adminRequestReceiver != null) {
				adminRequestReceiver.close();
				adminRequestReceiver = null;
			}

			log.info(" 8 Destroy tradeResponseSender");
			if (tradeResponseSender != null) {
				tradeResponseSender.close();
				tradeResponseSender = null;
			}
			
			if (swapTradeResponseSender != null) {
				swapTradeResponseSender.close();
				swapTradeResponseSender = null;
			}

			log.info(" 9 Destroy quoteResponseSender");
			if (quoteResponseSender != null) {
				quoteResponseSender.close();
				quoteResponseSender = null;
			}
			
			if (swapQuoteResponseSender != null) {
				swapQuoteResponseSender.close();
				swapQuoteResponseSender = null;
			}

			log.info(" 10 Destroy CPStatusSender");
			if (statusSender != null) {
				statusSender.close();
				statusSender = null;
			}
			
			// The bug-rate thread is shut down but its field is kept, so getBugrate still returns
			// it afterwards.
			if (bugrate !=  null) {
				bugrate.shutdown();
			}

			log.info(" 11 Destroy rateSender");
			if (rateSender != null) {
				rateSender.close();
				rateSender = null;
			}

			log.info(" 12 Clear DeutscheBank API Control Data object");
			if (apiControlData != null) {
				apiControlData.clear();
				apiControlData = null;
			}

			log.info(" 13 Clear Cron");
			if (job != null) {
				job.close();
				job = null;
			}

			log.info(" 15 Clear GWDataLogger");
			// Runs on every call that gets this far, whether or not startService ever ran.
			GWDataLogger.clear();

			log.info("------------Ended DeutscheBank Service------------");
		} catch (Exception e) {
			CPConnectException cpce = new CPConnectException(e);
			log.error("Shut down DeutscheBank Service error", cpce);
		}
	}

	/**
	 * Each getter returns null before startService has set the member, and after endService has
	 * cleared it.
	 */
	public DBAPIControl getDBControl() {
		return DBControl;
	}

	public FxApiListener getDBListener() {
		return DBListener;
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

	public BugRateWorkThread getBugrate() {
		return bugrate;
	}

	public FXSwapTQSender getSwapQuoteResponseSender() {
		return swapQuoteResponseSender;
	}



	public FXSwapTradeSender getSwapTradeResponseSender() {
		return swapTradeResponseSender;
	}
	
}
