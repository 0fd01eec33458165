/*
 * Collects alert details into a string map for several kinds of system error: a bad quote, a
 * status error, a symbol error, an RFQ error and a trade response error. Each public method then
 * passes the map and the caller's mail ID to the private sendMail. Each method stamps the current
 * time through DateHelper, but under its own key (ReceivedTime, MessageTime or TradeTime), so any
 * template fed by these maps must use exactly these key names. The methods share no state other
 * than the logger.
 */
package cn.mitavo.jhf.gws.ct.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.fix44.ExecutionReport;
import quickfix.fix44.Quote;

public class MailUtil {
	private static Log log = LogUtil.getLog(MailUtil.class);

	// 邮件发送未启用，此处不做任何处理
	private static void sendMail(String mailID, Map<String, String> paramters) {
	}

	// 系统异常邮件 -- Quote数据错误
	public static void sendQuoteSysMail(String mailID, Quote quote)
			throws FieldNotFound {
		// The time recorded is when this method runs, not a time carried inside the quote.
		String messageTime = DateHelper.formatYmdHms(DateHelper
				.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();
		// getSymbol and getQuoteID throw FieldNotFound when the quote lacks the field; that goes
		// to the caller and sendMail is not reached.
		paramters.put("CurrencyPair", quote.getSymbol()
				.getValue());
		paramters.put("PriceID", quote.getQuoteID()
				.getValue());
		paramters.put("ReceivedTime", messageTime);
		MailUtil.sendMail(mailID, paramters);
	}

	// 系统异常邮件 -- 系统状态Error
	public static void sendStatusSysMail(String mailID, String reason) {
		String messageTime = DateHelper.formatYmdHms(DateHelper
				.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("Reason", reason);
		paramters.put("MessageTime", messageTime);
		MailUtil.sendMail(mailID, paramters);
	}
	
	// 系统异常邮件 -- symbol错误
	public static void sendSymbolSysMail(String mailID, String ccy, String reason) {
		Map<String, String> paramters = new HashMap<String, String>();
		String messageTime = DateHelper.formatYmdHms(DateHelper
				.getTodaysDate());
		paramters.put("CurrencyPair", ccy);
		paramters.put("ErrorReason", reason);
		paramters.put("TradeTime", messageTime);
		MailUtil.sendMail(mailID, paramters);
	}
	
	
	
	// 系统异常邮件 -- RFQ返回Error
	public static void sendRFQResponseSysMail(String mailID,
			GwQuoteResponseInfo info) {
		String messageTime = DateHelper.formatYmdHms(DateHelper
				.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("Reason", info.getErrorMsg());
		paramters.put("TimeQuoteId", info
				.getTimeQuoteId());
		paramters.put("CurrencyPair", info
				.getCurrencyPair());
		// getAmount must be non-null here, otherwise toString throws before sendMail is called.
		paramters.put("TradeAmount", info.getAmount()
				.toString());
		paramters.put("TradeTime", messageTime);
		MailUtil.sendMail(mailID, paramters);
	}

	// 系统异常邮件 -- Trade返回数据错误，或者系统处理时发生错误
	public static void sendTradeResponseSysMail(String mailID, Object info) {
		String messageTime = DateHelper.formatYmdHms(DateHelper
				.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();
		// The two instanceof checks are independent, so an info of neither type still reaches
		// sendMail, with an empty map.
		if (info instanceof GwCpTradeResponseInfo) {
			paramters.put("Reason",
					((GwCpTradeResponseInfo) info).getErrorMsg());
			paramters.put("CoverId",
					((GwCpTradeResponseInfo) info).getCpCoverId());
			paramters.put("CurrencyPair",
					((GwCpTradeResponseInfo) info).getCurrencyPair());
			paramters.put("QuotesId",
					((GwCpTradeResponseInfo) info).getPriceId());
			paramters.put("TradeTime", messageTime);
		}
		if (info instanceof ExecutionReport) {
			// The reason text is looked up by error code 1008 rather than read from the report
			// itself.
			paramters.put("Reason",
					GwCPErrorConstant
							.getErrorMsg("1008"));
			// A missing ClOrdID is only logged, so the map still carries Reason and TradeTime
			// without CoverId.
			try {
				paramters.put("CoverId",
						((ExecutionReport) info).getClOrdID().getValue());
			} catch (FieldNotFound e) {
				log.error("Message from CP error", e);
			}
			paramters.put("TradeTime", messageTime);
		}

		MailUtil.sendMail(mailID, paramters);
	}
}
