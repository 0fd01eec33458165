/*
 * Handles a reset from the price source by marking the shared keeper disconnected and inactive and
 * then clearing its cached quotes.
 */
package cn.mitavo.jhf.gws.gs.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.gs.GSService;
import cn.mitavo.jhf.gws.gs.common.GSMessageKeeper;

import org.apache.commons.logging.Log;

public class GSResetCallback extends SynchCallback {
	
	private static Log log=LogUtil.getLog(GSResetCallback.class);
	private GSMessageKeeper messageKeeper = null;
	
	public GSResetCallback() {
		messageKeeper = GSService.getInstance().getGSControl();
	}
	
    public void dealItem(Object msg) {   
        // A null message throws here, and dealItem does not catch it.
        log.info("Received Reset: "+msg.toString());
        
        log.info("System Reset,Clear Cache");
        messageKeeper.setConnectOn(false,"GS Closed:GS Reset,There is no market liquidity.");
        messageKeeper.setStatus(false);
        messageKeeper.clearCache();
        log.info("Reset Process ended...");	
    }

	public void stop() {
		// After stop, a further reset would fail on the null keeper.
		messageKeeper = null;
	}
}
