/*
 * A lazily created singleton that holds the current season code, computed from today's date, and
 * owns the Quartz schedule that runs SeasonJob. startUp computes the season, schedules SeasonJob,
 * then starts SchduleSubscripe. SeasonJob reads and updates the stored season through getSeason
 * and setSeason.
 */
package cn.mitavo.jhf.gws.db.cron;

import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.QuartzCron;
import cn.mitavo.jhf.gws.common.util.SeasonIdentity;
import cn.mitavo.jhf.gws.db.cron.job.SeasonJob;

import org.apache.commons.logging.Log;
import org.quartz.SchedulerException;

public class DBSeason {

	private String season = null;

	private QuartzCron cron = null;

	private static DBSeason _instance;

	private static final Log log = LogUtil.getLog(DBSeason.class);

	public static synchronized DBSeason getInstance() {
		if (_instance == null) {
			_instance = new DBSeason();
		}
		return _instance;
	}

	private DBSeason() {
	}

	public void startUp() {
		try {
			cron = new QuartzCron();
			// The stored value is whatever SeasonIdentity.isSumOrWin returns; SeasonJob compares
			// later results against it to detect a change.
			season = SeasonIdentity.isSumOrWin(DateHelper
					.formatDate(DateHelper.getTodaysDate()));
			cron.task(GWDataLogger.CronExpression_SEASON, "DBSeason", SeasonJob.class);
			SchduleSubscripe.getInstance().startUp();
		} catch (SchedulerException e) {
			// A scheduling failure is only logged. The season may already be set, and
			// SchduleSubscripe is then not started.
			log.error("SchedulerException"+e);
		}
	}

	public String getSeason() {
		return season;
	}

	public void setSeason(String season) {
		this.season = season;
	}

	public void close() {
		if (cron != null) {
			cron.close();
			cron = null;
		}
	}

}
