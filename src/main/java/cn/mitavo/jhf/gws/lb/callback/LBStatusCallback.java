/*
 * Tracks the counterparty trading session from FIX TradingSessionStatus messages and drives
 * reconnection. An open status marks the shared keeper connected and restarts the quote requests.
 * A closed status marks it disconnected and sends status requests as numbered probes until the
 * retry limit is passed.
 */
package cn.mitavo.jhf.gws.lb.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.lb.LBService;
import cn.mitavo.jhf.gws.lb.common.FixUtil;
import cn.mitavo.jhf.gws.lb.common.GwErrorCodeHelper;
import cn.mitavo.jhf.gws.lb.common.LBMessageKeeper;
import cn.mitavo.jhf.gws.lb.common.LBProperty;
import cn.mitavo.jhf.gws.lb.common.MailUtil;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.fix44.TradingSessionStatus;

public class LBStatusCallback extends SynchCallback {

    private static Log log = LogUtil.getLog(LBStatusCallback.class);
    private LBMessageKeeper messageKeeper = null;
    /**
     * Number of the next probe, used in the status request id and advanced after each probe; it
     * goes back to 1 on connect or after the limit is passed.
     */
    private int connectRetryCount = 1;

    public LBStatusCallback() {
        messageKeeper = LBService.getInstance().getLBControl();
    }

    public void dealItem(Object msg) {
        log.info("Received TradingSessionStatus: " + msg.toString());
        TradingSessionStatus status = (TradingSessionStatus) msg;
        try {
            // Status 2 counts as open; every other value is handled as closed.
            if (status.getTradSesStatus().getValue() == 2) {  // is open
                if (messageKeeper.isConnectOn()) {
                    return;
                }
                String reason = "LB has been connected";
                // set connect status on
                messageKeeper.setConnectOn(true, reason);
                // send connect sign mail
                MailUtil.sendStatusSysMail("GW-LB1405", reason);
                // reset reconnect status
                connectRetryCount = 1;
                // send quote request
                FixUtil.cancelAllQuoteRequest();
                // Existing quote requests are cancelled before new ones are initiated, so a
                // reconnect starts from a fresh set.
                FixUtil.initiateQuoteRequest();

            } else { // is close
                if (messageKeeper.isConnectOn()) {// previous connect status is on
                    String reason = "LB Closed";
                    if (status.isSetText()) {
                        reason += ":" + status.getText().getValue();
                    }
                    messageKeeper.setConnectOn(false, reason);
                    // send connect sign mail
                    MailUtil.sendStatusSysMail("GW-LB1406", reason);
                    // clean the cache of subscribed currency pairs
                    messageKeeper.clearCache();
                    FixUtil.cancelAllQuoteRequest();
                    // generate a status message, used to test the connection
                    FixUtil.sendMessage(FixUtil.genStatusRequest(LBProperty.OUR_ID + LBProperty.COUNTERPARTY_ID + "TR_" + (connectRetryCount++)));
                    log.info("send TradingSessionStatus");
                } else {
                    // reconnect limit reached, stop retrying
                    if (connectRetryCount > LBProperty.CONN_COUNT) {
                        // With CONN_COUNT 3, the first close sends TR_1 and later closes send TR_2
                        // and TR_3; the next close stops with the counter back at 1, so a close
                        // after that starts a new round of probes.
                        String reason = "LB Closed:" + "--------------" + "Exception Halted  ,Contact LB";

                        // Reset reconnect sign
                        connectRetryCount = 1;
                        log.info(reason);
                        return;
                    }
                    else {
                        // reconnection attempt
                        FixUtil.sendMessage(FixUtil.genStatusRequest(LBProperty.OUR_ID + LBProperty.COUNTERPARTY_ID
                                + "TR_" + (connectRetryCount++)));
                        log.info("send TradingSessionStatus");
                    }
                }
            }
        } catch (FieldNotFound e) {
            log.error(GwErrorCodeHelper.getMessage("GAL0011"), e);
        }

        log.info("TradingSessionStatus Process ended...");
    }

    public void stop() {
        // Call only after the last dealItem, which uses the keeper without a null check.
        messageKeeper=null;
    }
}
