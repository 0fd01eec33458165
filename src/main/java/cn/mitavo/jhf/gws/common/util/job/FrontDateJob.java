/*
 * Quartz job that, each time its trigger fires, fetches the current front date from the core
 * service and stores it in the SchduleFrontDate singleton, logging the trigger name and the value
 * read.
 */
package cn.mitavo.jhf.gws.common.util.job;

import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.service.exception.CoreException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.util.SchduleFrontDate;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Refreshes the current front date held by SchduleFrontDate
 */
public class FrontDateJob implements Job {
	private static final Log log = LogUtil.getLog(FrontDateJob.class);

	public FrontDateJob() {
	}

	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			log.info(context.getTrigger().getName() + " triggered. time is:" + new Date());

			String currentdate = ServiceFactory.getCoreService().getFrontDate();
			SchduleFrontDate schdule = SchduleFrontDate.getInstance();
			schdule.setCurrentDate(currentdate);
			log.info("Get FrontDate------------" + currentdate);
		} catch (CoreException e) {
			// A CoreException is logged and not rethrown, so the stored front date keeps its
			// previous value and Quartz sees a normal completion.
			log.error("Obtain FrontDate failed" + e);
		}
	}

}
