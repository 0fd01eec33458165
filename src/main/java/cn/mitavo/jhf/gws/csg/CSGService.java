/*
 * Eagerly created singleton that builds and tears down the CSG gateway. startService creates, in
 * order: the bug-rate worker, the schedule, the message keeper, the JMS rate, trade-response and
 * status senders, and the trade request receiver with its callback. It then creates CSGContext and
 * connects it. The keeper must exist before CSGContext is built, because CSGContext's constructor
 * reads it through getCSGControl. endService closes these parts in roughly reverse order, and the
 * getters share them with other classes.
 */
package cn.mitavo.jhf.gws.csg;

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
import cn.mitavo.jhf.gws.csg.callback.CSGFXTradeCallback;
import cn.mitavo.jhf.gws.csg.common.CSGMessageKeeper;
import cn.mitavo.jhf.gws.csg.common.CSGProperty;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateFactory;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateWorkThread;

import org.apache.commons.logging.Log;

public class CSGService implements Serviceable {
	private static final Log log = LogUtil.getLog(CSGService.class);

	/**
	 * Created at class load. The private constructor keeps this the only instance.
	 */
	private static CSGService _instance = new CSGService();

	private CSGMessageKeeper csgMsgKeeper = null;

	private FXMessageReceiver tradeRequestReceiver = null;

	private FXTradeSender tradeResponseSender = null;

	private FXRateSender rateSender = null;

	private SimpleSender statusSender = null;

	private BugRateWorkThread bugrate = null;

	private CSGContext context = null;


	private CSGService() {
		log.info("Create object of CSGService");
	}

	public static CSGService getInstance() {
		return _instance;
	}

	// Create objects
	public void startService() throws GWException {
		// If a step fails, the parts built before it stay assigned. endService can still close
		// them because it null-checks each one.
		log.info("Create CSG Service ...");
		try {

			bugrate = BugRateFactory.initService(PropertiesLoader.getProperties(CSGProperty.BugRatePropertiesFile));
			SchduleSeason.getInstance().startUp();

			FXMsgTransFactory fxMessageSendFactory = FXMsgTransFactory.getInstance();

			csgMsgKeeper = CSGMessageKeeper.getInstance();

			log.info(" 1 Create rateSender");
			rateSender = fxMessageSendFactory.creatRateSender("topic/gwCounterPartyCSGRateTopic");

			log.info(" 2 Create tradeResponseSender");
			tradeResponseSender = fxMessageSendFactory.createTradeSender();

			log.info(" 3 Create CPStatusSender");
			statusSender = fxMessageSendFactory.createStatusSender();

			log.info(" 4 Create tradeRequestReceiver");
			// Trade requests are received per counterparty ID. The callback is sized by the
			// configured trade count.
			tradeRequestReceiver = fxMessageSendFactory.creatDppTradeReceiver(CSGProperty.getCounterpartyId());
			IMessageCallback tradeRequestCallback = new CSGFXTradeCallback(CSGProperty.getTradeCount());
			tradeRequestReceiver.addCallback(tradeRequestCallback);

			log.info(" 5 Create CSGContext objcet");
			context = new CSGContext();
			// connect handles its own errors, so a failed bridge connection does not make
			// startService throw.
			context.connect();

			log.info("Create CSG Service Over .");
		} catch (Exception e) {
			log.error("Start up CSG Service error", e);
			// The original exception is kept as the cause of the GWException.
			GWException ex = new GWException(e);
			throw ex;
		}
	}

	// Destroy objects
	public void endService() {
		// The keeper, receiver and senders are null-checked and set to null after closing, so a
		// repeated call skips them. An exception from any close stops the remaining steps; it is
		// logged, not rethrown.
		try {
			log.info("End CSG Service");
			
			log.info("  Destroy LBControl");
			if (csgMsgKeeper != null) {
				csgMsgKeeper.close();
				csgMsgKeeper = null;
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
			
			if(bugrate != null)
			{
				bugrate.shutdown();
			}

			log.info(" Clear GWDataLogger");
			GWDataLogger.clear();

			log.info("------------Ended CSG Service------------");
		} catch (Exception e) {
			CPConnectException cpce = new CPConnectException(e);
			log.error("Shut down CSG Service error", cpce);
		}
	}

	/**
	 * Returns null before startService has run and after endService.
	 */
	public CSGMessageKeeper getCSGControl() {
		return csgMsgKeeper;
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

	public BugRateWorkThread getBugrate()
	{
		return bugrate;
	}
}
