/*
 * A Quartz job, scheduled by DBSeason, that recomputes the season code from today's date and
 * compares it with the code stored in DBSeason. On a change it stores the new code and restarts
 * SchduleSubscripe, so the "Subscribe" job is rescheduled with the expression for the new season.
 */
package cn.mitavo.jhf.gws.db.cron.job;

import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.util.SeasonIdentity;
import cn.mitavo.jhf.gws.db.cron.DBSeason;
import cn.mitavo.jhf.gws.db.cron.SchduleSubscripe;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SeasonJob implements Job {

	private DBSeason schdule = null;

	private static final Log log = LogUtil.getLog(SeasonJob.class);

	public SeasonJob() {
		schdule = DBSeason.getInstance();
	}

	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		log
				.info(context.getTrigger().getName() + " triggered. time is:"
						+ new Date());

		String season = null;

		// The first isSumOrWin call is only used for the comparison; the code is computed again
		// below before it is stored.
		if (!(SeasonIdentity.isSumOrWin(DateHelper
				.formatDate(DateHelper.getTodaysDate())).equals(schdule
				.getSeason()))) {
			log.info("Season changed from:" + schdule.getSeason());

			season = SeasonIdentity.isSumOrWin(DateHelper
					.formatDate(DateHelper.getTodaysDate()));
			schdule.setSeason(season);

			log.info("Season changed to:" + season);
			// The old "Subscribe" schedule is closed before startUp schedules one again under the
			// same name.
			SchduleSubscripe.getInstance().close();
			SchduleSubscripe.getInstance().startUp();
		}
		// This is logged on every run, whether or not the season changed.
		log.info("Current Season------------" + schdule.getSeason());
	}
}
