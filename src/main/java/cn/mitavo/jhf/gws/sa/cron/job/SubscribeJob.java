/*
 * Quartz job that logs its trigger name and firing time, then calls FixUtil.initiateQuoteRequest
 * with no arguments. It holds no state beyond the logger, so every firing does the same thing.
 */
package cn.mitavo.jhf.gws.sa.cron.job;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.sa.common.FixUtil;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Subscribe.
 */
public class SubscribeJob implements Job {
	private static final Log log = LogUtil.getLog(SubscribeJob.class);

	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		log.info(context.getTrigger().getName() + " triggered. time is:" + new Date());
		log.info("Subscribe start");
		FixUtil.initiateQuoteRequest();
	}
}
