/*
 * Periodic staleness check for cached rates that runs only while the subscribe flag is set. It
 * takes the current time from DateHelpers for Europe/London and subtracts RATECHECK_DELAY_TIME. It
 * then flags each configured pair whose newest cached rate message carries an older tag 52 time.
 * All flagged pairs go into one "GW-BC1306" mail, and the list is cleared at the end of each run.
 */
package cn.mitavo.jhf.gws.bc.fxop;

import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bc.BCService;
import cn.mitavo.jhf.gws.bc.common.BCProperty;
import cn.mitavo.jhf.gws.bc.common.CacheContainer;
import cn.mitavo.jhf.gws.bc.common.ICheckTask;
import cn.mitavo.jhf.gws.bc.util.DateHelpers;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;

import com.melnebex.fix.exception.MessageException;
import com.melnebex.fix.message.Message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class RateTaskCheck implements ICheckTask {
    private static Log log = LogUtil.getLog(RateTaskCheck.class);

    /**
     * Collects one line per stale pair during a run. It is an instance field because sendSysMail
     * reads it. If a MessageException interrupts a run, the clear is skipped and the entries carry
     * over into the next run.
     */
    List<String> lstCurrencyPairContexts = new ArrayList<String>();

    public RateTaskCheck() {

    }

    public void doTask() {

        try {

            // While the flag is false nothing is checked, for example after spotUnsubscribAll has
            // cleared it.
            if (BCService.getInstance().isSubscribeFlag() == false) {
                return;
            }
            Calendar standardTime = Calendar.getInstance();
            Calendar compareTime = Calendar.getInstance();

            Date date = DateHelpers.getTimeZone("Europe/London");
            // The delay is subtracted in milliseconds. For example, with a delay of 30000 and a
            // current time of 12:00:30, the threshold is 12:00:00: a rate stamped 11:59:59 counts
            // as expired, while one stamped 12:00:00 does not.
            date.setTime(date.getTime() - BCProperty.RATECHECK_DELAY_TIME);
            standardTime.setTime(date);

            Iterator<String> iteratorPair = BCProperty.getFxPairList().iterator();
            while (iteratorPair.hasNext()) {
                String pair = iteratorPair.next();
                CountLimitCache quotesList = (CountLimitCache) CacheContainer.getInstance().getRateMap().get(pair);
                // A missing cache entry skips only that pair; the loop goes on with the rest.
                if (quotesList == null) {
                    log.info(new StringBuilder("Error.when get ").append(pair).append(" from ratecache occur empty object error").toString());
                    continue;
                }

                Object ob = quotesList.getNew();
                Message mess = (Message) ob;
                compareTime.setTime(DateHelpers.getUTCTime(mess.getStringFieldValue(52)));

                if (standardTime.compareTo(compareTime) > 0) {
                    lstCurrencyPairContexts.add(new StringBuilder("CounterParty : BC; CurrencyPair :").append(pair).toString());
                    log.info(new StringBuilder("Check standardTime : --- ").append(standardTime.getTime()).toString());
                    log.info(new StringBuilder("Check compareTime : --- ").append(compareTime.getTime()).toString());
                    log.info(new StringBuilder(String.valueOf(pair)).append("=The CurrencyPair expired").toString());
                }
            }

            if (lstCurrencyPairContexts.size() > 0) {

                log.info("send system mail...");
                sendSysMail("GW-BC1306");


            }
            lstCurrencyPairContexts.clear();
        } catch (MessageException e) {
            log.info(e);
        }
    }

    public void sendSysMail(String mailID) {
        Map<String, Object> paramters = new HashMap<String, Object>();
        // The list object itself, not a copy, goes into the parameters. sendMail runs before
        // doTask clears the list.
        if (mailID.equals("GW-BC1306")) {
            paramters.put("contexts", lstCurrencyPairContexts);
        }
        SysMailService.sendMail(mailID, paramters);
    }
}
