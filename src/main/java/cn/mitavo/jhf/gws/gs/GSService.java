/*
 * Lazily created singleton that builds and tears down the gateway to the counterparty.
 * startService creates, in order, the BugRateWorkThread, the schedule job, the counterparty
 * sender, the rate, quote, trade and status senders, the trade and quote request receivers with
 * their callbacks, then the heartbeat listener and finally the MQ listener, whose constructor
 * reads the keeper, the heartbeat task and msgSender back through getInstance. endService closes
 * these in a fixed order, each step in its own try block. Other components reach the senders and
 * listeners through the getters.
 */
package cn.mitavo.jhf.gws.gs;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.common.exception.CPConnectException;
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
import cn.mitavo.jhf.gws.gs.callback.GSFXRFQQuoteCallback;
import cn.mitavo.jhf.gws.gs.callback.GSFXTradeCallback;
import cn.mitavo.jhf.gws.gs.callback.GSHeartbeatCallback;
import cn.mitavo.jhf.gws.gs.callback.GSRateCallback;
import cn.mitavo.jhf.gws.gs.callback.GSResetCallback;
import cn.mitavo.jhf.gws.gs.callback.GSSubscribeCallback;
import cn.mitavo.jhf.gws.gs.callback.GSTradeCallback;
import cn.mitavo.jhf.gws.gs.common.GSMessageKeeper;
import cn.mitavo.jhf.gws.gs.common.GSProperty;
import cn.mitavo.jhf.gws.gs.cptrans.CPMsgSender;
import cn.mitavo.jhf.gws.gs.factory.GSMsgTransFactory;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateFactory;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateWorkThread;

import org.apache.commons.logging.Log;

public class GSService implements Serviceable {
	/**
	 * Created on the first getInstance call; the synchronized method keeps two threads from each
	 * creating an instance.
	 */
	private static GSService _instance;

	// MessageKeeper
	private GSMessageKeeper GSControl = null;

	private FXMessageReceiver tradeRequestReceiver = null;
	private FXMessageReceiver quoteRequestReceiver = null;

	private FXTradeSender tradeResponseSender = null;
	private FXTQSender quoteResponseSender = null;
	private FXRateSender rateSender = null;
	private GSMQListener GSListener = null;
	private SimpleSender statusSender = null;
	private CPMsgSender msgSender = null;
	
	private GSHeartBeatListener heartbeatListener = null;
	private SchduleSeason job = null;
	
	private BugRateWorkThread bugrate = null;

	private static final Log log = LogUtil.getLog(GSService.class);

	private GSService() {
		// Default Constructor of GSService
		log.info("Create object of GSService");
	}

	public synchronized static GSService getInstance() {
		if (null == _instance) {
			_instance = new GSService();
		}
		return _instance;
	}

