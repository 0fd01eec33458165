/*
 * Starts and stops the OCBC gateway as one eager singleton. startService creates the BugRate work
 * thread, starts the schedule, takes the OCBCMessageKeeper, and creates the JMS rate, trade
 * response and status senders and the trade request receiver with its callback. It then builds the
 * FIX listener and starts the initiator. Each step relies on fields the earlier ones set, because
 * later constructors read them back through the getters. endService closes these parts in roughly
 * reverse order.
 */
package cn.mitavo.jhf.gws.ocbc;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.common.exception.CPConnectException;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.factory.FXMsgTransFactory;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;
import cn.mitavo.jhf.gws.common.fxtrans.FXRateSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.service.Serviceable;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.SchduleSeason;
import cn.mitavo.jhf.gws.ocbc.callback.OCBCFXTradeCallback;
import cn.mitavo.jhf.gws.ocbc.common.OCBCMessageKeeper;
import cn.mitavo.jhf.gws.ocbc.common.OCBCProperty;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateFactory;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateWorkThread;

import org.apache.commons.logging.Log;

/**
 * OCBC服务: owns the FIX 4.4 stream and trade sessions, the JMS senders and the trade request
 * receiver of the OCBC gateway.
 */
public class OCBCService implements Serviceable {
	private static final Log log = LogUtil.getLog(OCBCService.class);

	/**
	 * The instance is created when the class loads, so getInstance never returns null and every
	 * caller shares the same fields.
	 */
	private static OCBCService _instance = new OCBCService();

	/**
	 * This keeper holds the connection state and the stored requests. It is null before
	 * startService and after endService.
	 */
	private OCBCMessageKeeper OCBCControl = null;

	private FXMessageReceiver tradeRequestReceiver = null;

	private FXTradeSender tradeResponseSender = null;

	private FXRateSender rateSender = null;

	private OCBCFixListener ocbcListener = null;

	private SimpleSender statusSender = null;

	private OCBCInitiator initiator = null;

	private BugRateWorkThread bugrate = null;

	private OCBCService() {
		log.info("Create object of OCBCService");
	}

	public static OCBCService getInstance() {
		return _instance;
	}

	public void startService() throws GWException {
		log.info("Create MesOCBCgeSendFactory");

		try {
			// Any exception from here on is wrapped in GWException. Parts already created are not
			// closed by this method; that is left to endService.
			bugrate = BugRateFactory.initService(PropertiesLoader
					.getProperties(OCBCProperty.BugRatePropertiesFile));
			SchduleSeason.getInstance().startUp();

			FXMsgTransFactory fxMessageSendFactory = FXMsgTransFactory.getInstance();

			// The keeper must be set before the listener and the callbacks are built: their
			// constructors read it through getOCBCControl.
			OCBCControl = OCBCMessageKeeper.getInstance();

			log.info(" 1 Create rateSender");
			// OCBC rates are published on this topic.
			rateSender = fxMessageSendFactory.creatRateSender("topic/gwCounterPartyOCBCRateTopic");

			log.info(" 2 Create tradeResponseSender");
			// This sender must exist before OCBCFXTradeCallback and OCBCFixListener are built,
			// since the trade callbacks copy it from getTradeResponseSender in their constructors.
			tradeResponseSender = fxMessageSendFactory.createTradeSender();

			log.info(" 3 Create CPStatusSender");
			statusSender = fxMessageSendFactory.createStatusSender();

			log.info(" 4 Create tradeRequestReceiver");
			tradeRequestReceiver = fxMessageSendFactory.creatDppTradeReceiver(OCBCProperty.COUNTERPARTY_ID);

			IMessageCallback tradeRequestCallback = new OCBCFXTradeCallback(OCBCProperty.TRADE_COUNT);
			// Requests can reach the callback as soon as it is added, before the FIX sessions
			// exist. OCBCFXTradeCallback then decides from the keeper's connection flag.
			tradeRequestReceiver.addCallback(tradeRequestCallback);

			log.info(" 5 Create OCBC  Listener objcet");
			ocbcListener = new OCBCFixListener();

			log.info(" 6 Create Fix initiator objcet");
			initiator = new OCBCInitiator();
			// setApp must come before startUp, which hands the listener to the QuickFIX/J socket
			// initiator. startUp throws IllegalStateException on failure, and the catch below
			// wraps it.
			initiator.setApp(ocbcListener);
			initiator.startUp();

			log.info("-------------Started OCBC Service-------------");
		} catch (Exception e) {
			log.error("Start up OCBC Service error", e);
			GWException ex = new GWException(e);
			throw ex;
		}
	}

	/**
	 * OCBC service退出方法。
	 */
	public void endService() {
		// One try covers every step, so an exception in one step skips the remaining closes and is
		// only logged as a CPConnectException.
		try {
			log.info("End OCBC Service");
			log.info("  Destroy initiator");
			// The initiator is stopped first, so no session callback reaches the listener after
			// colse has nulled its keeper. Each part is null-checked and nulled, which lets
			// endService run after a partial start or a second call.
			if (initiator != null) {
				initiator.close();
				initiator = null;
			}

			log.info("  Close the FIX Listener");
			if (ocbcListener != null) {
				ocbcListener.colse();
				ocbcListener = null;
			}

			log.info("  Destroy OCBCControl");
			if (OCBCControl != null) {
				OCBCControl.close();
				OCBCControl = null;
			}

			log.info("  Destroy tradeRequestReceiver");
			// The request receiver closes before the trade response sender that its callback
			// answers through.
			if (tradeRequestReceiver != null) {
				tradeRequestReceiver.close();
				tradeRequestReceiver = null;
			}

			log.info("  Destroy tradeResponseSender");
			if (tradeResponseSender != null) {
				tradeResponseSender.close();
				tradeResponseSender = null;
			}

			log.info("  Destroy CPStatusSender");
			if (statusSender != null) {
				statusSender.close();
				statusSender = null;
			}

			log.info("  Destroy rateSender");
			if (rateSender != null) {
				rateSender.close();
				rateSender = null;
			}

			// bugrate is shut down but keeps its reference, so getBugrate still returns it after
			// endService.
			if (bugrate != null) {
				bugrate.shutdown();
			}

			log.info(" Clear GWDataLogger");
			GWDataLogger.clear();

			log.info("------------Ended OCBC Service------------");
		} catch (Exception e) {
			CPConnectException cpce = new CPConnectException(e);
			log.error("Shut down OCBC Service error", cpce);
		}
	}

	/**
	 * Each getter returns its field as is. That is null before startService, and after endService
	 * for every field except bugrate.
	 */
	public OCBCMessageKeeper getOCBCControl() {
		return OCBCControl;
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

	public OCBCFixListener getOCBCListener() {
		return ocbcListener;
	}

	public BugRateWorkThread getBugrate() {
		return bugrate;
	}
}
