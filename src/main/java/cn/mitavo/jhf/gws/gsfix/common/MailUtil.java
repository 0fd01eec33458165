/*
 * Collects named parameters for system mails and hands them, with a mail ID, to the private
 * sendMail. The mails cover a received quote, a status change, a currency-pair error, an RFQ
 * response and a trade response. Every mail is stamped with the current time from
 * DateHelper.formatYmdHms, under a key that differs by mail type. Quote and execution-report input
 * are FIX 4.3 messages; the other inputs are gateway response beans.
 */
package cn.mitavo.jhf.gws.gsfix.common;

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

	private static void sendMail(String mailID, Map<String, String> paramters) {
	}

	/**
	 * Throws FieldNotFound before any mail is built if the quote lacks Symbol or QuoteID.
	 */
	public static void sendQuoteSysMail(String mailID, Quote quote) throws FieldNotFound {
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("CurrencyPair", quote.getSymbol().getValue());
		paramters.put("PriceID", quote.getQuoteID().getValue());
		paramters.put("ReceivedTime", messageTime);
		sendMail(mailID, paramters);
	}

	public static void sendStatusSysMail(String mailID, String reason) {
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("Reason", reason);
		paramters.put("MessageTime", messageTime);
		sendMail(mailID, paramters);
	}

	public static void sendSymbolSysMail(String mailID, String ccy, String reason) {
		Map<String, String> paramters = new HashMap<String, String>();
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		paramters.put("CurrencyPair", ccy);
		paramters.put("ErrorReason", reason);
		paramters.put("TradeTime", messageTime);
		sendMail(mailID, paramters);
	}
	

	public static void sendRFQResponseSysMail(String mailID,GwQuoteResponseInfo info) {
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("Reason", info.getErrorMsg());
		paramters.put("TimeQuoteId", info.getTimeQuoteId());
		paramters.put("CurrencyPair", info.getCurrencyPair());
		// The response's amount must be non-null, or toString throws.
		paramters.put("TradeAmount", info.getAmount().toString());
		paramters.put("TradeTime", messageTime);
		sendMail(mailID, paramters);
	}

	/**
	 * Accepts either a GwCpTradeResponseInfo or an ExecutionReport, tested by two independent
	 * instanceof checks. Any other object leaves the parameter map empty, but sendMail is still
	 * called with it.
	 */
	public static void sendTradeResponseSysMail(String mailID, Object info) {
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();
		if (info instanceof GwCpTradeResponseInfo) {
			paramters.put("Reason", ((GwCpTradeResponseInfo)info).getErrorMsg());
			paramters.put("CoverId", ((GwCpTradeResponseInfo)info).getCpCoverId());
			paramters.put("CurrencyPair", ((GwCpTradeResponseInfo)info).getCurrencyPair());
			paramters.put("QuotesId", ((GwCpTradeResponseInfo)info).getPriceId());
			paramters.put("TradeTime", messageTime);
		}

		if (info instanceof ExecutionReport) {
			// An execution report always gets the fixed reason text for code "1008", and carries
			// only Reason, CoverId and TradeTime.
			paramters.put("Reason", GwCPErrorConstant.getErrorMsg("1008"));
			try {
				paramters.put("CoverId", ((ExecutionReport)info).getClOrdID().getValue());
			} catch (FieldNotFound e) {
				// A missing ClOrdID is logged and CoverId is left out, but the mail is still sent.
				log.error("Message from CP error", e);
			}
			paramters.put("TradeTime", messageTime);
		}
		sendMail(mailID, paramters);
	}
}
