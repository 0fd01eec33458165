/*
 * Handles QuoteCancel messages from the CP session, but only while the keeper reports a
 * connection. A cancel whose QuoteID is UNSUBSCRIBE is treated as a dropped subscription. For it,
 * the callback resets the pair's retry counter, sends a new quote request through the TCP message
 * sender under a fresh UUID subscribe id, and records that id for the pair in the keeper. Any
 * other cancel is stored in the keeper's quote-cancel map under its QuoteID.
 */
package cn.mitavo.jhf.gws.ct.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.ct.CTService;
import cn.mitavo.jhf.gws.ct.client.MessageSender;
import cn.mitavo.jhf.gws.ct.common.CTMessageKeeper;
import cn.mitavo.jhf.gws.ct.common.CTProperty;
import cn.mitavo.jhf.gws.ct.common.FixUtil;
import cn.mitavo.jhf.gws.quickfix.common.MessageBean;

import java.util.UUID;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.fix44.QuoteCancel;

/**
 * Description:listen the QuoteCancel   <br>
 *
 */
public class CTQuoteCancelCallback extends SynchCallback {

    private static Log log = LogUtil.getLog(CTQuoteCancelCallback.class);

    private CTMessageKeeper messageKeeper = null;
    private MessageSender messageSender = null;

    public CTQuoteCancelCallback() {
        messageKeeper = CTService.getInstance().getCTControl();
        messageSender = CTService.getInstance().getMessageSender();
    }

    @Override
    public void dealItem(Object workItem) {
        log.info("Received QuoteCancel: " + workItem.toString());

        // Cancels that arrive while the keeper reports no connection are logged above and
        // otherwise ignored.
        if (!messageKeeper.isConnectOn()) {
            return;
        }
        QuoteCancel quoteCancel = (QuoteCancel) workItem;
        try {
            String quoteID = quoteCancel.getQuoteID().getValue();
            if (quoteID.equals("UNSUBSCRIBE")) {
                // 遇到订阅撤销的消息，重新订阅该货币对
                QuoteCancel.NoQuoteEntries noQuoteEntries = new QuoteCancel.NoQuoteEntries();
                // FIX repeating groups are 1-based, so this reads the first entry; its Symbol
                // names the pair to resubscribe.
                quoteCancel.getGroup(1, noQuoteEntries);

                String ccy = noQuoteEntries.getSymbol().getValue();
                // The pair's subscribe retry count is set back to 0 before the new request goes
                // out.
                messageKeeper.getSubscribeRetryMap().put(ccy, 0);

                // Each resubscription gets a new random id, which replaces the pair's previous
                // entry in the subscribe-id map below.
                String subscribeID = UUID.randomUUID().toString();
                Message quote_request = FixUtil.genQuoteRequest(ccy, subscribeID, 1,
                        CTProperty.UPPER_AMOUNT, '0');

                MessageBean msgBean = new MessageBean();
                msgBean.setAttachObject(quote_request);
                msgBean.setSessionId(CTProperty.QUOTE_SenderCompID);
                messageSender.writeTCPMessage(msgBean);
                // The id is stored only after writeTCPMessage returns, through the same keeper
                // that CTService hands out.
                CTService.getInstance().getCTControl().getSubscribeIDMap().put(ccy,
                        subscribeID);
                log.info("Restart subscribe" + quote_request.toString());
            } else {
                messageKeeper.getQuoteCancelMap().put(quoteID, quoteCancel);
            }

        } catch (FieldNotFound e) {
            log.error("Message from CP error", e);
        }
        log.info("QuoteCancel Process ended...");
    }

    @Override
    public void stop() {
        // Drops the keeper reference; the sender reference is left as is.
        messageKeeper = null;
    }

}
