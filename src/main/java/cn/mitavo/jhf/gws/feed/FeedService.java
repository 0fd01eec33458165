/*
 * Starts and stops the feed module as one eagerly created singleton. startService loads
 * FeedConfiguration, starts the schedule, creates a rate sender on the RateSenderTopic and a
 * FeedRateCallback with ThreadCount threads that sends through it, then attaches that callback to
 * a receiver on the RateReceiverTopic. Any start failure is logged and rethrown wrapped in a
 * GWException. endService closes the receiver, then the sender, then the schedule, logging rather
 * than throwing errors.
 */
package cn.mitavo.jhf.gws.feed;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.exception.CPConnectException;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;
import cn.mitavo.jhf.gws.common.fxtrans.FXRateSender;
import cn.mitavo.jhf.gws.common.service.Serviceable;
import cn.mitavo.jhf.gws.common.util.SchduleSeason;
import cn.mitavo.jhf.gws.feed.callback.FeedRateCallback;
import cn.mitavo.jhf.gws.feed.utils.FeedConfiguration;

import org.apache.commons.logging.Log;

/**
 * Feed module service.
 */
public class FeedService implements Serviceable {
	
	/** Logger */
	private final static Log log = LogUtil.getLog(FeedService.class);

	private FeedService() {
		
	}
	
	private static FeedService inst = new FeedService();

	public static FeedService getInstance() {
		return inst;
	}

	private SchduleSeason job = null;
	private FXRateSender rateSender = null;
	private FXMessageReceiver rateAgentReceiver = null;

	@Override
	public void startService() throws GWException {
		log.info("Create MesJPgeSendFactory");
		// If a step fails midway, the objects already created stay in their fields; endService
		// null-checks each one, so it can still close a partial start.
		try {
			// load configuration
			FeedConfiguration config = new FeedConfiguration();
			config.initialize();
			
			job = SchduleSeason.getInstance();
			job.startUp();
			
			log.info(" 1 Create rateSender");
			rateSender = new FXRateSender(
					config.getString("RateSenderTopic"));
			log.info(" 2 Create RateAgentReceiver");
			AsynchCallback callback = new FeedRateCallback(
					config.getInteger("ThreadCount"), rateSender);
			rateAgentReceiver = new RateAgentReceiver(config
					.getString("RateReceiverTopic"));
			rateAgentReceiver.addCallback(callback);
			log.info("-------------Started Feed Service-------------");
			
		} catch (Exception e) {
			log.error("Start up MC Service error", e);
			GWException ex = new GWException(e);
			throw ex;
		}
	}

	@Override
	public void endService() {
		// If one close throws, the remaining steps are skipped and their fields keep their values.
		try {
			log.info("End Feed Service");
			log.info(" 1 Destroy tradeRequestReceiver");
			if (rateAgentReceiver != null) {
				rateAgentReceiver.close();
				rateAgentReceiver = null;
			}
			log.info(" 2 Destroy rateSender");
			if (rateSender != null) {
				rateSender.close();
				rateSender = null;
			}
			log.info(" 3 Clear Cron");
			if (job != null) {
				job.close();
				job = null;
			}
			log.info("------------Ended Feed Service------------");
		} catch (Exception e) {
			CPConnectException cpce = new CPConnectException(e);
			log.error("Start up MC Service error", cpce);
		}

	}

}
