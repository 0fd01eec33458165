/*
 * Turns quote, status, symbol, quote-response and trade-response events into system mails. Each
 * method fills a map from template parameter names to strings, stamps it with the current time
 * formatted by DateHelper.formatYmdHms, and passes it with the caller's mail ID to SysMailService
 * through the private sendMail. The time key differs between methods: ReceivedTime, MessageTime or
 * TradeTime.
 */
package cn.mitavo.jhf.gws.ne.common;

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
	private static void sendMail(String mailID, Map<String, String> paramters){
		SysMailService.sendMail(mailID, paramters);
	}
	
	/**
	 * Throws FieldNotFound if the quote lacks Symbol or QuoteID, and in that case no mail is sent.
	 */
	public static void sendQuoteSysMail(String mailID, Quote quote) throws FieldNotFound{
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());		
		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("CurrencyPair", quote.getSymbol().getValue());
		paramters.put("PriceID", quote.getQuoteID().getValue());
		paramters.put("ReceivedTime", messageTime);
		
		sendMail(mailID, paramters);
	}
	
	public static void sendStatusSysMail(String mailID,String reason){
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());		
		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("Reason", reason);
		paramters.put("MessageTime", messageTime);
		sendMail(mailID, paramters);	
	}
	
	public static void sendSymbolSysMail(String mailID,String ccy,String reason){
		Map<String, String> paramters = new HashMap<String, String>();
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		paramters.put("CurrencyPair", ccy);
		paramters.put("ErrorReason", reason);
		paramters.put("TradeTime", messageTime);
		sendMail(mailID, paramters);
	}
	/**
	 * 报价异常邮件
	 */
	public static void sendRFQResponseSysMail(String mailID,GwQuoteResponseInfo info) {
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());		
		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("Reason", info.getErrorMsg());
		paramters.put("TimeQuoteId", info.getTimeQuoteId());
		paramters.put("CurrencyPair", info.getCurrencyPair());
		// A null amount throws NullPointerException here, so no mail is sent for that response.
		paramters.put("TradeAmount", info.getAmount().toString());
		paramters.put("TradeTime", messageTime);
		sendMail(mailID, paramters);		
	}
	
	/**
	 * 交易异常邮件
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
			// An execution report supplies no error text of its own here, so the reason is taken
			// from the fixed error code "1008".
			paramters.put("Reason", GwCPErrorConstant.getErrorMsg("1008"));
			try {
				paramters.put("CoverId", ((ExecutionReport)info).getClOrdID().getValue());
			} catch (FieldNotFound e) {
				// A missing ClOrdID is only logged, and the mail goes out without CoverId.
				log.error("Message from CP error",e);
			}
			paramters.put("TradeTime", messageTime);
		}
		sendMail(mailID, paramters);
	}
}