	/**
	 * Start Service
	 */
	public void startService() throws GWException {
		log.info("Create MessageSendFactory");
		try {
			
			// Loads the properties file named by GSProperty.BugRatePropertiesFile and starts the
			// worker before any messaging object exists.
			bugrate = BugRateFactory.initService(PropertiesLoader.getProperties(GSProperty.BugRatePropertiesFile));
			
			// SchduleSeason is obtained through getInstance; it is started here and closed by
			// endService.
			job = SchduleSeason.getInstance();
			job.startUp();
			
			FXMsgTransFactory fxMessageSendFactory = FXMsgTransFactory
					.getInstance();
			GSMsgTransFactory cpMessageSendFactory = GSMsgTransFactory
					.getInstance();

			// Initialize GW Service State Object(GSControl)
			this.GSControl = GSMessageKeeper.getInstance();
			log.info(" 1 Create msgSender");
			// msgSender must exist before step 9, because the ack worker inside GSMQListener reads
			// it in its constructor.
			this.msgSender = cpMessageSendFactory.CPMsgSender();
			log.info(" 2 Create rateSender");
			// The rate topic name is fixed here rather than read from GSProperty.
			this.rateSender = fxMessageSendFactory
					.creatRateSender("topic/gwCounterPartyGSRateTopic");
			log.info(" 3 Create quoteResponseSender");
			this.quoteResponseSender = fxMessageSendFactory.creatTQSender();
			log.info(" 4 Create tradeResponseSender");
			this.tradeResponseSender = fxMessageSendFactory.createTradeSender();
			log.info(" 5 Create CPStatusSender");
			this.statusSender = fxMessageSendFactory.createStatusSender();
			log.info(" 6 Create tradeRequestReceiver");
			// Each request receiver for GSProperty.COUNTERPARTY_ID gets its callback attached
			// right after creation; trade uses TRADE_COUNT and quote uses TQ_COUNT.
			this.tradeRequestReceiver = fxMessageSendFactory
					.creatDppTradeReceiver(GSProperty.COUNTERPARTY_ID);
			IMessageCallback tradeRequestCallback = new GSFXTradeCallback(GSProperty.TRADE_COUNT);
			this.tradeRequestReceiver.addCallback(tradeRequestCallback);

			log.info(" 7 Creat QuoteRequestReceiver");
			this.quoteRequestReceiver = fxMessageSendFactory
					.creatTqReceiver(GSProperty.COUNTERPARTY_ID);
			IMessageCallback TqCallback = new GSFXRFQQuoteCallback(GSProperty.TQ_COUNT);
			this.quoteRequestReceiver.addCallback(TqCallback);

			log.info("Destroy messageSendFactory");
			// Only the local references are dropped; nothing is closed.
			fxMessageSendFactory = null;
			cpMessageSendFactory = null;

			log.info(" 8 Create HeartBeatListener objcet");
			// The heartbeat listener must be started before GSMQListener is built, because that
			// constructor takes the task from getHeartbeatListener() and the keeper from
			// getGSControl().
			this.heartbeatListener = new GSHeartBeatListener();
			this.heartbeatListener.startUp();

			log.info(" 9 Create GoldmanSachs  Listener objcet");
			GSListener = new GSMQListener();
			// The rate callback is sized with TQ_COUNT, the same as the quote callback, while the
			// trade callback uses TRADE_COUNT.
			IMessageCallback rateCallback = new GSRateCallback(GSProperty.TQ_COUNT);
			GSListener.setRateCallback(rateCallback);
			IMessageCallback heartbeatCallback = new GSHeartbeatCallback();
			GSListener.setHeartBeatCallback(heartbeatCallback);
			IMessageCallback subscribeCallback = new GSSubscribeCallback();
			GSListener.setSubscribeCallback(subscribeCallback);
			IMessageCallback resetCallback = new GSResetCallback();
			GSListener.setResetCallback(resetCallback);
			IMessageCallback tradeCallback = new GSTradeCallback(GSProperty.TRADE_COUNT);
			GSListener.setTradeCallback(tradeCallback);
			// Called only after all five callbacks are set, since registering the receiver starts
			// delivery.
			GSListener.startUp();
			
			log.info("-------------Started GoldmanSachs Service-------------");
		} catch (FXMessageException fxme) {
			log.error("Start up GoldmanSachs Service error", fxme);
			throw fxme;
		} catch (Exception e) {
			log.error("Start up GoldmanSachs Service error", e);
			GWException ex = new GWException(e);
			throw ex;
		}

	}

	
	/**
	 * Each step nulls its field only when close succeeds, so a failed close is logged and the next
	 * step still runs. On a repeat call, any step whose field was nulled is skipped.
	 */
	public void endService() {
		try {
			log.info("End DeutscheBank Service");
			log.info(" 1 Close the MQ Listener");
			if (null != GSListener) {
				try {
					// colse also stops every callback that was set and the ack worker.
					GSListener.colse();
					GSListener = null;
				} catch (Exception e) {
					log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
				}
			}
			log.info(" 2 Destroy GSControl");
			if (null != GSControl) {
				try {
					GSControl.close();
					GSControl = null;
				} catch (Exception e) {
					log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
				}
			}
			log.info(" 3 Destroy tradeRequestReceiver");
			if (null != tradeRequestReceiver) {
				try {
					tradeRequestReceiver.close();
					tradeRequestReceiver = null;
				} catch (Exception e) {
					log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
				}
			}
			log.info(" 4 Destroy quoteRequestReceiver");
			if (null != quoteRequestReceiver) {
				try {
					quoteRequestReceiver.close();
					quoteRequestReceiver = null;
				} catch (Exception e) {
					log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
				}
			}
			log.info(" 5 Destroy tradeResponseSender");
			if (null != tradeResponseSender) {
				try {
					tradeResponseSender.close();
					tradeResponseSender = null;
				} catch (Exception e) {
					log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
				}
			}
			log.info(" 6 Destroy CPStatusSender");
			if (null != statusSender) {
				try {
					statusSender.close();
					statusSender = null;
				} catch (Exception e) {
					log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
				}
			}
			log.info(" 7 Destroy quoteResponseSender");
			if (null != quoteResponseSender) {
				try {
					quoteResponseSender.close();
					quoteResponseSender = null;
				} catch (Exception e) {
					log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
				}
			}
			log.info(" 8 Destroy rateSender");
			if (null != rateSender) {
				try {
					rateSender.close();
					rateSender = null;
				} catch (Exception e) {
					log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
				}
			}

			// The worker is shut down but its field is kept, so getBugrate still returns it
			// afterwards.
			if(null!=bugrate){
				try {
					bugrate.shutdown();
				} catch (Exception e) {
					log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
				}
			}
			
			log.info(" 9 Destroy msgSender");
			// msgSender is closed after the MQ listener, whose ack worker sends through it.
			if(null != msgSender){
				try {
					msgSender.close();
					msgSender = null;
				} catch (Exception e) {
					log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
				}
			}
			
			log.info(" 10 Destroy heartbeatListener");
			if(null != heartbeatListener){
				try {
					heartbeatListener.close();
					heartbeatListener = null;
				} catch (Exception e) {
					log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
				}
			}
			
			log.info(" 11 Clear Cron");
			if(null != job){
				try {
					job.close();
					job = null;
				} catch (Exception e) {
					log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
				}
			}
			
			log.info("12 Clear DataLogger");
			// Cleared without a null check or its own try block; a failure here falls to the outer
			// catch.
			GWDataLogger.clear();
			
			log.info("------------Ended GoldmanSachs Service------------");
		} catch (Exception e) {
			CPConnectException cpce = new CPConnectException(e);
			log.error("Shut down GoldmanSachs Service error", cpce);
		}
	}

	/**
	 * The getters return null before startService and, apart from getBugrate, after endService has
	 * closed that object.
	 */
	public GSMessageKeeper getGSControl() {
		return GSControl;
	}

	public GSHeartBeatListener getHeartbeatListener() {
		return heartbeatListener;
	}

	public FXRateSender getRateSender() {
		return rateSender;
	}

	public FXTradeSender getTradeResponseSender() {
		return tradeResponseSender;
	}

	public SimpleSender getStatusSender() {
		return statusSender;
	}

	public CPMsgSender getMsgSender() {
		return msgSender;
	}

	public FXTQSender getQuoteResponseSender() {
		return quoteResponseSender;
	}

	public GSMQListener getGSListener() {
		return GSListener;
	}

	public BugRateWorkThread getBugrate() {
		return bugrate;
	}
}
