/*
 * Tracks the CP trading session from TradingSessionStatus messages and sets the shared connect
 * flag in CTMessageKeeper, which the RFQ and quote-cancel callbacks check. An open status
 * (TradSesStatus 2) on a disconnected keeper starts the quote subscriptions, marks the keeper
 * connected and sends a GW-CT1405 status mail. Any other status on a connected keeper marks it
 * disconnected, cancels all quote requests, sends a GW-CT1406 mail and clears the keeper's cache.
 * Repeated statuses of the same kind do nothing because of the isConnectOn guards.
 */
package cn.mitavo.jhf.gws.ct.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.ct.CTService;
import cn.mitavo.jhf.gws.ct.common.CTMessageKeeper;
import cn.mitavo.jhf.gws.ct.common.FixUtil;
import cn.mitavo.jhf.gws.ct.common.MailUtil;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.fix44.TradingSessionStatus;

/**
 * Description: listen the TradingSessionStatus <br>
 *
 */
public class CTStatusCallback extends SynchCallback {

    private static Log log = LogUtil.getLog(CTStatusCallback.class);
    private CTMessageKeeper messageKeeper = null;

    public CTStatusCallback() {
        messageKeeper = CTService.getInstance().getCTControl();
        // The message sender is fetched but not stored, so only a side effect of the call can
        // matter.
        CTService.getInstance().getMessageSender();
    }

    @Override
    public void dealItem(Object workItem) {
        log.info("Received TradingSessionStatus: " + workItem.toString());
        TradingSessionStatus tradingSessionStatus = (TradingSessionStatus) workItem;
        try {
            // if login success
            if (tradingSessionStatus.getTradSesStatus().getValue() == 2) {
                if (messageKeeper.isConnectOn()) {
                    return;
                }
                // Subscriptions are started before the flag is set, so the RFQ callback keeps
                // answering 1001 until setConnectOn below runs.
                FixUtil.initiateQuoteRequest(); // 初始化订阅
                // send connect statue Mail

                String statusDescription = "CITIGROUP has been connected";
                messageKeeper.setConnectOn(true, statusDescription);
                MailUtil.sendStatusSysMail("GW-CT1405", statusDescription);

            } else {
                if (messageKeeper.isConnectOn()) {
                    // The flag goes down first, so the callbacks that check it stop using quotes
                    // before subscriptions are cancelled and the cache is cleared.
                    messageKeeper.setConnectOn(false, "CITIGROUP Closed");
                    // cancel relevant subscribe，CITIGROUP will be unsubscribe all subscribed currency pairs
                    FixUtil.cancelAllQuoteRequest();
                    // send disconnect confirm Mail
                    MailUtil.sendStatusSysMail("GW-CT1406", "CITIGROUP Closed");
                    messageKeeper.clearCache();
                }
            }

        } catch (FieldNotFound fe) {
            log.error("Message from CP error", fe);
        }
        log.info("TradingSessionStatus Process ended...");
    }


    @Override
    public void stop() {
        // Drops the keeper reference.
        messageKeeper = null;
    }


}
