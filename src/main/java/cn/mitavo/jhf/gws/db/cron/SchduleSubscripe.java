/*
 * A lazily created singleton that schedules DBOpenMarketJob under the name "Subscribe", using a
 * cron expression chosen by the season code for today. SeasonJob calls close and then startUp when
 * the season changes, so the job follows the matching expression.
 */
package cn.mitavo.jhf.gws.db.cron;

import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.util.QuartzCron;
import cn.mitavo.jhf.gws.common.util.SeasonIdentity;
import cn.mitavo.jhf.gws.db.DBProperty;
import cn.mitavo.jhf.gws.db.cron.job.DBOpenMarketJob;

import org.apache.commons.logging.Log;
import org.quartz.SchedulerException;

public class SchduleSubscripe {

	private static SchduleSubscripe _instance;

	private QuartzCron cron = null;
	
	private static final Log log = LogUtil.getLog(SchduleSubscripe.class);

	public static synchronized SchduleSubscripe getInstance() {
		if (_instance == null) {
			_instance = new SchduleSubscripe();
		}
		return _instance;
	}

	private SchduleSubscripe() {
	}

	public void startUp() {
		try {
			log.info(" Subscribe Cron Start");
			cron = new QuartzCron();
			// A code of "070000" selects DBProperty.CronExpression_WIN and "060000" selects
			// CronExpression_SUM; any other code schedules nothing.
			if (SeasonIdentity.isSumOrWin(
					DateHelper.formatDate(DateHelper.getTodaysDate())).equals("070000")) {
				cron.task(DBProperty.CronExpression_WIN, "Subscribe",
						DBOpenMarketJob.class);
			} else if (SeasonIdentity.isSumOrWin(
					DateHelper.formatDate(DateHelper.getTodaysDate())).equals("060000")) {
				cron.task(DBProperty.CronExpression_SUM, "Subscribe",
						DBOpenMarketJob.class);
			}
		} catch (SchedulerException e) {
			log.error("SchedulerException"+e);
		}
	}
	
	/**
	 * Only the "Subscribe" job is closed and the field is kept, while the next startUp builds a
	 * new QuartzCron.
	 */
	public void close() {
		if (cron != null) {
			cron.close("Subscribe");
		}
	}

}
