/*
 * Singleton that builds up and tears down the counterparty gateway service. startService creates
 * the rate check worker, the schedule, the JMS senders and the trade-request receiver. It then
 * creates the FIX listener and initiator with their callbacks and finally opens the FIX sessions.
 * endService shuts these down, FIX side first. Other components reach the shared senders, the
 * message keeper and the listener through the getters, which return null before startService sets
 * them; endService sets most of them back to null.
 */
package cn.mitavo.jhf.gws.mc;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.common.exception.CPConnectException;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.factory.FXMsgTransFactory;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;
import cn.mitavo.jhf.gws.common.fxtrans.FXRateSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXTQSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.service.Serviceable;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.SchduleSeason;
import cn.mitavo.jhf.gws.mc.callback.MCFXTradeCallback;
import cn.mitavo.jhf.gws.mc.callback.MCRateCallback;
import cn.mitavo.jhf.gws.mc.callback.MCSubscribeCallback;
import cn.mitavo.jhf.gws.mc.callback.MCTradeCallback;
import cn.mitavo.jhf.gws.mc.common.MCMessageKeeper;
import cn.mitavo.jhf.gws.mc.common.MCProperty;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateFactory;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateWorkThread;

import org.apache.commons.logging.Log;

public class MCService implements Serviceable {

	private static MCService _instance;
	private MCMessageKeeper JPControl = null; // JPM Control Class
	private FXMessageReceiver tradeRequestReceiver = null; // 交易请求
	private FXMessageReceiver quoteRequestReceiver = null; // Quote请求
	private FXTradeSender tradeResponseSender = null; // 交易响应的
	private FXTQSender quoteResponseSender = null; // Quote响应
	private FXRateSender rateSender = null; // 行情发送
	private MCFixListener JPListener = null;
	private SimpleSender statusSender = null;
	private MCInitiator initiator = null;

	private BugRateWorkThread bugrate = null;

	private static final Log log = LogUtil.getLog(MCService.class);

	private MCService() {
		log.info("Create object of MCService");
	}

	/**
	 * MCFixListener's constructor calls this to reach the keeper, so it gets the instance that is
	 * already running startService.
	 */
	public static MCService getInstance() {
		if (_instance == null) {
			_instance = new MCService();
		}
		return _instance;
	}

	@Override
	public void startService() throws GWException {
		log.info("Create MesJPgeSendFactory");
		try {
			// 启动bugrate
			bugrate = BugRateFactory.initService(PropertiesLoader.getProperties(MCProperty.BugRatePropertiesFile));

			// 启动时间调度程序
			SchduleSeason.getInstance().startUp();
			FXMsgTransFactory fxMessageSendFactory = FXMsgTransFactory.getInstance();
			// Must be fetched before the listener is built at step 8, because MCFixListener's
			// constructor reads it through getMCControl.
			JPControl = MCMessageKeeper.getInstance();

			// Send Rate data
			log.info(" 1 Create rateSender");
			rateSender = fxMessageSendFactory.creatRateSender("topic/gwCounterPartyMCRateTopic");

			// Send Quote Response data
			log.info(" 2 Create quoteResponseSender");
			quoteResponseSender = fxMessageSendFactory.creatTQSender();

			// send trade response data
			log.info(" 3 Create tradeResponseSender");
			tradeResponseSender = fxMessageSendFactory.createTradeSender();

			// send status data
			log.info(" 4 Create CPStatusSender");
			statusSender = fxMessageSendFactory.createStatusSender();

			// receive Trade Request
			log.info(" 5 Create tradeRequestReceiver");
			// Trade requests for this counterparty id are delivered to MCFXTradeCallback.
			tradeRequestReceiver = fxMessageSendFactory.creatDppTradeReceiver(MCProperty.COUNTERPARTY_ID);
			IMessageCallback tradeRequestCallback = new MCFXTradeCallback(MCProperty.TRADE_COUNT);
			tradeRequestReceiver.addCallback(tradeRequestCallback);

			fxMessageSendFactory = null;

			log.info(" 8 Create JPMC  Listener objcet");
			JPListener = new MCFixListener();

			log.info(" 9 Create Fix initiator objcet");
			initiator = new MCInitiator();
			initiator.setApp(JPListener);

			// Rate, subscribe and trade callbacks are attached to the listener; the quote-cancel
			// and status slots are not set here, so colse skips them.
			IMessageCallback rateCallback = new MCRateCallback(MCProperty.TRADE_COUNT);
			JPListener.setRateCallback(rateCallback);

			IMessageCallback subscribeCallback = new MCSubscribeCallback();
			JPListener.setSubscribeCallback(subscribeCallback);

			IMessageCallback tradeCallback = new MCTradeCallback(MCProperty.TRADE_COUNT);
			JPListener.setTradeCallback(tradeCallback);

			// Sessions start once the rate, subscribe and trade callbacks are attached, so the
			// first refreshes are not lost.
			initiator.startUp();

			log.info("-------------Started JPMC Service-------------");
		} catch (Exception e) {
			// Steps already completed are not undone here; endService can be called afterwards and
			// skips whatever is still null.
			log.error("Start up MC Service error", e);
			GWException ex = new GWException(e);
			throw ex;
		}
	}

