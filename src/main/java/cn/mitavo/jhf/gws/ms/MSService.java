/*
 * Runs the lifecycle of the MS gateway as an eagerly created singleton. startService builds, in
 * order, the bug-rate worker, the schedule, the message keeper, the rate, trade and status
 * senders, the trade request receiver, and finally the FIX listener and initiator; endService
 * closes them again. Other classes reach the shared pieces through the getters, and the FIX
 * listener reads the message keeper from here when it is constructed.
 */
package cn.mitavo.jhf.gws.ms;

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
import cn.mitavo.jhf.gws.ms.callback.MSFXTradeCallback;
import cn.mitavo.jhf.gws.ms.common.MSMessageKeeper;
import cn.mitavo.jhf.gws.ms.common.MSProperty;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateFactory;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateWorkThread;

import org.apache.commons.logging.Log;

public class MSService implements Serviceable {
	private final static Log log = LogUtil.getLog(MSService.class);
	/**
	 * Created when the class loads, so every getInstance call returns this one instance, and the
	 * private constructor prevents any other.
	 */
	private static MSService _instance = new MSService();
	private MSMessageKeeper MSControl = null;
	private FXMessageReceiver tradeRequestReceiver = null;
	private FXTradeSender tradeResponseSender = null;
	private FXRateSender rateSender = null;
	private MSFixListener msListener = null;
	private SimpleSender statusSender = null;
	private MSInitiator initiator = null;
	private BugRateWorkThread bugrate = null;
	

	public static int sentRequestFlg = 0;

	private MSService() {
		log.info("Create object of MSService");
	}

	public static MSService getInstance() {
		return _instance;
	}

	public void startService() throws GWException {
		log.info("Create MesMSgeSendFactory");
		try {
			bugrate = BugRateFactory.initService(PropertiesLoader
					.getProperties(MSProperty.BugRatePropertiesFile));
			SchduleSeason.getInstance().startUp();
			FXMsgTransFactory fxMessageSendFactory = FXMsgTransFactory
					.getInstance();
			// The keeper must be assigned before the MSFixListener is built below, because its
			// constructor reads it through getMSControl.
			MSControl = MSMessageKeeper.getInstance();

			log.info(" 1 Create rateSender");
			rateSender = fxMessageSendFactory.creatRateSender("topic/gwCounterPartyMSRateTopic");

			log.info(" 2 Create tradeResponseSender");
			tradeResponseSender = fxMessageSendFactory.createTradeSender();

			log.info(" 3 Create CPStatusSender");
			statusSender = fxMessageSendFactory.createStatusSender();

			log.info(" 4 Create tradeRequestReceiver");
			tradeRequestReceiver = fxMessageSendFactory
					.creatDppTradeReceiver(MSProperty.COUNTERPARTY_ID);

			IMessageCallback tradeRequestCallback = new MSFXTradeCallback(
					MSProperty.TRADE_COUNT);
			// Trade requests that arrive on this receiver are handled by MSFXTradeCallback.
			tradeRequestReceiver.addCallback(tradeRequestCallback);

			log.info(" 5 Create MS  Listener objcet");
			msListener = new MSFixListener();

			log.info(" 6 Create Fix initiator objcet");
			initiator = new MSInitiator();
			initiator.setApp(msListener);
			// The initiator starts last, so FIX sessions open only after the senders, the receiver
			// and the listener exist; a failure here comes back as IllegalStateException and is
			// wrapped below.
			initiator.startUp();

			log.info("-------------Started MS Service-------------");
		} catch (Exception e) {
			log.error("Start up MS Service error", e);
			// Any failure is wrapped in GWException; the parts already created stay assigned until
			// endService closes them.
			GWException ex = new GWException(e);
			throw ex;
		}
	}

	public void endService() {
		try {
			log.info("End MS Service");
			log.info("  Destroy initiator");
			// Teardown starts with the initiator, then the listener, then the keeper and the
			// messaging objects; each field is set to null after closing, so a second endService
			// skips it.
			if (initiator != null) {
				initiator.close();
				initiator = null;
			}

			log.info("  Close the FIX Listener");
			if (msListener != null) {
				msListener.colse();
				msListener = null;
			}

			log.info("  Destroy MSControl");
			if (MSControl != null) {
				MSControl.close();
				MSControl = null;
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
			if(bugrate != null){
				bugrate.shutdown();
			}
			
			log.info(" Clear GWDataLogger");
			GWDataLogger.clear();

			log.info("------------Ended MS Service------------");
		} catch (Exception e) {
			CPConnectException cpce = new CPConnectException(e);
			log.error("Shut down GoldmanSachs Service error", cpce);
		}
	}

	/**
	 * Null before startService assigns it and after endService clears it.
	 */
	public MSMessageKeeper getMSControl() {
		return MSControl;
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
	public MSFixListener getMSListener(){
		return msListener;
	}
	
	public BugRateWorkThread getBugrate(){
		return bugrate;
	}
}
