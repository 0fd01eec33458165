/*
 * Handles a QuoteCancel from the counterparty by subscribing again. If the cancelled request ID is
 * still registered in the keeper's subscription map and the connection is up, the old ID is
 * dropped. A fresh quote request for the same currency pair is then sent under a new random ID.
 */
package cn.mitavo.jhf.gws.gsfix.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.gsfix.GSService;
import cn.mitavo.jhf.gws.gsfix.common.FixUtil;
import cn.mitavo.jhf.gws.gsfix.common.GSMessageKeeper;
import cn.mitavo.jhf.gws.gsfix.common.GSProperty;

import java.util.UUID;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.fix44.QuoteCancel;

public class GSQuoteCancelCallback extends SynchCallback {

    
    private static Log log = LogUtil.getLog(GSQuoteCancelCallback.class);

    private GSMessageKeeper messageKeeper = null;

    public GSQuoteCancelCallback() {
        // Reads the keeper at construction, so GSService.startService must have set it first.
        messageKeeper = GSService.getInstance().getGSControl();
    }

    @Override
    public void dealItem(Object msg) {
        log.info("Received QuoteCancel: " + msg.toString());
        QuoteCancel cancel = (QuoteCancel) msg;
        try {
            String quoteRID = cancel.getQuoteReqID().getValue();
            // Unknown IDs are ignored; while the connection is down, the entry is kept unchanged.
            if (messageKeeper.getSubscribeIDMap().containsKey(quoteRID)) {
                if (messageKeeper.isConnectOn()) {
                    String ccy = (String) messageKeeper.getSubscribeIDMap().get(quoteRID);
                    messageKeeper.getSubscribeIDMap().remove(quoteRID);
                    String id = UUID.randomUUID().toString();
                    // Uses the same request arguments as the retry in GSSubscribeCallback.
                    Message quote = FixUtil.genQuoteRequest(ccy, id, 2, GSProperty.UPPER_AMOUNT, '0');
                    FixUtil.sendQuoteMessage(quote);
                    // 新的请求ID对应原货币对, so its acknowledgement and a later cancel find the pair
                    messageKeeper.getSubscribeIDMap().put(id, ccy);
                }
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
