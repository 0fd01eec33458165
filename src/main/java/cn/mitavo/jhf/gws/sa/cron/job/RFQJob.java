package cn.mitavo.jhf.gws.sa.cron.job;

import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.sa.SAService;
import cn.mitavo.jhf.gws.sa.common.FixUtil;
import cn.mitavo.jhf.gws.sa.common.SAProperty;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import quickfix.Message;

/**
 * Create, logging and sent RFQ.
 */
public class RFQJob implements Job {
	private static final Log log = LogUtil.getLog(RFQJob.class);

	private GWDataLogger requestLog = GWDataLogger.getInstance("CpTQRequest");

	/**
	 * SimpleDateFormat is not thread-safe, so each job instance keeps its own.
	 */
	private DateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		log.info(context.getTrigger().getName() + " triggered. time is:"
				+ new Date());
		// While the connection is off, no request is built, logged or sent.
		if (!SAService.getInstance().getSAControl().isConnectOn()) {
			return;
		}

		Iterator<String> iter = SAProperty.getUpperAmounts().keySet().iterator();
		long lastTime = 0;
		while (iter.hasNext()) {
			String ccy = iter.next();
			// 去报价之前加一百万
			double amount = (Double) SAProperty.getUpperAmounts().get(ccy) + 1000000;
			// The request id is "RFQ" followed by today's date and time to the millisecond,
			// moved on by one millisecond when needed so that each request in this run differs.
			long time = DateHelper.getTodaysDate().getTime();
			if (time <= lastTime) {
				time = lastTime + 1;
			}
			lastTime = time;
			Message rfqMessage = FixUtil.genQuoteRequest(ccy, "RFQ"
					+ format.format(new Date(time)),
					1, amount, '0');

			// The request is logged before it is sent, so it is recorded even if the send fails.
			requestLog.write(rfqMessage.toString());
			FixUtil.sendTradeMessage(rfqMessage);
			log.info(rfqMessage.toString());
		}
	}

}
