/*
 * Logs acknowledgements of trade capture report requests by status: Accepted and Completed at
 * info, Rejected at warn with its text. Each entry shows the request ID, subscription type, result
 * and status, and other statuses are ignored.
 */
package cn.mitavo.jhf.gws.bcfetch.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;

import com.melnebex.fix.exception.MessageException;
import com.melnebex.fix.message.Message;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.logging.Log;

public class BCTradeCaptureReportRequestAckCallback extends SynchCallback {

	private static Log log = LogUtil.getLog(BCTradeCaptureReportRequestAckCallback.class);

	/**
	 * Status values are compared with tag 750, ignoring case.
	 */
	private static final String TradeRequestStatus_Accepted = "Accepted";
	private static final String TradeRequestStatus_Completed = "Completed";
	private static final String TradeRequestStatus_Rejected = "Rejected";

	@Override
	public void dealItem(Object workItem) {
		try {
			// One builder per call collects the detail line for whichever branch runs.
			StringBuilder sb = new StringBuilder();
			Message mess = (Message) workItem;
			// All common fields are read before branching; a read error logs a stack trace and
			// drops the message.
			String tradeRequestStatus = mess.getStringFieldValue("750");
			String tradeRequestID = mess.getStringFieldValue("568");
			String subscriptionRequestType = mess.getStringFieldValue("263");
			String tradeRequestResult = mess.getStringFieldValue("749");

			// A status other than these three matches no branch, and nothing is logged.
			if (TradeRequestStatus_Accepted.equalsIgnoreCase(tradeRequestStatus)) {

				sb.append("Received a Report Request Ack Accepted message. Detail: [").append(" TradeRequestID=")
						.append(tradeRequestID).append("  SubscriptionRequestType=").append(subscriptionRequestType)
						.append("  TradeRequestResult=").append(tradeRequestResult).append("  TradeRequestStatus=")
						.append(tradeRequestStatus).append(" ]");
				log.info(sb.toString());

			} else if (TradeRequestStatus_Rejected.equalsIgnoreCase(tradeRequestStatus)) {
				// Only the Rejected branch reads the text field, tag 58.
				String text = mess.getStringFieldValue("58");
				sb.append("Received a Report Request Ack Rejected message. Detail: [").append(" TradeRequestID=")
				.append(tradeRequestID).append("  SubscriptionRequestType=").append(subscriptionRequestType)
				.append("  TradeRequestResult=").append(tradeRequestResult).append("  TradeRequestStatus=")
				.append(tradeRequestStatus).append("  Text=").append(text).append(" ]");
				log.warn(sb.toString());
			} else if (TradeRequestStatus_Completed.equalsIgnoreCase(tradeRequestStatus)) {
				String totNumTradeReports = mess.getStringFieldValue("58");
				sb.append("Received a Report Request Ack Completed message. Detail: [").append(" TradeRequestID=")
				.append(tradeRequestID).append("  SubscriptionRequestType=").append(subscriptionRequestType)
				.append("  TradeRequestResult=").append(tradeRequestResult).append("  TradeRequestStatus=")
				.append(tradeRequestStatus).append("  TotNumTradeReports").append(totNumTradeReports).append(" ]");
				log.info(sb.toString());
			}

		} catch (MessageException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			log.error(sw.toString());
		}
	}

	@Override
	public void stop() {
	}
}
