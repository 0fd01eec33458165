/*
 * Registers SubscribeJob under the name Subscribe on a Quartz wrapper, picking
 * CronExpressionSubscrib_WIN or CronExpressionSubscrib_SUM from SAProperty according to the value
 * SeasonIdentity gives for today.
 */
package cn.mitavo.jhf.gws.sa.cron;

import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.util.QuartzCron;
import cn.mitavo.jhf.gws.common.util.SeasonIdentity;
import cn.mitavo.jhf.gws.sa.common.SAProperty;
import cn.mitavo.jhf.gws.sa.cron.job.SubscribeJob;

import org.apache.commons.logging.Log;
import org.quartz.SchedulerException;

public class SchduleSuscribe {

	private static SchduleSuscribe _instance;
	private QuartzCron cron = null;
	private static final Log log = LogUtil.getLog(SchduleSuscribe.class);

	/**
	 * The instance is created on the first call and reused after that.
	 */
	public static SchduleSuscribe getInstance() {
		if(_instance == null) {
			_instance = new SchduleSuscribe();
		}
		return _instance;
	}
	
	private SchduleSuscribe() {};

	public void startUp() {
		try {
			cron = new QuartzCron();
			// "070000" selects the _WIN expression and "060000" the _SUM one; any other season
			// value leaves the job unscheduled without logging anything. Each call to startUp
			// builds a new QuartzCron and replaces the field.
			if(SeasonIdentity.isSumOrWin(DateHelper.formatDate(DateHelper.getTodaysDate())).equals("070000")) {
				cron.task(SAProperty.CronExpressionSubscrib_WIN, "Subscribe", SubscribeJob.class);
			}else if(SeasonIdentity.isSumOrWin(DateHelper.formatDate(DateHelper.getTodaysDate())).equals("060000")) {
				cron.task(SAProperty.CronExpressionSubscrib_SUM, "Subscribe", SubscribeJob.class);
			}
		} catch (SchedulerException e) {
			log.error("SchedulerException" + e);
		}
	}
	
	/**
	 * The name "Subscribe" must match the one given to task in startUp; the cron field stays set
	 * after closing.
	 */
	public void close() {
		if(cron != null) {
			cron.close("Subscribe");
		}
	} 
}