	@Override
	public void endService() {
		// All steps share one try, so an exception stops the remaining steps and is only logged,
		// never thrown to the caller.
		try {
			log.info("End JP Service");
			log.info(" 1 Destroy initiator");
			// The initiator is stopped first so no FIX callbacks arrive while the listener and
			// keeper are being taken apart.
			if (initiator != null) {
				initiator.close();
				initiator = null;
			}
			log.info(" 2 Close the FIX Listener");
			// colse stops the listener's callbacks once the sessions are gone.
			if (JPListener != null) {
				JPListener.colse();
				JPListener = null;
			}
			log.info(" 3 Destroy LBControl");
			// The keeper is closed only after the listener has dropped its reference to it.
			if (JPControl != null) {
				JPControl.close();
				JPControl = null;
			}
			log.info(" 4 Destroy tradeRequestReceiver");
			if (tradeRequestReceiver != null) {
				tradeRequestReceiver.close();
				tradeRequestReceiver = null;
			}
			log.info(" 5 Destroy quoteRequestReceiver");
			if (quoteRequestReceiver != null) {
				quoteRequestReceiver.close();
				quoteRequestReceiver = null;
			}
			log.info(" 6 Destroy tradeResponseSender");
			if (tradeResponseSender != null) {
				tradeResponseSender.close();
				tradeResponseSender = null;
			}
			log.info(" 7 Destroy CPStatusSender");
			if (statusSender != null) {
				statusSender.close();
				statusSender = null;
			}
			log.info(" 8 Destroy quoteResponseSender");
			if (quoteResponseSender != null) {
				quoteResponseSender.close();
				quoteResponseSender = null;
			}
			log.info(" 9 Destroy rateSender");
			if (rateSender != null) {
				rateSender.close();
				rateSender = null;
			}

			// The worker is shut down but the reference is kept, so getBugrate still returns it
			// afterwards.
			if (bugrate != null) {
				bugrate.shutdown();
			}
			
			log.info("10 Clear GWDataLogger");
			// Clears the shared data logger once all senders and receivers are closed.
			GWDataLogger.clear();

			log.info("------------Ended JP Service------------");
		} catch (Exception e) {
			// 如果有异常，记录LOG
			CPConnectException cpce = new CPConnectException(e);
			log.error("Shut down MC Service error", cpce);
		}
	}

	public MCMessageKeeper getMCControl() {
		// Null until startService has fetched the keeper, and null again after endService.
		return JPControl;
	}

	/**
	 * @return the rateSender
	 */
	public FXRateSender getRateSender() {
		return rateSender;
	}

	/**
	 * @return the tradeResponseSender
	 */
	public FXTradeSender getTradeResponseSender() {
		return tradeResponseSender;
	}

	/**
	 * @return the statusSender
	 */
	public SimpleSender getStatusSender() {
		return statusSender;
	}

	/**
	 * @return the quoteResponseSender
	 */
	public FXTQSender getQuoteResponseSender() {
		return quoteResponseSender;
	}

	/**
	 * @return the JPListener
	 */
	public MCFixListener getJPListener() {
		return JPListener;
	}

	/**
	 * @return the bugrate
	 */
	public BugRateWorkThread getBugrate() {
		return bugrate;
	}


}
