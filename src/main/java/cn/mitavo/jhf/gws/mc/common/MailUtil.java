/*
 * Turns quote, status, symbol, RFQ-response and trade-response events into string parameter maps
 * and passes each map, with its mail ID, to the private sendMail method. Most methods stamp the
 * map with the current date and time formatted by DateHelper, taken when the method runs rather
 * than from the message. The key for that time varies by method: ReceivedTime, MessageTime or
 * TradeTime.
 */
package cn.mitavo.jhf.gws.mc.common;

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

public class MailUtil
{
    private static Log log = LogUtil.getLog(MailUtil.class);

    private static void sendMail(String mailID, Map<String, String> paramters)
    {
        return;
    }

    /**
     * getSymbol and getQuoteID throw FieldNotFound when the quote lacks the field; the exception
     * passes to the caller and sendMail is not reached.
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
    public static void sendStatusSysMail(String mailID,String reason)
    {
        String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
        Map<String, String> paramters = new HashMap<String, String>();
        paramters.put("Reason", reason);
        paramters.put("MessageTime", messageTime);
        sendMail(mailID, paramters);

    }

    public static void sendSymbolSysMail(String mailID, String ccy,String reason)
    {
        Map<String, String> paramters = new HashMap<String, String>();
        String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
        paramters.put("CurrencyPair", ccy);
        paramters.put("ErrorReason", reason);
        paramters.put("TradeTime", messageTime);
        sendMail(mailID, paramters);

    }
    public static void sendRFQResponseSysMail(String mailID, GwQuoteResponseInfo info)
    {
        String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
        Map<String, String> paramters = new HashMap<String, String>();
        // Values are stored as the info getters return them, and HashMap accepts null values, so a
        // missing error message becomes a null Reason entry.
        paramters.put("Reason", info.getErrorMsg());
        paramters.put("TimeQuoteId", info.getTimeQuoteId());
        paramters.put("CurrencyPair", info.getCurrencyPair());
        paramters.put("TradeAmount", info.getAmount().toString());
        paramters.put("TradeTime", messageTime);
        sendMail(mailID, paramters);

    }
    /**
     * info is typed Object so that both the response bean and a FIX 4.2 ExecutionReport can be
     * passed. The two instanceof checks decide which keys are filled, and any other type reaches
     * sendMail with an empty map and no time stamp.
     */
    public static void sendTradeResponseSysMail(String mailID, Object info)
    {
        String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
        Map<String, String> paramters = new HashMap<String, String>();
        if (info instanceof GwCpTradeResponseInfo)
        {
            paramters.put("Reason", ((GwCpTradeResponseInfo) info).getErrorMsg());
            paramters.put("CoverId", ((GwCpTradeResponseInfo) info).getCpCoverId());
            paramters.put("CurrencyPair", ((GwCpTradeResponseInfo) info).getCurrencyPair());
            paramters.put("QuotesId", ((GwCpTradeResponseInfo) info).getPriceId());
            paramters.put("TradeTime", messageTime);

        }
        if (info instanceof ExecutionReport)
        {
            // The reason text comes from the error table entry for code 1008, not from the report
            // itself.
            paramters.put("Reason", GwCPErrorConstant.getErrorMsg("1008"));
            try
            {
                paramters.put("CoverId", ((ExecutionReport) info).getClOrdID().getValue());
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
