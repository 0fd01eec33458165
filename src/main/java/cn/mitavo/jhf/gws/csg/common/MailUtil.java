/*
 * Sends system alert mails. Each public method copies fields from a quote, a response or a reason
 * into a parameter map and stamps it with the current time from DateHelper. It then passes the map
 * and the caller's mail ID to SysMailService through the private sendMail. The methods share no
 * state; only the key names and where their values come from differ, and the timestamp key is
 * ReceivedTime, MessageTime or TradeTime depending on the method.
 */
package cn.mitavo.jhf.gws.csg.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.fix42.ExecutionReport;
import quickfix.fix42.Quote;

public class MailUtil {
	private static Log log = LogUtil.getLog(MailUtil.class);
	// 发送邮件
	private static void sendMail(String mailID, Map<String, String> paramters) {
		SysMailService.sendMail(mailID, paramters);
	}

	/**
	 * RFQ的系统邮件
	 * 
	 * @param quote
	 */
	public static void sendQuoteSysMail(String mailID, Quote quote) throws FieldNotFound {
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());

		// getSymbol and getQuoteID throw FieldNotFound when the Quote lacks those fields. The
		// exception leaves the method before sendMail, so no mail is sent for such a quote.
		Map<String, String> paramters = new HashMap<String, String>();
		// 参数1
		paramters.put("CurrencyPair", quote.getSymbol().getValue());
		// 参数2
		paramters.put("PriceID", quote.getQuoteID().getValue());
		// 参数3
		paramters.put("ReceivedTime", messageTime);

		sendMail(mailID, paramters);
	}

	/**
	 * 状态相关的系统邮件
	 * 
	 * @param reason
	 */
	public static void sendStatusSysMail(String mailID, String reason) {
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());

		Map<String, String> paramters = new HashMap<String, String>();
		// 参数1
		paramters.put("Reason", reason);
		// 参数2
		paramters.put("MessageTime", messageTime);
		sendMail(mailID, paramters);
	}

	/**
	 * symbol相关的系统邮件
	 * 
	 * @param ccy
	 * @param reason
	 */
	public static void sendSymbolSysMail(String mailID, String ccy, String reason) {

		Map<String, String> paramters = new HashMap<String, String>();
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		// 参数1
		paramters.put("CurrencyPair", ccy);
		// 参数2
		paramters.put("ErrorReason", reason);
		// 参数3
		paramters.put("TradeTime", messageTime);
		sendMail(mailID, paramters);
	}

	/**
	 * RFQ交易应答的系统邮件
	 * 
	 * @param info
	 *            GwQuoteResponseInfo
	 */
	public static void sendRFQResponseSysMail(String mailID, GwQuoteResponseInfo info) {
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());

		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("Reason", info.getErrorMsg());
		paramters.put("TimeQuoteId", info.getTimeQuoteId());
		paramters.put("CurrencyPair", info.getCurrencyPair());
		paramters.put("TradeAmount", info.getAmount().toString());
		paramters.put("TradeTime", messageTime);

		sendMail(mailID, paramters);
	}

	/**
	 * 异常消息的系统邮件
	 * 
	 * @param info
	 *            GwCpTradeResponseInfo or ExecutionReport
	 */
	public static void sendTradeResponseSysMail(String mailID, Object info) {
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();

		// The two type checks are independent. An object of neither type still produces a mail,
		// with an empty parameter map.
		if (info instanceof GwCpTradeResponseInfo) {
			paramters.put("Reason", ((GwCpTradeResponseInfo) info).getErrorMsg());
			paramters.put("CoverId", ((GwCpTradeResponseInfo) info).getCpCoverId());
			paramters.put("CurrencyPair", ((GwCpTradeResponseInfo) info).getCurrencyPair());
			paramters.put("QuotesId", ((GwCpTradeResponseInfo) info).getPriceId());
			paramters.put("TradeTime", messageTime);
		}
		if (info instanceof ExecutionReport) {
			// For an execution report, the reason is looked up in GwCPErrorConstant under code
			// "1008" rather than read from the report itself.
			paramters.put("Reason", GwCPErrorConstant.getErrorMsg("1008"));
			// A report without ClOrdID is logged and the mail still goes out, just without a
			// CoverId entry.
			try {
				paramters.put("CoverId", ((ExecutionReport) info).getClOrdID().getValue());
			} catch (FieldNotFound e) {
				log.error("Message from CP error", e);
			}
			paramters.put("TradeTime", messageTime);
		}
		sendMail(mailID, paramters);

	}
}
