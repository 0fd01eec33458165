/*
 * Builds string-keyed parameter maps from quote, status, symbol, RFQ and trade-response data and
 * passes each map, with a caller-supplied mail ID, to SysMailService. Each public method adds the
 * current time formatted by DateHelper.formatYmdHms under a key that varies by method
 * (ReceivedTime, MessageTime or TradeTime), then delegates to the private sendMail.
 */
package cn.mitavo.jhf.gws.gkgoh.common;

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

	/**
	 * All public methods send through this one call to SysMailService.sendMail.
	 */
	private static void sendMail(String mailID, Map<String, String> paramters) {
		SysMailService.sendMail(mailID, paramters);
	}


	/**
	 * Reads Symbol and QuoteID from the FIX 4.2 quote; if either field is absent, FieldNotFound
	 * propagates before any mail is sent.
	 */
	public static void sendQuoteSysMail(String mailID, Quote quote) throws FieldNotFound {
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();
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

	public static void sendSymbolSysMail(String mailID,String ccy,String reason) {
		Map<String, String> paramters = new HashMap<String, String>();
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		paramters.put("CurrencyPair", ccy);
		paramters.put("ErrorReason", reason);
		paramters.put("TradeTime", messageTime);
		MailUtil.sendMail(mailID, paramters);
	}
	
	public static void sendRFQResponseSysMail(String mailID,GwQuoteResponseInfo info) {
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("Reason", info.getErrorMsg());
		paramters.put("TimeQuoteId", info.getTimeQuoteId());
		paramters.put("CurrencyPair", info.getCurrencyPair());
		// The amount must be non-null, since toString is called on it directly.
		paramters.put("TradeAmount", info.getAmount().toString());
		paramters.put("TradeTime", messageTime);
		MailUtil.sendMail(mailID, paramters);
	}
	
	/**
	 * Accepts either a GwCpTradeResponseInfo or a FIX 4.2 ExecutionReport; for any other type, or
	 * null, both instanceof checks fail and the mail is sent with an empty parameter map.
	 */
	public static void sendTradeResponseSysMail(String mailID,Object info) {
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();
		if(info instanceof GwCpTradeResponseInfo){
			paramters.put("Reason", ((GwCpTradeResponseInfo)info).getErrorMsg());
			paramters.put("CoverId", ((GwCpTradeResponseInfo)info).getCpCoverId());
			paramters.put("CurrencyPair", ((GwCpTradeResponseInfo)info).getCurrencyPair());
			paramters.put("QuotesId", ((GwCpTradeResponseInfo)info).getPriceId());
			paramters.put("TradeTime", messageTime);
		}
		if(info instanceof ExecutionReport){
			// For execution reports the reason is the fixed text looked up by code "1008", and
			// only CoverId (from ClOrdID) and TradeTime are added besides it.
			paramters.put("Reason", GwCPErrorConstant.getErrorMsg("1008"));
			try {
				paramters.put("CoverId", ((ExecutionReport)info).getClOrdID().getValue());
			} catch (FieldNotFound e) {
				// A missing ClOrdID is logged and CoverId is left out, but the mail is still sent.
				log.error("Message from CP error", e);
			}
			paramters.put("TradeTime", messageTime);
		}
		MailUtil.sendMail(mailID, paramters);
	}
}
