/*
 * Runs one subscription change for a single currency pair on a worker thread. The constructor
 * fixes the pair and the deal type, and binds the shared FxApi instance and the four maps held by
 * the DBAPIControlData singleton; run then dispatches on the deal type. Subscribing retries the
 * API call, then stores the subscription id and resets the pair's trade status and both status
 * counters. Unsubscribing cancels the stored id and drops it from the subscription map, and
 * resetting runs those two steps in that order. A failed subscribe or reset sends the GW-DB1105
 * system mail instead of throwing.
 */
package cn.mitavo.jhf.gws.db;

import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.logging.Log;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;

public class DBSubscribeTask implements Runnable {
    /**
     * Deal types given to the constructor; run matches these three values, and any other value
     * only logs an error.
     */
    public final static int DEALTYPE_SPOTSUBSCRIBE = 1;

    public final static int DEALTYPE_SPOTUNSUBSCRIBE = 2;

    public final static int DEALTYPE_SPOTRESETSUBSCRIBE = 3;

    private FxApi api = null;

    private Hashtable<String, String> subscribeMap = null;

    private Hashtable<String, Integer> unTradebleStatusCountMap = null;

    private Hashtable<String, Integer> tradebleStatusCountMap = null;

    private Hashtable<String, Boolean> tradeStatusMap = null;

    /**
     * The logger.
     */
    private static Log log = LogUtil.getLog(DBSubscribeTask.class);

    private String currencyPair = null;

    private String clientID = null;

    private int dealType = 0;

    public DBSubscribeTask(final String currencyPair, final int dealType) {
        log.info("Create subscribe thread:" + currencyPair);
        this.currencyPair = currencyPair;
        this.dealType = dealType;
        api = FxApi.getInstance();
        subscribeMap = DBAPIControlData.getInstance().getSubscribeMap();
        unTradebleStatusCountMap = DBAPIControlData.getInstance()
                .getUnTradebleStatusCountMap();
        tradebleStatusCountMap = DBAPIControlData.getInstance()
                .getTradebleStatusCountMap();
        tradeStatusMap = DBAPIControlData.getInstance().getTradeStatusMap();
        // clientID stays empty and is sent as the client id on every subscribeSpot call.
        clientID = "";
    }

    @Override
    public void run() {
        if (dealType == DEALTYPE_SPOTSUBSCRIBE) {
            log.info("start subscribe:" + currencyPair);
            if (!spotSubscrib()) {// 订阅失败

                // The mail carries the pair, a fixed reason text and the current time from
                // DateHelper.formatYmdHms; the task then ends without another attempt.
                String messageTime = DateHelper.formatYmdHms(DateHelper
                        .getTodaysDate());
                Map<String, String> paramters = new HashMap<String, String>();
                paramters.put("CurrencyPair", currencyPair);
                paramters.put("ErrorReason", "CurrencyPair Error");
                paramters.put("TradeTime", messageTime);
                SysMailService.sendMail("GW-DB1105", paramters);
                return;
            }
        } else if (dealType == DEALTYPE_SPOTUNSUBSCRIBE) {
            log.info("start spotUnsubscrib:" + currencyPair);
            spotUnsubscrib();
        } else if (dealType == DEALTYPE_SPOTRESETSUBSCRIBE) {
            log.info("start spotResetSubscrib:" + currencyPair);
            if (!spotResetSubscrib()) {// 订阅失败

                String messageTime = DateHelper.formatYmdHms(DateHelper
                        .getTodaysDate());
                Map<String, String> paramters = new HashMap<String, String>();
                paramters.put("CurrencyPair", currencyPair);
                paramters.put("ErrorReason", "CurrencyPair Error");
                paramters.put("TradeTime", messageTime);
                SysMailService.sendMail("GW-DB1105", paramters);
                return;
            }
        } else {
            log.error("Do Subscribe error");
        }
    }

    /**
     * Loops until the API returns an id. i counts attempts, and the loop stops once i exceeds
     * DBProperty.SUB_COUNT, whether that attempt threw or returned null. With SUB_COUNT 2 it tries
     * at most three times (i = 1, 2, 3), and an id returned on the last attempt is still kept as
     * success.
     */
    private boolean spotSubscrib() {
        String spotSubscriptionId = null;
        int i = 0;
        int subscribeRetryCount = DBProperty.SUB_COUNT;
        while (spotSubscriptionId == null) {
            try {
                StringBuffer sb = new StringBuffer();
                sb.append("SubscribeSpot ").append(++i).append(" Times ")
                        .append("currencyPair: ").append(currencyPair)
                        .append(" ClientID: ").append(clientID);
                log.info(sb.toString());
                spotSubscriptionId = api.subscribeSpot(currencyPair, clientID);
                if (i > subscribeRetryCount) {
                    break;
                }
            } catch (FxApiException e) {
                log.error("Do Subscribe error", e);
                if (i > subscribeRetryCount) {
                    break;
                }
            }
        }

        if (spotSubscriptionId != null) {
            // The four updates run under the subscribeMap lock, so code that locks the same map
            // sees the new id and the reset status together; trade status starts true and both
            // counters start at 0.
            synchronized (subscribeMap) {
                subscribeMap.put(currencyPair, spotSubscriptionId);
                tradeStatusMap.put(currencyPair, true);
                unTradebleStatusCountMap.put(currencyPair, 0);
                tradebleStatusCountMap.put(currencyPair, 0);
            }
            log.info(currencyPair + " subscribe");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the id from the shared subscription map; an absent pair is only logged, so a second
     * unsubscribe for the same pair makes no API call.
     */
    private void spotUnsubscrib() {

        // 对币种进行退订
        String spotSubscriptionId = DBAPIControlData.getInstance()
                .getSubscribeMap().get(currencyPair);
        log.info("UnSubscribSpot -- CurrencyPair: " + currencyPair
                + " SpotSubscriptionID: " + spotSubscriptionId);
        if (spotSubscriptionId == null) {
            log.info(currencyPair + " not subscribe");
        } else {
            api.unsubscribe(spotSubscriptionId);
            // Only the subscription entry is removed; the trade status and counter maps keep their
            // values until the next successful subscribe resets them.
            subscribeMap.remove(currencyPair);
            log.info(currencyPair + " unsubscribe");
        }

    }

    /**
     * Unsubscribes first, so the old id is cancelled and removed before a new one is stored; the
     * result reflects only the subscribe step, since spotUnsubscrib reports nothing.
     */
    private boolean spotResetSubscrib() {
        spotUnsubscrib();
        if (!spotSubscrib()) {
            return false;
        }
        return true;
    }

}
