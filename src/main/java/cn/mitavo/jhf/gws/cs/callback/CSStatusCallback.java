/*
 * Follows the counterparty session state from TradingSessionStatus messages. Status 2 (FIX's Open)
 * turns the connection flag on with a mail if it was off, then calls FixUtil.initiateQuoteRequest
 * on every such message. Any other status, while connected, turns the flag off, cancels all quote
 * requests, mails, and clears the keeper's cache. After that the rate callback waits for fresh bid
 * and ask quotes.
 */
package cn.mitavo.jhf.gws.cs.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.cs.CSService;
import cn.mitavo.jhf.gws.cs.common.CSMessageKeeper;
import cn.mitavo.jhf.gws.cs.common.FixUtil;
import cn.mitavo.jhf.gws.cs.common.MailUtil;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.fix42.TradingSessionStatus;

/**
 * <p>
 * Description: ①判断交易状态是否正常;
 *              ②若正常，判断是否在connect off状态，若是则置connect on并发送邮件，然后重新订阅;
 *              ③若不正常且在connect on状态，则置connect off、取消已订阅、发送邮件并清空缓存
 * </p>
 */

public class CSStatusCallback extends SynchCallback {

    private static Log log = LogUtil.getLog(CSStatusCallback.class);
    private CSMessageKeeper messageKeeper = null;

    public CSStatusCallback() {
        messageKeeper = CSService.getInstance()
                .getCSControl();
    }

    @Override
    public void dealItem(Object msg) {
        log.info("Received TradingSessionStatus: " + msg.toString());
        TradingSessionStatus status = (TradingSessionStatus) msg;
        try {
            if (status.getTradSesStatus().getValue() == 2) {
                if (!messageKeeper.isConnectOn()) {
                	log.info("Market ======> " + messageKeeper.isConnectOn());
                	String reason = "CS has been connected";
                    messageKeeper.setConnectOn(true, reason);
                    MailUtil.sendStatusSysMail("GW-CS1405", reason);
                }
                // Runs even when already connected, so a repeated open status re-initiates the
                // requests.
                FixUtil.initiateQuoteRequest();
            } else {
                // Repeated non-open statuses do nothing after the first, because the flag is
                // already off.
                if (messageKeeper.isConnectOn()) {
                    // The flag goes off before cancelling, so a QuoteCancel handled during
                    // teardown fails its isConnectOn check and does not resubscribe.
                    messageKeeper.setConnectOn(false, "CS Closed");
                    FixUtil.cancelAllQuoteRequest();
                    MailUtil.sendStatusSysMail("GW-CS1406", "CS Closed");
                    
                    // 清空CS数据缓存
                    messageKeeper.clearCache();
                }
            }
        } catch (FieldNotFound e) {
            log.error("Message from CP error", e);
        }
        log.info("TradingSessionStatus Process ended...");
    }

    @Override
    public void stop() {
        messageKeeper = null;
    }

}
