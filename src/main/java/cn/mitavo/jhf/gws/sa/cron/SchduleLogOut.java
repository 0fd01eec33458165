/*
 * Registers LogOutJob under the name LogOut on a Quartz wrapper, picking the _WIN or _SUM log-out
 * cron expression from SAProperty according to the value SeasonIdentity gives for today.
 */
package cn.mitavo.jhf.gws.sa.cron;

import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.util.QuartzCron;
import cn.mitavo.jhf.gws.common.util.SeasonIdentity;
import cn.mitavo.jhf.gws.sa.common.SAProperty;
import cn.mitavo.jhf.gws.sa.cron.job.LogOutJob;

import org.apache.commons.logging.Log;
import org.quartz.SchedulerException;

public class SchduleLogOut {

	private static SchduleLogOut _instance;
	private QuartzCron cron = null;
	private static final Log log = LogUtil.getLog(SchduleLogOut.class);

	/**
	 * The instance is created on the first call and reused after that.
	 */
	public static SchduleLogOut getInstance() {
		if(_instance == null) {
			_instance = new SchduleLogOut();
		}
		return _instance;
	}
	
	private SchduleLogOut() {};

	public void startUp() {
		try {
			cron = new QuartzCron();
			// A result of "070000" picks CronExpressionLogOut_WIN and "060000" picks
			// CronExpressionLogOut_SUM; any other result schedules nothing. Reading SAProperty may
			// load it, and a load failure is an Error rather than a SchedulerException, so it
			// passes out of this method.
			if(SeasonIdentity.isSumOrWin(DateHelper.formatDate(DateHelper.getTodaysDate())).equals("070000")) {
				cron.task(SAProperty.CronExpressionLogOut_WIN, "LogOut", LogOutJob.class);
			}else if(SeasonIdentity.isSumOrWin(DateHelper.formatDate(DateHelper.getTodaysDate())).equals("060000")) {
				cron.task(SAProperty.CronExpressionLogOut_SUM, "LogOut", LogOutJob.class);
			}
		} catch (SchedulerException e) {
			log.error("SchedulerException" + e);
		}
	}
	
	/**
	 * Closes by the same job name given to task in startUp, so the two strings must match; the
	 * cron field stays set.
	 */
	public void close() {
		if(cron != null) {
			cron.close("LogOut");
		}
	} 
	
}
