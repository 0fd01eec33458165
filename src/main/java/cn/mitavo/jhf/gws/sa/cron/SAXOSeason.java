/*
 * Starts the gateway's timed jobs: startUp records today's season value, starts the subscribe, RFQ
 * and log-out schedulers in that order, and then registers SeasonJob on its own Quartz wrapper.
 */
package cn.mitavo.jhf.gws.sa.cron;

import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.QuartzCron;
import cn.mitavo.jhf.gws.common.util.SeasonIdentity;
import cn.mitavo.jhf.gws.sa.cron.job.SeasonJob;

import org.apache.commons.logging.Log;

public class SAXOSeason {

	private String season = null;
	private QuartzCron cron = null;
	private static SAXOSeason _instance;
	private static final Log log = LogUtil.getLog(SAXOSeason.class);

	/**
	 * The instance is created on the first call and reused after that.
	 */
	public static SAXOSeason getInstance() {
		if(_instance == null) {
			_instance = new SAXOSeason();
		}
		return _instance;
	}
	
	private SAXOSeason() {};
	
	public void startUp() {
		// Any exception is only logged; an exception from an earlier step skips every later step,
		// including the SeasonJob registration.
		try {
			cron = new QuartzCron();
			season = SeasonIdentity.isSumOrWin(DateHelper.formatDate(DateHelper.getTodaysDate()));
			SchduleSuscribe.getInstance().startUp();
			SchduleRFQ.getInstance().startUp();
			SchduleLogOut.getInstance().startUp();
			// 季节变化时重新调度
			cron.task(GWDataLogger.CronExpression_SEASON, "SAXOSeason", SeasonJob.class);
			
		} catch (Exception e) {
			log.error("SchedulerException" + e);
		} 
	}
	
	public String getSeason() {
		return season;
	}

	public void setSeason(String season) {
		this.season = season;
	}

	/**
	 * Clears the field so a second close does nothing; the three schedulers started above are not
	 * closed here.
	 */
	public void close() {
		if(cron != null) {
			cron.close();
			cron = null;
		}
	}
	
}
