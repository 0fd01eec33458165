/*
 * Handles a QuoteCancel from the counterparty by resubscribing to the same pair. If the cancelled
 * request ID still maps to a pair in the shared keeper and the connection is on, the old ID is
 * dropped. A new quote request for that pair goes out under a fresh UUID, and the new ID is
 * recorded against the pair. The keeper comes from CSService at construction, and stop() drops the
 * reference.
 */
package cn.mitavo.jhf.gws.cs.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.cs.CSService;
import cn.mitavo.jhf.gws.cs.common.CSMessageKeeper;
import cn.mitavo.jhf.gws.cs.common.CSProperty;
import cn.mitavo.jhf.gws.cs.common.FixUtil;

import java.util.UUID;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.fix42.QuoteCancel;

/**
 * <p>
 * Description: ①判断是否已订阅过;
 *              ②若否，则不处理;
 *              ③若是，则取其产品名，并判断是否在connect on状态;
 * 				④若否，不处理; 若是，重新订阅
 * </p>
 */

public class CSQuoteCancelCallback extends SynchCallback {

    private static Log log = LogUtil.getLog(CSQuoteCancelCallback.class);
    private CSMessageKeeper messageKeeper = null;

    public CSQuoteCancelCallback() {
        messageKeeper = CSService.getInstance()
                .getCSControl();
    }

    @Override
    public void dealItem(Object msg) {
        log.info("Received QuoteCancel: " + msg.toString());
        QuoteCancel cancel = (QuoteCancel) msg;
        try {
            String quoteRID = cancel.getQuoteReqID().getValue();
            // Both checks are needed: an untracked ID has no pair to resubscribe, and while
            // disconnected no request is sent here.
            if (messageKeeper.getSubscribeIDMap().containsKey(quoteRID)
                    && messageKeeper.isConnectOn()) {
                String ccy = (String) messageKeeper.getSubscribeIDMap().get(quoteRID);
                // The stale ID is removed first, so a later message carrying it no longer resolves
                // to the pair.
                messageKeeper.getSubscribeIDMap().remove(quoteRID);
                String id = UUID.randomUUID().toString();
                // The amount is the fixed CSProperty.UPPER_AMOUNT, unlike the reject retry in
                // CSSubscribeCallback, which looks up a per-pair amount.
                Message quote = FixUtil.genQuoteRequest(ccy, id,
                        2, CSProperty.UPPER_AMOUNT,
                        '1');
                FixUtil.sendQuoteMessage(quote);
                messageKeeper.getSubscribeIDMap().put(id, ccy);
            }
        } catch (FieldNotFound e) {
            log.error("Message from CP error", e);
        }
        log.info("QuoteCancel Process ended...");
    }

    @Override
    public void stop() {
        messageKeeper = null;
    }

}
