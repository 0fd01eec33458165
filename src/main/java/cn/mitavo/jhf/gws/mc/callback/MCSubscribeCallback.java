/*
 * Resubscribes a currency pair whose market-data subscription was rejected, and gives up after a
 * retry limit. dealItem casts the work item to a reject message and passes it to
 * handleQuoteRequestReject. That method works on two maps shared through the message keeper:
 * subscribeIDMap (request ID to symbol) and subscribeRetryMap (symbol to reject count). When the
 * count passes MCProperty.SUB_COUNT, it mails an alert, resets the count and drops every request
 * ID of that symbol instead of sending a new request.
 */
package cn.mitavo.jhf.gws.mc.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.mc.MCService;
import cn.mitavo.jhf.gws.mc.common.FixUtil;
import cn.mitavo.jhf.gws.mc.common.MCMessageKeeper;
import cn.mitavo.jhf.gws.mc.common.MCProperty;
import cn.mitavo.jhf.gws.mc.common.MailUtil;

import java.util.Iterator;
import java.util.UUID;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.fix42.MarketDataRequestReject;

/**
 * 预定结果处理回调
 * 
 */
public class MCSubscribeCallback extends SynchCallback {
    private MCMessageKeeper messageKeeper = null;
    private static Log log = LogUtil.getLog(MCSubscribeCallback.class);

    public MCSubscribeCallback() {
        // The keeper is fetched once here and used for every later reject until stop() clears it.
        messageKeeper = MCService.getInstance().getMCControl();
        log.info("create JPSubscribeCallback.");
    }

    @Override
    public void dealItem(Object workItem) {
        log.debug("==JPSubscribeCallback#dealItem Begin...==");
        try {
            // Any other work item type throws ClassCastException, which the catch below logs.
            MarketDataRequestReject msg = (MarketDataRequestReject) workItem;
            log.info("Received Subscription Reject: " + msg.toString());
            handleQuoteRequestReject(msg);
        } catch (Exception e) {
            log.error("Subscribe error", e);
        }
        log.debug("==JPSubscribeCallback#dealItem End==");
    }

    /**
     * 预定失败时进行自动重试
     * 
     * @param msg
     */
    private void handleQuoteRequestReject(MarketDataRequestReject msg) {
        log.info("subscribe failure");
        try {
            // An ID that is not in the map gives a null symbol, and ConcurrentHashMap.get(null)
            // then throws NullPointerException. So does a symbol with no retry entry, on unboxing.
            // Neither is caught here, so dealItem's catch logs it.
            String ccy = messageKeeper.getSubscribeIDMap().get(
                    msg.getMDReqID().getValue());
            int subscriptRetry_Count = messageKeeper.getSubscribeRetryMap()
                    .get(ccy);
            subscriptRetry_Count++;
            messageKeeper.getSubscribeRetryMap().put(ccy, subscriptRetry_Count);
            // With a limit of 3, for example, rejects one to three each send a new request, and
            // the fourth reject (count 4 > 3) stops retrying.
            if (subscriptRetry_Count > MCProperty.SUB_COUNT) {
                MailUtil.sendSymbolSysMail("GW-JP1504", ccy, new StringBuilder(
                        "CurrencyPair Error:").append(msg.isSetText() ? msg.getText().getValue() : "")
                        .toString());
                // Resetting to 0 lets a later subscription of this symbol start a fresh retry
                // cycle.
                messageKeeper.getSubscribeRetryMap().put(ccy, 0);
                // Removing through the values() iterator deletes the map entries themselves. This
                // takes every ID of the symbol, including IDs from earlier retries, so
                // cancelAllQuoteRequest no longer sends unsubscribes for them.
                Iterator<String> iterator = messageKeeper.getSubscribeIDMap()
                        .values().iterator();
                while (iterator.hasNext()) {
                    String ccys = iterator.next();
                    if (ccy.equals(ccys)) {
                        iterator.remove();
                    }
                }

                return;
            }
            // Each retry uses a new UUID as the request ID. The rejected ID's entry stays in
            // subscribeIDMap.
            String id = UUID.randomUUID().toString();
            Message quote = FixUtil.genMarketDataRequest(ccy, id, 0,
                    '1');
            FixUtil.sendQuoteMessage(quote);
            messageKeeper.getSubscribeIDMap().put(id, ccy);
            log.info(new StringBuilder("Restart subscribe").append(
                    quote.toString()).toString());
        } catch (FieldNotFound e) {
            log.error("Message from CP error", e);
        }
    }

    @Override
    public void stop() {
        messageKeeper = null;
    }
}
