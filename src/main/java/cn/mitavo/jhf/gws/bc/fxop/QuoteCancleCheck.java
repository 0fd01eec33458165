/*
 * Handles one received quote cancel message as a check task. It maps the message's quote request
 * ID (tag 131) back to a subscribed currency pair, then compares the message's tag 52 time with
 * that of the newest cached rate message for that pair. When the cached rate is older than the
 * cancel, a "GW-BC1305" system mail names the pair. Lookup failures are logged and end the task
 * without a mail.
 */
package cn.mitavo.jhf.gws.bc.fxop;

import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bc.common.CacheContainer;
import cn.mitavo.jhf.gws.bc.common.ICheckTask;
import cn.mitavo.jhf.gws.bc.util.DateHelpers;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;

import com.melnebex.fix.exception.MessageException;
import com.melnebex.fix.message.Message;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

public class QuoteCancleCheck implements ICheckTask {
    private static Log log = LogUtil.getLog(QuoteCancleCheck.class);
    /**
     * The cancel message handed to the constructor; doTask reads its tags 52 and 131.
     */
    private Message mess_ = null;

    public QuoteCancleCheck(Message oriMess) {
        log.debug("starting QuoteCancleCheck object");
        mess_ = oriMess;
    }


    public void doTask() {
        try {
            Calendar standardTime = Calendar.getInstance();
            Calendar compareTime = Calendar.getInstance();

            // Tag 52 is the FIX SendingTime. Parsed through DateHelpers, it becomes the reference
            // time that the cached rate is compared against below.
            standardTime.setTime(DateHelpers.getUTCTime(mess_.getStringFieldValue(52)));
            String pairName = null;
            Enumeration<String> pairGroup = CacheContainer.getInstance().getSubcribeTable().keys();
            while (pairGroup.hasMoreElements()) {
                String pair = pairGroup.nextElement();
                String id = (String) CacheContainer.getInstance().getSubcribeTable().get(pair);
                // IDs match case-insensitively and the first match ends the search. If two pairs
                // held the same ID, the table's enumeration order would decide which pair is
                // checked.
                if (id.compareToIgnoreCase(mess_.getStringFieldValue("131")) == 0) {
                    pairName = pair;
                    log.debug(new StringBuilder("QuoteCancel :").append(pair).append("--").append(id).toString());
                    break;
                }
            }
            if (pairName == null) {
                log.warn(new StringBuilder("Quote Cancle Check Error .Pair Name is null.ID=").append(mess_.getStringFieldValue("131")).toString());
                return;
            }

            CountLimitCache quotesList = (CountLimitCache) CacheContainer.getInstance().getRateMap().get(pairName);

            if (quotesList == null) {
                log.info(new StringBuilder("Error.when get ").append(pairName).append(" from ratecache occur empty object error").toString());
                return;
            }

            // The element returned by getNew must be a Message, otherwise the cast throws a
            // ClassCastException, which the catch below does not handle.
            Object ob = quotesList.getNew();
            Message mess = (Message) ob;
            compareTime.setTime(DateHelpers.getUTCTime(mess.getStringFieldValue(52)));
            // compareTo is positive only when the cancel time is strictly later. For example, a
            // cancel at 10:00:05 against a cached rate at 10:00:01 sends the mail, while equal
            // times do not.
            if (standardTime.compareTo(compareTime) > 0) {
                // latest cached rate is older than the cancel message
                sendSysMail("GW-BC1305", pairName);
                log.info(new StringBuilder(pairName).append("=The CurrencyPair expired").toString());
            }
        } catch (MessageException e) {
            // A MessageException from reading tag 52 or 131 on either message is only logged, and
            // no mail is sent.
            log.info(e);
        }
    }

    /**
     * Send system mail
     *
     * @param errorObject Object
     * @param mailID String
     */
    private void sendSysMail(String mailID, Object errorObject) {
        // Fills the template parameters for mailID with the current time formatted by
        // formatYmdHms. This class calls it only with "GW-BC1305", where errorObject is the pair
        // name String. For "GW-BC1304" errorObject must be a GwQuoteResponseInfo, and any other ID
        // is sent with an empty map.
        String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
        Map<String, String> paramters = new HashMap<String, String>();
        if (mailID.equals("GW-BC1304")) {
            GwQuoteResponseInfo info = (GwQuoteResponseInfo) errorObject;
            paramters.put("Reason", info.getErrorMsg());
            paramters.put("TimeQuoteId", info.getTimeQuoteId());
            paramters.put("CurrencyPair", info.getCurrencyPair());
            paramters.put("TradeAmount", info.getAmount().toString());
            paramters.put("TradeTime", messageTime);
        }
        if (mailID.equals("GW-BC1305")) {
            paramters.put("CurrencyPair", (String) errorObject);
            paramters.put("ErrorReason", "CurrencyPair Error");
            paramters.put("TradeTime", messageTime);
        }
        SysMailService.sendMail(mailID, paramters);
    }

}
