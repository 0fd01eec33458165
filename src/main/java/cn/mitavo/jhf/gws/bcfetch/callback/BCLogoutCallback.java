/*
 * Handles logout messages. When the text field reads "close", it marks the session unavailable. If
 * the session was up with updates subscribed, it also disconnects, resets and reconnects all
 * sessions and clears the subscription state, so the status callback subscribes again.
 */
package cn.mitavo.jhf.gws.bcfetch.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bcfetch.BCFetchService;
import cn.mitavo.jhf.gws.bcfetch.common.CacheContainer;
import cn.mitavo.jhf.gws.bcfetch.cpop.SessionManager;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;

import com.melnebex.fix.exception.MessageException;
import com.melnebex.fix.message.Message;

import org.apache.commons.logging.Log;

public class BCLogoutCallback extends SynchCallback {

	private static Log log = LogUtil.getLog(BCLogoutCallback.class);

	@Override
	public synchronized void dealItem(Object workItem) {
		Message mess = (Message) workItem;
		try {
			// Tag 58 is the text field; the comparison is case-sensitive, and a missing field does
			// not match.
			if ("close".equals(mess.getStringFieldValue(58))) {
				boolean wasUp = SessionManager.getSessionStateInstance().getSessionable();
				SessionManager.getSessionStateInstance().setSessionable(new Boolean(false));
				// wasUp is read before the state is cleared, so the reset commands run only on a
				// change from up to closed while subscribed.
				if (wasUp && BCFetchService.getInstance().isSubscribeFlag()) {
					SessionManager.getSessionStateInstance().execCommand("s_disconnect all");
					SessionManager.getSessionStateInstance().execCommand("s_reset all");
					SessionManager.getSessionStateInstance().execCommand("s_connect all");
					BCFetchService.getInstance().setSubscribeFlag(false);
					CacheContainer.getInstance().getSubcribeTable().clear();
				}
			}
		} catch (MessageException e) {
			log.info(e);
		}
		log.info("Received Logout Message ");
		log.info(mess.toString(1));
	}

	public void stop() {
	}
}
