/*
 * Handles business-message-reject items from the SynchCallback framework by writing each one to
 * the info log. Nothing is forwarded, retried or kept, and stop has no state to release.
 */
package cn.mitavo.jhf.gws.ct.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;

import org.apache.commons.logging.Log;

/**
 * Description:listen the BusinessMessageReject   <br>
 *
 */
public class CTBusinessMessageRejectCallback extends SynchCallback {

    private static Log log = LogUtil.getLog(CTBusinessMessageRejectCallback.class);

    public CTBusinessMessageRejectCallback() {
    }

    @Override
    public void dealItem(Object workItem) {
        log.info("Received Business Message Reject, CITI unworking ." + workItem);
    }

    @Override
    public void stop() {
    }

}
