/*
 * Quartz job that compares two seasons: the one SeasonIdentity.isSumOrWin derives from today's
 * formatted date, and the one held by the SAXOSeason singleton. When they differ, it stores the
 * new value and restarts the subscribe, RFQ and logout schedules. Otherwise it only logs the
 * current season.
 */
package cn.mitavo.jhf.gws.sa.cron.job;

import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.util.SeasonIdentity;
import cn.mitavo.jhf.gws.sa.cron.SAXOSeason;
import cn.mitavo.jhf.gws.sa.cron.SchduleLogOut;
import cn.mitavo.jhf.gws.sa.cron.SchduleRFQ;
import cn.mitavo.jhf.gws.sa.cron.SchduleSuscribe;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Check whether the season has changed and restart the schedules if so.
 */
public class SeasonJob implements Job {
	private SAXOSeason schdule = null;
	
	/**
	 * Quartz's default job factory builds a new job object for each firing, so the singleton is
	 * fetched again each time, and all firings share its stored season.
	 */
	public SeasonJob(){
		schdule = SAXOSeason.getInstance();
	}

	private static final Log log = LogUtil.getLog(SeasonJob.class);

	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		log.info(context.getTrigger().getName() + " triggered. time is:" + new Date());
		String season = null;
		// String.equals is false when the stored season is null, so a first run with nothing
		// stored also counts as a change and restarts all three schedules.
		if (!SeasonIdentity
				.isSumOrWin(
						DateHelper.formatDate(DateHelper.getTodaysDate()))
				.equals(schdule.getSeason())) {
			log.info("Season changed from:" + schdule.getSeason());
			season = SeasonIdentity
					.isSumOrWin(DateHelper.formatDate(DateHelper
							.getTodaysDate()));
			schdule.setSeason(season);
			log.info("Season changed to:" + season);

			// Restart the subscribe, RFQ and logout schedules for the new season.
			SchduleSuscribe.getInstance().close();
			SchduleSuscribe.getInstance().startUp();
			// Each schedule is closed before its startUp, one schedule after another in this
			// order.
			SchduleRFQ.getInstance().close();
			SchduleRFQ.getInstance().startUp();
			SchduleLogOut.getInstance().close();
			SchduleLogOut.getInstance().startUp();
		}
		log.info("Current Season------------"+schdule.getSeason());
	}
}
