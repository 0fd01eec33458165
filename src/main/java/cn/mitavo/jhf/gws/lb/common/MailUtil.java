/*
 * Builds the placeholder map for each kind of system alert mail and passes it, with the caller's
 * mail ID, to SysMailService through the private sendMail. Each public method stamps the current
 * time, formatted by DateHelper.formatYmdHms, and fills the keys that the template for that ID
 * must reference. The time key differs by method: ReceivedTime, MessageTime or TradeTime.
 */
package cn.mitavo.jhf.gws.lb.common;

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
import quickfix.fix44.ExecutionReport;
import quickfix.fix44.Quote;

/**
 * 邮件工具类
 * 
 */
public class MailUtil {

	private static Log log = LogUtil.getLog(MailUtil.class);

	/**
	 * 系统发送mail。
	 * 
	 * @param mailID
	 * @param paramters
	 */
	private static void sendMail(String mailID, Map<String, String> paramters) {

		SysMailService.sendMail(mailID, paramters);
	}

	/**
	 * cp反馈系统错误邮件
	 * 
	 * @param mailID
	 * @param quote
	 * @throws FieldNotFound
	 */
	public static void sendQuoteSysMail(String mailID, Quote quote) throws FieldNotFound {
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());

		// 产生邮件发送文本框参数
		Map<String, String> paramters = new HashMap<String, String>();
		// getSymbol and getQuoteID throw FieldNotFound when the quote lacks the field. The
		// exception propagates to the caller and no mail is sent.
		paramters.put("CurrencyPair", quote.getSymbol().getValue());
		paramters.put("PriceID", quote.getQuoteID().getValue());
		paramters.put("ReceivedTime", messageTime);

		sendMail(mailID, paramters);
	}

	/**
	 * Send Mail for Connection status changed
	 * 
	 * @param mailID
	 * @param reason
	 */
	public static void sendStatusSysMail(String mailID, String reason) {
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());

		// 产生邮件发送文本框参数
		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("Reason", reason);
		paramters.put("MessageTime", messageTime);

		sendMail(mailID, paramters);
	}

	/**
	 * Send Mail for received a invalid currency pair
	 * 
	 * @param mailID
	 * @param ccy
	 * @param reason
	 */
	public static void sendSymbolSysMail(String mailID, String ccy, String reason) {
		// 产生邮件发送文本框参数
		Map<String, String> paramters = new HashMap<String, String>();

		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());

		paramters.put("CurrencyPair", ccy);
		paramters.put("ErrorReason", reason);
		paramters.put("TradeTime", messageTime);
		sendMail(mailID, paramters);
	}

	/**
	 * Copies the error text, quote id, pair and amount from the RFQ response into the map. A null
	 * amount makes toString throw before any mail goes out.
	 */
	public static void sendRFQResponseSysMail(String mailID, GwQuoteResponseInfo info) {

		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());

		// 产生邮件发送文本框参数
		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("Reason", info.getErrorMsg());
		paramters.put("TimeQuoteId", info.getTimeQuoteId());
		paramters.put("CurrencyPair", info.getCurrencyPair());
		paramters.put("TradeAmount", info.getAmount().toString());
		paramters.put("TradeTime", messageTime);

		sendMail(mailID, paramters);
	}

	/**
	 * cp反馈系统错误邮件
	 * 
	 * @param mailID
	 * @param info
	 */
	public static void sendTradeResponseSysMail(String mailID, Object info) {
		// Accepts either a GwCpTradeResponseInfo or an ExecutionReport. For any other type,
		// including null, neither branch matches and the mail is still sent with an empty
		// parameter map.
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());

		// 产生邮件发送文本框参数
		Map<String, String> paramters = new HashMap<String, String>();

		if (info instanceof GwCpTradeResponseInfo) {
			paramters.put("Reason", ((GwCpTradeResponseInfo) info).getErrorMsg());
			paramters.put("CoverId", ((GwCpTradeResponseInfo) info).getCpCoverId());
			paramters.put("CurrencyPair", ((GwCpTradeResponseInfo) info).getCurrencyPair());
			paramters.put("QuotesId", ((GwCpTradeResponseInfo) info).getPriceId());
			paramters.put("TradeTime", messageTime);
		}

		if (info instanceof ExecutionReport) {
			// An ExecutionReport carries no error text here, so the reason is the fixed message
			// for code 1008, and no CurrencyPair or QuotesId is set.
			paramters.put("Reason", GwCPErrorConstant.getErrorMsg("1008"));

			try {
				paramters.put("CoverId", ((ExecutionReport) info).getClOrdID().getValue());
			} catch (FieldNotFound e) {
				// A missing ClOrdID is only logged, and the mail still goes out without a CoverId.
				log.error(GwErrorCodeHelper.getMessage("GAL0011"), e);
			}

			paramters.put("TradeTime", messageTime);
		}

		sendMail(mailID, paramters);
	}

}
