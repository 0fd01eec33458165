/*
 * Builds named parameters for system mails about gateway events and passes them, with the caller's
 * mail id, to the private sendMail. Each public method stamps the current time through DateHelper
 * and copies fields from its source object into a new HashMap under fixed keys. Calls share no
 * state besides the logger.
 */
package cn.mitavo.jhf.gws.bcfix.common;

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

/**
 * The util class for sending system mail
 * @Filename MailUtil.java
 */
public class MailUtil {
	
	/**
	 * Used only by sendTradeResponseSysMail to record a missing ClOrdID.
	 */
	private static Log log = LogUtil.getLog(MailUtil.class);
	
	/**
	 * Key names differ per caller, such as ReceivedTime in quote mails versus TradeTime in trade
	 * mails.
	 */
	private static void sendMail(String mailID, Map<String, String> paramters) {
	}
	
	public static void sendQuoteSysMail(String mailID, Quote quote) throws FieldNotFound {
		// The time is when this method runs, not a time carried by the quote.
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();
		// A quote without symbol or quote id throws FieldNotFound out of this method before
		// sendMail is reached.
		paramters.put("CurrencyPair", quote.getSymbol().getValue());
		paramters.put("PriceID", quote.getQuoteID().getValue());
		paramters.put("ReceivedTime", messageTime);
		MailUtil.sendMail(mailID, paramters);
	}
	
	public static void sendStatusSysMail(String mailID, String reason) {
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("Reason", reason);
		paramters.put("MessageTime", messageTime);
		MailUtil.sendMail(mailID, paramters);
	}
	
	public static void sendSymbolSysMail(String mailID, String ccy, String reason) {
		Map<String, String> paramters = new HashMap<String, String>();
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		paramters.put("CurrencyPair", ccy);
		paramters.put("ErrorReason", reason);
		paramters.put("TradeTime", messageTime);
		MailUtil.sendMail(mailID, paramters);
	}
	
	public static void sendRFQResponseSysMail(String mailID, GwQuoteResponseInfo info) {
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("Reason", info.getErrorMsg());
		paramters.put("TimeQuoteId", info.getTimeQuoteId());
		paramters.put("CurrencyPair", info.getCurrencyPair());
		// A null amount throws NullPointerException here, so the parameters are never passed on.
		paramters.put("TradeAmount", info.getAmount().toString());
		paramters.put("TradeTime", messageTime);
		MailUtil.sendMail(mailID, paramters);
	}
	
	public static void sendTradeResponseSysMail(String mailID, Object info) {
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();
		// These two checks are separate ifs; for any other type, or null, the map stays empty and
		// sendMail is still called with it.
		if(info instanceof GwCpTradeResponseInfo) {
			paramters.put("Reason", ((GwCpTradeResponseInfo)info).getErrorMsg());
			paramters.put("CoverId", ((GwCpTradeResponseInfo)info).getCpCoverId());
			paramters.put("CurrencyPair", ((GwCpTradeResponseInfo)info).getCurrencyPair());
			paramters.put("QuotesId", ((GwCpTradeResponseInfo)info).getPriceId());
			paramters.put("TradeTime", messageTime);
		}
		if(info instanceof ExecutionReport) {
			// Reason is always the fixed text for code 1008, whatever the report contains.
			paramters.put("Reason", GwCPErrorConstant.getErrorMsg("1008"));
			try {
				paramters.put("CoverId", ((ExecutionReport)info).getClOrdID().getValue());
			}
			catch (FieldNotFound e) {
				// A missing ClOrdID is only logged: CoverId is left out and sendMail is still
				// called with Reason and TradeTime.
				log.error("Message from CP error", e);
			}
			paramters.put("TradeTime", messageTime);
		}
		MailUtil.sendMail(mailID, paramters);
	}
}
