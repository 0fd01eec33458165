/*
 * Runs the GKGOH gateway as an eagerly created singleton. startService builds the bug-rate
 * checker, schedule, message keeper, JMS rate, trade and status senders, the trade-request
 * receiver, the FIX listener and the initiator, and endService tears them down. The getters expose
 * these shared objects and return null before startService or after endService. Start order
 * matters because the listener reads the message keeper from this singleton in its constructor.
 */
package cn.mitavo.jhf.gws.gkgoh;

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
import cn.mitavo.jhf.gws.gkgoh.callback.GKGOHFXTradeCallback;
import cn.mitavo.jhf.gws.gkgoh.common.GKGOHMessageKeeper;
import cn.mitavo.jhf.gws.gkgoh.common.GKGOHProperty;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateFactory;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateWorkThread;

import org.apache.commons.logging.Log;

/**
 * GKGOH服务
 */
public class GKGOHService implements Serviceable {
	private static final Log log = LogUtil.getLog(GKGOHService.class);

	/**
	 * Built at class load, so getInstance never returns null and the private constructor does no
	 * other work.
	 */
	private static GKGOHService _instance = new GKGOHService();

	private GKGOHMessageKeeper GKGOHControl = null;

	private FXMessageReceiver tradeRequestReceiver = null;

	private FXTradeSender tradeResponseSender = null;

	private FXRateSender rateSender = null;

	private GKGOHFixListener gkgohListener = null;

	private SimpleSender statusSender = null;

	private GKGOHInitiator initiator = null;

	private BugRateWorkThread bugrate = null;

	private GKGOHService() {
		log.info("Create object of GKGOHService");
	}

	public static GKGOHService getInstance() {
		return _instance;
	}

	@Override
	public void startService() throws GWException {
		log.info("Create MesNEgeSendFactory");

		try {

			// The returned work thread is kept so endService can shut it down.
			bugrate = BugRateFactory.initService(PropertiesLoader
					.getProperties(GKGOHProperty.BugRatePropertiesFile));
			SchduleSeason.getInstance().startUp();

			FXMsgTransFactory fxMessageSendFactory = FXMsgTransFactory.getInstance();

			// Must be assigned before the GKGOHFixListener is constructed, since that constructor
			// calls getGKGOHControl and keeps the result as its cache.
			GKGOHControl = GKGOHMessageKeeper.getInstance();

			log.info(" 1 Create rateSender");
			rateSender = fxMessageSendFactory.creatRateSender("topic/gwCounterPartyGKGOHRateTopic");

			log.info(" 2 Create tradeResponseSender");
			tradeResponseSender = fxMessageSendFactory.createTradeSender();

			log.info(" 3 Create CPStatusSender");
			statusSender = fxMessageSendFactory.createStatusSender();

			log.info(" 4 Create tradeRequestReceiver");
			tradeRequestReceiver = fxMessageSendFactory.creatDppTradeReceiver(GKGOHProperty.COUNTERPARTY_ID);

			// Trade requests from the receiver for COUNTERPARTY_ID are handed to this callback.
			IMessageCallback tradeRequestCallback = new GKGOHFXTradeCallback(
					GKGOHProperty.TRADE_COUNT);
			tradeRequestReceiver.addCallback(tradeRequestCallback);

			log.info(" 5 Create GKGOH  Listener objcet");
			gkgohListener = new GKGOHFixListener();

			log.info(" 6 Create Fix initiator objcet");
			initiator = new GKGOHInitiator();
			// The listener is set before startUp because the initiator passes it to the
			// SocketInitiator it creates there.
			initiator.setApp(gkgohListener);
			initiator.startUp();

			log.info("-------------Started GKGOH Service-------------");
		} catch (Exception e) {
			log.error("Start up GKGOH Service error", e);
			// Objects created before the failure stay assigned, and calling endService releases
			// whichever are non-null.
			GWException ex = new GWException(e);
			throw ex;
		}
	}

	/**
	 * GKGOH service退出方法。
	 * 
	 */
	public void endService() {
		try {
			log.info("End GKGOH Service");
			log.info("  Destroy initiator");
			// Stopping the FIX initiator first ends the session before the listener's callbacks
			// and the keeper behind them are closed.
			if (initiator != null) {
				initiator.close();
				initiator = null;
			}

			log.info("  Close the FIX Listener");
			if (gkgohListener != null) {
				gkgohListener.colse();
				gkgohListener = null;
			}

			log.info("  Destroy LBControl");
			if (GKGOHControl != null) {
				GKGOHControl.close();
				GKGOHControl = null;
			}

			log.info("  Destroy tradeRequestReceiver");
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

			if (bugrate != null) {
				bugrate.shutdown();
			}

			log.info(" Clear GWDataLogger");
			GWDataLogger.clear();

			log.info("------------Ended GKGOH Service------------");
		} catch (Exception e) {
			// One try block covers every step, so an exception from any close skips the remaining
			// steps and is only logged.
			CPConnectException cpce = new CPConnectException(e);
			log.error("Shut down GoldmanSachs Service error", cpce);
		}
	}

	public GKGOHMessageKeeper getGKGOHControl() {
		return GKGOHControl;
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

	public GKGOHFixListener getGKGOHListener() {
		return gkgohListener;
	}

	public BugRateWorkThread getBugrate() {
		return bugrate;
	}

}
