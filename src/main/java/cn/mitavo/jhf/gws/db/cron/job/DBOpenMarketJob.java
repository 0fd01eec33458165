/*
 * A Quartz job, run on the "Subscribe" schedule, that restarts subscribing on business days. When
 * no subscription key is recorded in DBAPIControlData and the connection is on, it subscribes the
 * pair list from DBProperty through DBService's control object. Its three fields are filled from
 * singletons and a new CoreService when it is constructed.
 */
package cn.mitavo.jhf.gws.db.cron.job;

import cn.mitavo.jhf.core.service.CoreService;
import cn.mitavo.jhf.core.service.exception.CoreException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.db.DBAPIControlData;
import cn.mitavo.jhf.gws.db.DBProperty;
import cn.mitavo.jhf.gws.db.DBService;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DBOpenMarketJob implements Job {

	private DBAPIControlData apiControlData = null;

	private DBService service = null;
	
	private CoreService core = null;

	private static Log log = LogUtil.getLog(DBOpenMarketJob.class);

	public DBOpenMarketJob() {
		apiControlData = DBAPIControlData.getInstance();
		service = DBService.getInstance();
		core = new CoreService();
	}

	/**
	 * Does nothing on days that are not business days. A CoreException is logged and reported to
	 * Quartz as a job failure.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			if(core.isBussinessDate(DateHelper.formatDate(new Date()))){
			log.info("In DBOpenMarketJob - executing its JOB at "
					+ new Date() + " by " + context.getTrigger().getName());
			// 判断当前Subscribe个数Count = 0，则执行添加Subscribe
			List<String> list = new ArrayList<String>();
			// The keys are copied into a list only so they can be counted; an empty map gives size
			// 0.
			Enumeration<String> e = apiControlData.getSubscribeMap().keys();
			while (e.hasMoreElements()) {
				list.add(e.nextElement());
			}
			// Both conditions are needed. While the connection is off nothing is sent, and the
			// next trigger checks again.
			if (list.size() <= 0 && apiControlData.isConnectOn()) {
				service.getDBControl().subscribe(DBProperty.getCpPairList());
			}
			// This is logged on every business-day run, whether or not a subscribe was sent.
			log.info("DB Open Market");
			}
		} catch (CoreException e) {
			log.error("DBOpenMarketJob failed to check the business date", e);
			throw new JobExecutionException(e);
		}
		
	}
}
