/*
 * Quartz job that works out today's season label with SeasonIdentity and compares it with the
 * label held in the SchduleSeason singleton. Only when the two differ does it store the new label
 * and restart the SchduleFrontDate schedule, so a run with no season change only logs.
 */
package cn.mitavo.jhf.gws.common.util.job;

import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.util.SchduleFrontDate;
import cn.mitavo.jhf.gws.common.util.SchduleSeason;
import cn.mitavo.jhf.gws.common.util.SeasonIdentity;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Detects a change of season and restarts the front date schedule when it changes
 */
public class SeasonJob implements Job {
	private SchduleSeason schdule = null;

	private static final Log log = LogUtil.getLog(SeasonJob.class);

	public SeasonJob() {
		schdule = SchduleSeason.getInstance();

	}

	public void execute(JobExecutionContext context) throws JobExecutionException {
		log.info(context.getTrigger().getName() + " triggered. time is:" + new Date());
		String season = null;
		// The season label is computed here for the comparison and computed again below, rather
		// than reused, when it is stored.
		if (!SeasonIdentity.isSumOrWin(DateHelper.formatDate(DateHelper.getTodaysDate())).equals(schdule.getSeason())) {
			log.info("Season changed from:" + schdule.getSeason());
			season = SeasonIdentity.isSumOrWin(DateHelper.formatDate(DateHelper.getTodaysDate()));
			schdule.setSeason(season);
			log.info("Season changed to:" + season);
			// close runs before startUp, so the running front date schedule is shut down before it
			// is started again.
			SchduleFrontDate.getInstance().close();
			SchduleFrontDate.getInstance().startUp();
		}
		log.info("Current Season------------" + schdule.getSeason());

	}
}
