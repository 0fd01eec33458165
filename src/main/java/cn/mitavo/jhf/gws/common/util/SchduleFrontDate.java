/*
 * A lazily created singleton that holds the front date read from the core service and schedules
 * FrontDateJob under the job name "LOG". startUp picks the winter or summer cron expression from
 * today's season. close deletes only that job and leaves the scheduler itself running.
 */
package cn.mitavo.jhf.gws.common.util;

import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.service.exception.CoreException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.util.job.FrontDateJob;

import org.apache.commons.logging.Log;
import org.quartz.SchedulerException;

public class SchduleFrontDate {
	private String currentDate = null;

	private static SchduleFrontDate _instance;

	private QuartzCron cron = null;

	private static final Log log = LogUtil.getLog(SchduleFrontDate.class);

	public synchronized static SchduleFrontDate getInstance() {
		if (_instance == null) {
			_instance = new SchduleFrontDate();
		}
		return _instance;
	}

	private SchduleFrontDate() {

		try {
			// On failure the error is logged, and currentDate stays null until setCurrentDate is
			// called.
			this.currentDate = ServiceFactory.getCoreService().getFrontDate();
		} catch (CoreException e) {
			log.error("Obtain FrontDate failed" + e);
		}

	}

	public void startUp() {
		try {
			cron = new QuartzCron();
			// isSumOrWin returns only WIN or SUM, or throws, so one branch schedules. A
			// RuntimeException from it is not caught here, since only SchedulerException is.
			if (SeasonIdentity.isSumOrWin(DateHelper.formatDate(DateHelper.getTodaysDate()))
					.equals(SeasonIdentity.WIN)) {
				cron.task(GWDataLogger.CronExpression_WIN, "LOG", FrontDateJob.class);
			} else if (SeasonIdentity.isSumOrWin(DateHelper.formatDate(DateHelper.getTodaysDate()))
					.equals(SeasonIdentity.SUM)) {
				cron.task(GWDataLogger.CronExpression_SUM, "LOG", FrontDateJob.class);
			}

		} catch (SchedulerException e) {
			log.error("SchedulerException" + e);
		}
	}

	public String getCurrentDate() {
		return currentDate;
	}

	public void setCurrentDate(String currentDate) {
		this.currentDate = currentDate;
	}

	public void close() {
		if (cron != null) {
			// Does nothing unless startUp has created cron.
			cron.close("LOG");
		}
	}

}
