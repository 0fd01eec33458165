/*
 * Fills name-to-value parameter maps for system notification mails and hands them, with a mail
 * template id, to SysMailService. Each public method stamps the current time, formatted as
 * year-month-day hour-minute-second. The key for that time differs by mail kind: ReceivedTime,
 * MessageTime or TradeTime.
 */
package cn.mitavo.jhf.gws.ocbc.common;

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

public class MailUtil
{
    private static Log log = LogUtil.getLog(MailUtil.class);

    private static void sendMail(String mailID, Map<String, String> paramters)
    {
        SysMailService.sendMail(mailID, paramters);
    }

    /**
     * The symbol and quote id are read from the Quote first, so a missing field throws
     * FieldNotFound to the caller before any mail is sent.
     */
    public static void sendQuoteSysMail(String mailID, Quote quote) throws FieldNotFound
    {
        String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
        Map<String, String> paramters = new HashMap<String, String>();

        paramters.put("CurrencyPair", quote.getSymbol().getValue());
        paramters.put("PriceID", quote.getQuoteID().getValue());
        paramters.put("ReceivedTime", messageTime);
        sendMail(mailID, paramters);
    }

    public static void sendStatusSysMail(String mailID, String reason)
    {
        String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
        Map<String, String> paramters = new HashMap<String, String>();

        paramters.put("Reason", reason);
        paramters.put("MessageTime", messageTime);
        sendMail(mailID, paramters);
    }

    public static void sendSymbolSysMail(String mailID, String ccy, String reason)
    {
        Map<String, String> paramters = new HashMap<String, String>();
        String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());

        paramters.put("CurrencyPair", ccy);
        paramters.put("ErrorReason", reason);
        paramters.put("TradeTime", messageTime);
        sendMail(mailID, paramters);
    }

    /**
     * Reason comes from the response's error message, and TradeAmount from the amount's toString.
     */
    public static void sendRFQResponseSysMail(String mailID, GwQuoteResponseInfo info)
    {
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
     * Accepts either a GwCpTradeResponseInfo or an ExecutionReport. Any other object, including
     * null, still produces a mail, with an empty parameter map.
     */
    public static void sendTradeResponseSysMail(String mailID, Object info)
    {
        String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
        Map<String, String> paramters = new HashMap<String, String>();

        if (info instanceof GwCpTradeResponseInfo)
        {
            paramters.put("Reason", ((GwCpTradeResponseInfo)info).getErrorMsg());
            paramters.put("CoverId", ((GwCpTradeResponseInfo)info).getCpCoverId());
            paramters.put("CurrencyPair", ((GwCpTradeResponseInfo)info).getCurrencyPair());
            paramters.put("QuotesId", ((GwCpTradeResponseInfo)info).getPriceId());
            paramters.put("TradeTime", messageTime);
        }

        if (info instanceof ExecutionReport)
        {
            // The reason text is looked up from the fixed error code rather than taken from the
            // report.
            paramters.put("Reason", GwCPErrorConstant.getErrorMsg("1008"));

            // A report without a ClOrdID is logged, and the mail is still sent, without CoverId.
            try
            {
                paramters.put("CoverId", ((ExecutionReport)info).getClOrdID().getValue());
            }
            catch (FieldNotFound e)
            {
                log.error("Message from CP error", e);
            }

            paramters.put("TradeTime", messageTime);
        }

        sendMail(mailID, paramters);
    }
}
