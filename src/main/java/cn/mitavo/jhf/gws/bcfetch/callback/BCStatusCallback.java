/*
 * On each status update, subscribes to trade updates when the session is up and not yet
 * subscribed. When the session is down but still marked subscribed, it clears the flag and the
 * subscription table.
 */
package cn.mitavo.jhf.gws.bcfetch.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bcfetch.BCFetchService;
import cn.mitavo.jhf.gws.bcfetch.common.CacheContainer;
import cn.mitavo.jhf.gws.bcfetch.cpop.SessionManager;
import cn.mitavo.jhf.gws.bcfetch.fxop.BCSTPSubscribeTask;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;

import org.apache.commons.logging.Log;

public class BCStatusCallback extends SynchCallback {

	private static Log log = LogUtil.getLog(BCStatusCallback.class);

	@Override
	public synchronized void dealItem(Object workItem) {
		log.info(workItem);
		if (SessionManager.getSessionStateInstance().getSessionable()) {
			if (!BCFetchService.getInstance().isSubscribeFlag()) {
				new BCSTPSubscribeTask().stpSubscribUpdates();
			}
			log.info("Opened the BC bank");
		}

		// Clearing the flag lets the first status message after the session returns subscribe
		// again.
		if (!SessionManager.getSessionStateInstance().getSessionable() && BCFetchService.getInstance().isSubscribeFlag()) {
			BCFetchService.getInstance().setSubscribeFlag(false);
			CacheContainer.getInstance().getSubcribeTable().clear();
			log.info("Closed the BC bank");
		}
	}

	public void stop() {
	}

}
