/*
 * Collects the details of an error into a map of named string parameters and passes it, with a
 * mail ID, to sendMail. There is one public method per source: a received quote, a status reason,
 * a currency pair with a reason, an RFQ response or a trade response. Each stamps the current time
 * via DateHelper.formatYmdHms, under ReceivedTime, MessageTime or TradeTime depending on the
 * method.
 */
package cn.mitavo.jhf.gws.sa.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.fix43.ExecutionReport;
import quickfix.fix43.Quote;

public class MailUtil {
	private static Log log = LogUtil.getLog(MailUtil.class);

	/**
	 * 报告系统异常
	 * 
	 * @param paramters
	 */
	private static void sendMail(String mailID, Map<String, String> paramters) {
	}

	/**
	 * 报告トレード错误
	 * 
	 * @param quote
	 * @throws FieldNotFound
	 */
	public static void sendQuoteSysMail(String mailID, Quote quote)
			throws FieldNotFound {
		// getSymbol and getQuoteID throw FieldNotFound when the quote lacks them; the exception
		// propagates to the caller and sendMail is not reached.
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());

		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("CurrencyPair", quote.getSymbol().getValue());
		paramters.put("PriceID", quote.getQuoteID().getValue());
		paramters.put("ReceivedTime", messageTime);

		sendMail(mailID, paramters);
	}

	/**
	 * 报告系统状态错误
	 * 
	 * @param reason
	 */
	public static void sendStatusSysMail(String mailID, String reason) {
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());

		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("Reason", reason);
		paramters.put("MessageTime", messageTime);

		sendMail(mailID, paramters);
	}

	/**
	 * 报告トレード错误(币种例外处理用)
	 * 
	 * @param reason
	 * @param ccy
	 */
	public static void sendSymbolSysMail(String mailID, String ccy,
			String reason) {
		Map<String, String> paramters = new HashMap<String, String>();
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		paramters.put("CurrencyPair", ccy);
		paramters.put("ErrorReason", reason);
		paramters.put("TradeTime", messageTime);

		sendMail(mailID, paramters);
	}
	
	/**
	 * 报告コーテーションリクエスト错误
	 * @param info
	 */
	public static void sendRFQResponseSysMail(String mailID,
			GwQuoteResponseInfo info) {
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());

		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("Reason", info.getErrorMsg());
		paramters.put("TimeQuoteId", info.getTimeQuoteId());
		paramters.put("CurrencyPair", info.getCurrencyPair());
		// A null amount throws NullPointerException here, before any mail is sent.
		paramters.put("TradeAmount", info.getAmount().toString());
		paramters.put("TradeTime", messageTime);

		sendMail(mailID, paramters);
	}

	/**
	 * 报告トレード错误
	 * 
	 * @param mailID
	 * @param info
	 */
	public static void sendTradeResponseSysMail(String mailID, Object info) {
		// Fills the map only for a GwCpTradeResponseInfo or an ExecutionReport; any other object
		// still reaches sendMail with an empty map.
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());

		Map<String, String> paramters = new HashMap<String, String>();
		if (info instanceof GwCpTradeResponseInfo) {
			paramters.put("Reason", ((GwCpTradeResponseInfo) info)
					.getErrorMsg());

			paramters.put("CoverId", ((GwCpTradeResponseInfo) info)
					.getCpCoverId());
			paramters.put("CurrencyPair", ((GwCpTradeResponseInfo) info)
					.getCurrencyPair());
			paramters.put("QuotesId", ((GwCpTradeResponseInfo) info)
					.getPriceId());

			paramters.put("TradeTime", messageTime);
		}

		if (info instanceof ExecutionReport) {
			// An execution report carries no error text here, so the reason is looked up from
			// GwCPErrorConstant by code.
			paramters.put("Reason", GwCPErrorConstant.getErrorMsg("1008"));

			try {
				paramters.put("CoverId", ((ExecutionReport) info)
						.getClOrdID().getValue());
			} catch (FieldNotFound e) {
				log.error("Message from CP error", e);
			}
			paramters.put("TradeTime", messageTime);
		}

		sendMail(mailID, paramters);
	}
}
