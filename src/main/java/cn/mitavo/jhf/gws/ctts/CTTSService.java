/*
 * Singleton Serviceable that wires the CTTS gateway together. startService loads the bug-rate
 * checker, starts SchduleSeason, and creates the JMS rate, trade-response and status senders and
 * the trade-request receiver. It then opens the CTTS price and order sessions and starts the
 * resend timer and the manual fetch listener. Other classes reach the senders through the getters,
 * which return null before startService and after endService. A startup failure is wrapped in
 * GWException, while endService logs and swallows errors.
 */
package cn.mitavo.jhf.gws.ctts;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.factory.FXMsgTransFactory;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;
import cn.mitavo.jhf.gws.common.fxtrans.FXRateSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.service.Serviceable;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.SchduleSeason;
import cn.mitavo.jhf.gws.ctts.callback.CTTSFXTradeCallback;
import cn.mitavo.jhf.gws.ctts.common.CTTSProperty;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateFactory;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateWorkThread;

import org.apache.commons.logging.Log;

public class CTTSService implements Serviceable {

	private static final Log log = LogUtil.getLog(CTTSService.class);

	/**
	 * Built eagerly at class load, so getInstance never returns null.
	 */
	private static CTTSService _instance = new CTTSService();

	private FXMessageReceiver tradeRequestReceiver = null;

	private FXTradeSender tradeResponseSender = null;

	private FXRateSender rateSender = null;

	private SimpleSender statusSender = null;

	private BugRateWorkThread bugrate = null;

	// Resend 定时器
	private CTTSFetchTimerTask fetchTimerChecker = null;

	private CTTSService() {
		log.info("Create object of CTTSService");
	}

	public static CTTSService getInstance() {
		return _instance;
	}

	public void startService() throws GWException {
		log.info("CTTS startService");
		try {
			// init bugrate
			bugrate = BugRateFactory.initService(PropertiesLoader
					.getProperties(CTTSProperty.BugRatePropertiesFile));
			
			SchduleSeason.getInstance().startUp();
			
			FXMsgTransFactory fxMessageSendFactory = FXMsgTransFactory
					.getInstance();
			// 01 create rateSender
			log.info(" 1 Create rateSender");
			// Rates go to the CTTS topic named here, while the trade receiver is keyed by
			// COUNTERPARTY_ID.
			rateSender = fxMessageSendFactory
					.creatRateSender("topic/gwCounterPartyCTTSRateTopic");

			// 02 create tradeResponseSender
			log.info(" 2 Create tradeResponseSender");
			tradeResponseSender = fxMessageSendFactory.createTradeSender();

			// 03 create CPStatusSender
			log.info(" 3 Create CPStatusSender");
			statusSender = fxMessageSendFactory.createStatusSender();

			// 04 create tradeRequestReceiver
			log.info(" 4 Create tradeRequestReceiver");
			tradeRequestReceiver = fxMessageSendFactory.creatDppTradeReceiver(CTTSProperty.COUNTERPARTY_ID);
			
			// Incoming trade requests are handled by CTTSFXTradeCallback, built with the same
			// TRADE_COUNT the session callbacks use.
			IMessageCallback tradeRequestCallback = new CTTSFXTradeCallback(
					CTTSProperty.TRADE_COUNT);
			tradeRequestReceiver.addCallback(tradeRequestCallback);

			// 05 Start CTTSConnector
			log.info(" 5 CTTSConnector startUp");
			// If connect throws, the endpoints created above stay assigned, so endService can
			// still close them.
			CTTSConnector.connect();

			// 06 startUp fetchTimer
			fetchTimerChecker = CTTSFetchTimerTask.getInstance();
			
			new CTTSFectchManual().startUp();
			
			log.info("-------------Started CTTS Service-------------");
		} catch (Exception e) {
			log.error("Start up CTTS Service error", e);
			GWException ex = new GWException(e);
			throw ex;
		}
	}

	public void endService() {
		try {
			log.info("End CTTS Service");

			log.info("CTTSConnector.close");
			// The CTTS sessions are logged out before the JMS endpoints, the bug-rate thread and
			// the resend timer are closed.
			CTTSConnector.close();

			log.info("  Destroy tradeRequestReceiver");
			if (tradeRequestReceiver != null) {
				tradeRequestReceiver.close();
				// Each endpoint field is nulled after closing, so a repeated endService skips it.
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

			// bugrate and fetchTimerChecker keep their references; CTTSFetchTimerTask.close checks
			// its timer for null, so a repeat call does not cancel it twice.
			if (bugrate != null) {
				bugrate.shutdown();
			}
			// 结束Resend定时器
			if (fetchTimerChecker != null) {
				fetchTimerChecker.close();
			}

			log.info(" Clear GWDataLogger");
			GWDataLogger.clear();

			log.info("------------Ended CTTS Service------------");
		} catch (Exception e) {
			// An exception stops the rest of the teardown; for example, if rateSender.close
			// throws, bugrate and the timer are left running.
			log.error("Shut down CP Service error", e);
		}
	}

	/**
	 * Null before step 1 of startService has run and after endService.
	 */
	public FXRateSender getRateSender() {
		return rateSender;
	}

	public FXTradeSender getTradeResponseSender() {
		return tradeResponseSender;
	}

	public SimpleSender getStatusSender() {
		return statusSender;
	}

	public BugRateWorkThread getBugrate() {
		return bugrate;
	}
}
