/*
 * A lazily created singleton that records today's season and schedules SeasonJob as "LogSeason" on
 * the season cron expression. It then starts the front-date schedule.
 */
package cn.mitavo.jhf.gws.common.util;

import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.util.job.SeasonJob;

import org.apache.commons.logging.Log;
import org.quartz.SchedulerException;

public class SchduleSeason {
	private String season = null;

	private QuartzCron cron = null;

	private static SchduleSeason _instance;

	private static final Log log = LogUtil.getLog(SchduleSeason.class);

	public synchronized static SchduleSeason getInstance() {
		if (_instance == null) {
			_instance = new SchduleSeason();
		}
		return _instance;
	}

	private SchduleSeason() {

	}

	public void startUp() {
		try {
			cron = new QuartzCron();
			// The season is computed once here; afterwards it changes only through setSeason.
			season = SeasonIdentity.isSumOrWin(DateHelper.formatDate(DateHelper.getTodaysDate()));
			cron.task(GWDataLogger.CronExpression_SEASON, "LogSeason", SeasonJob.class);
			// Runs only after SeasonJob is scheduled; if task throws, the front-date schedule is
			// never started.
			SchduleFrontDate.getInstance().startUp();

		} catch (SchedulerException e) {
			log.error("SchedulerException" + e);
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
			// Shuts down the scheduler this instance's QuartzCron obtained, then drops the
			// reference so a later startUp creates a new one.
			cron.close();
			cron = null;
		}

	}

	/**
	 * Starts both schedules when run from the command line.
	 */
	public static void main(String[] args) {
		final SchduleSeason job = SchduleSeason.getInstance();
		job.startUp();
	}

}
