/*
 * Collects event details into a map of named string values and passes it, together with a mail ID,
 * to sendMail. Each public method handles one kind of event: a FIX 4.2 quote, a status change, a
 * currency-pair error, an RFQ response, or a trade response. Every map carries the current date
 * and time, formatted with DateHelper.formatYmdHms, under a per-method key such as ReceivedTime,
 * MessageTime or TradeTime. The key names differ between methods, so a caller cannot assume one
 * method's keys match another's.
 */
package cn.mitavo.jhf.gws.cs.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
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
	/**
	 * Used only when an ExecutionReport lacks its ClOrdID.
	 */
	private static Log log = LogUtil.getLog(MailUtil.class);

	private static void sendMail(String mailID, Map<String, String> paramters) {
	}

	/**
	 * The Quote getters throw FieldNotFound when Symbol or QuoteID is absent. The exception
	 * reaches the caller before sendMail is called.
	 */
	public static void sendQuoteSysMail(String mailID, Quote quote) throws FieldNotFound {
		// The timestamp is the time of this call, not a time carried in the quote.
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

	/**
	 * info and its amount must both be non-null, because toString is called on the amount.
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
	 * info is typed as Object and is checked against the two supported types. For null or any
	 * other type, both checks fail and an empty map is still passed to sendMail.
	 */
	public static void sendTradeResponseSysMail(String mailID, Object info) {
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();

		if (info instanceof GwCpTradeResponseInfo) {
			paramters.put("Reason", ((GwCpTradeResponseInfo) info).getErrorMsg());
			paramters.put("CoverId", ((GwCpTradeResponseInfo) info).getCpCoverId());
			paramters.put("CurrencyPair", ((GwCpTradeResponseInfo) info).getCurrencyPair());
			paramters.put("QuotesId", ((GwCpTradeResponseInfo) info).getPriceId());
			paramters.put("TradeTime", messageTime);
		}
		if (info instanceof ExecutionReport) {
			// The reason comes from the error-constant table for code 1008, not from the report
			// itself.
			paramters.put("Reason", GwCPErrorConstant.getErrorMsg("1008"));
			// A missing ClOrdID is caught here, so TradeTime is still set and sendMail still runs.
			// The map then has no CoverId entry.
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
