/*
 * Quartz job that logs its trigger name and firing time each time the trigger fires. It then
 * builds a FIX 4.3 Logout message with no fields set here and passes it to
 * FixUtil.sendQuoteMessage. It keeps no state between runs.
 */
package cn.mitavo.jhf.gws.sa.cron.job;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.sa.common.FixUtil;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import quickfix.fix43.Logout;

/**
 * Logout.
 */
public class LogOutJob implements Job {
	private static final Log log = LogUtil.getLog(LogOutJob.class);

	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		log.info(context.getTrigger().getName() + " triggered. time is:"
				+ new Date());
		log.info("Logout start");
		Logout logOutMsg = new Logout();
		FixUtil.sendQuoteMessage(logOutMsg);
	}
}
