/*
 * Wraps a Quartz scheduler so that one job class runs on a cron schedule. A caller creates an
 * instance and calls task to register and start a job. It then either removes that job with
 * close(job) or shuts the scheduler down with close(). close(job) needs task to have run first,
 * because it uses the scheduler without a null check.
 */
package cn.mitavo.jhf.gws.common.util;

import cn.mitavo.jhf.core.util.LogUtil;

import org.apache.commons.logging.Log;
import org.quartz.CronExpression;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

public class QuartzCron {

	private SchedulerFactory schedulerFactory = null;
	private Scheduler scheduler = null;
	private JobDetail jobDetail = null;
	private CronTrigger cronTrigger = null;
	private CronExpression cexp = null;
	private static final Log log = LogUtil.getLog(QuartzCron.class);

	public QuartzCron() {

		schedulerFactory = new StdSchedulerFactory();
	}

	@SuppressWarnings("unchecked")
	public void task(String cronExpression, String job, Class jobClass) throws SchedulerException {

		scheduler = schedulerFactory.getScheduler();
		// The job name doubles as the group for both trigger and job, so close(job) can find them
		// again by that one string.
		cronTrigger = new CronTrigger(job, job);
		jobDetail = new JobDetail(job, job, jobClass);

		// A cron parse failure is reported to the caller; nothing is scheduled.
		try {
			cexp = new CronExpression(cronExpression);
			cronTrigger.setCronExpression(cexp);
		} catch (Exception e) {
			throw new SchedulerException("Invalid cron expression: " + cronExpression, e);
		}
		
		// The job is registered before the scheduler starts, so its trigger is in place when
		// firing begins.
		scheduler.scheduleJob(jobDetail, cronTrigger);
        scheduler.start();
        log.info("Scheduler Job"+job);

	}

	public void close() {
		
		schedulerFactory = null;
		try {
			if (scheduler != null) {
				// shutdown(false) returns without waiting for running jobs to finish.
				scheduler.shutdown(false);
				scheduler = null;
			}
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
		jobDetail = null;
		cronTrigger = null;
		cexp = null;
	}

	public void close(String job) {
		try {
			// Removes the job by the same name-and-group pair that task used; the scheduler keeps
			// running.
			scheduler.deleteJob(job, job);
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
	}

}
