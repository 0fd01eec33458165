/*
 * Handles QuoteAcknowledgement replies to subscription requests. The request ID is resolved to a
 * pair through the keeper's subscribe-ID map, and status 5 triggers a new request with a per-pair
 * retry count. After more than CSProperty.SUB_COUNT rejections, it mails an alert, resets the
 * count and removes every ID mapped to the pair, ending that subscription. Other statuses are
 * ignored.
 */
package cn.mitavo.jhf.gws.cs.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.cs.CSService;
import cn.mitavo.jhf.gws.cs.common.CSMessageKeeper;
import cn.mitavo.jhf.gws.cs.common.CSProperty;
import cn.mitavo.jhf.gws.cs.common.FixUtil;
import cn.mitavo.jhf.gws.cs.common.MailUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.fix42.QuoteAcknowledgement;

/**
 * <p>
 * Description:CS订阅回馈
 * </p>
 */
public class CSSubscribeCallback extends SynchCallback {

    private CSMessageKeeper messageKeeper = null;
    private static Log log = LogUtil.getLog(CSSubscribeCallback.class);

    public CSSubscribeCallback() {
        messageKeeper = CSService.getInstance()
                .getCSControl();
        log.info("create CSSubscribeCallback.");
    }

    /**
     * 处理消息 MessageType_QuoteAcknowledgement
     */
    @Override
    public void dealItem(Object workItem) {
        log.debug("==CSSubscribeCallback#dealItem Begin...==");

        try {
            QuoteAcknowledgement msg = (QuoteAcknowledgement) workItem;

            // An untracked ID gives a null pair, which is still passed to the reject handler.
            String ccy = (String) messageKeeper.getSubscribeIDMap().get(
                    msg.getQuoteReqID().getValue());

            // 5: 订阅被拒绝
            if (msg.getQuoteAckStatus().getValue() == 5) {
                handleQuoteRequestReject(msg, ccy);
            }

        } catch (Exception e) {
            log.error("Subscribe error", e);
        }

        log.debug("==CSSubscribeCallback#dealItem End==");
    }

    /**
     * 处理拒绝订阅 QuoteRequestReject
     * 
     * @param msg
     * @param ccy
     */
    private void handleQuoteRequestReject(QuoteAcknowledgement msg,
            String ccy) {
        log.info("subscribe failure" + msg);
        try {
            // A count must already exist for the pair: unboxing a missing value throws, and
            // dealItem's catch only logs it.
            int subscriptRetry_Count = (Integer) messageKeeper
                    .getSubscribeRetryMap().get(ccy);
            subscriptRetry_Count++;
            messageKeeper.getSubscribeRetryMap().put(ccy,
                    subscriptRetry_Count);

            // With SUB_COUNT 3, rejections one to three each retry, and the fourth makes the count
            // 4, which mails and stops.
            if (subscriptRetry_Count > CSProperty.SUB_COUNT) {
                MailUtil.sendSymbolSysMail("GW-CS1504", ccy,
                        "CurrencyPair Error:" + (msg.isSetText() ? msg.getText().getValue() : ""));

                messageKeeper.getSubscribeRetryMap().put(ccy, 0);

                // Removing through the values view deletes every map entry for the pair, including
                // IDs from earlier retries.
                Iterator<String> iterator = messageKeeper
                        .getSubscribeIDMap().values().iterator();
                while (iterator.hasNext()) {
                    String ccys = iterator.next();
                    if (ccy.equals(ccys)) {
                        iterator.remove();
                    }
                }
                return;
            }

            // ccy, action ==> new subscribe
            String id = UUID.randomUUID().toString();
            Map<String, String> currencyPairAmountMap = CSProperty
                    .getUpperAmounts();
            // The amount comes from the per-pair table, keyed by FX pair. A pair missing from it
            // makes Double.valueOf throw.
            Message quote = FixUtil.genQuoteRequest(ccy, id,
                    2,
                    Double.valueOf(currencyPairAmountMap.get(CSProperty.getCpCurrencyPairs().get(ccy))),
                    '1');
            FixUtil.sendQuoteMessage(quote);
            // Recording the new ID lets its acknowledgement resolve to the pair, so a further
            // rejection continues the same count.
            messageKeeper.getSubscribeIDMap().put(id, ccy);
            log.info("Restart subscribe" + quote.toString());

        } catch (FieldNotFound e) {
            log.error("Message from CP error", e);
        }
    }

    @Override
    public void stop() {
        messageKeeper = null;
    }

}
