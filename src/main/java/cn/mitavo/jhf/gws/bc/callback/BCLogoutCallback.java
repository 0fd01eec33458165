package cn.mitavo.jhf.gws.bc.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bc.BCService;
import cn.mitavo.jhf.gws.bc.common.BCProperty;
import cn.mitavo.jhf.gws.bc.common.CacheContainer;
import cn.mitavo.jhf.gws.bc.cpop.SessionManager;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;

import com.melnebex.fix.exception.MessageException;
import com.melnebex.fix.message.Message;

import org.apache.commons.logging.Log;


public class BCLogoutCallback extends SynchCallback {
	private static Log log = LogUtil.getLog(BCLogoutCallback.class);

	/**
	 * Only a logout whose tag 58 is exactly "close" changes state. The session keyed by the
	 * message's own 49~56 is marked not sessionable.
	 */
	public synchronized void dealItem(Object object) {
		Message mess = (Message) object;
		try {
			if ("close".equals(mess.getStringFieldValue(58))) {
				String sessName = mess.getStringFieldValue(49) + "~"
						+ mess.getStringFieldValue(56);
				// These keys are target~sender, the direction of incoming messages. If both the
				// price and trade keys were sessionable before this logout and a subscription is
				// active, all sessions are disconnected, reset and reconnected in that order, and
				// the subscription state is cleared.
				boolean bothUp = SessionManager.getSessionStateInstance().getSessionable(
						BCProperty.PRICE_TargetCompID + "~"
								+ BCProperty.PRICE_SenderCompID)
						&& SessionManager.getSessionStateInstance()
								.getSessionable(
										BCProperty.TRADE_TargetCompID + "~"
												+ BCProperty.TRADE_SenderCompID);
				SessionManager.getSessionStateInstance().setSessionable(
						sessName, Boolean.FALSE);
				if (bothUp) {
					if (BCService.getInstance().isSubscribeFlag()) {
						SessionManager
								.getSessionStateInstance()
								.execCommand(
										"s_disconnect all");
						SessionManager
								.getSessionStateInstance() 
								.execCommand(
										"s_reset all");
						SessionManager
								.getSessionStateInstance()
								.execCommand(
										"s_connect all");
						BCService.getInstance().setSubscribeFlag(false);
						CacheContainer.getInstance().getSubcribeTable().clear();
					}
				}
			}
		} catch (MessageException e1) {
			log.info(e1);
		}
		// Every logout is logged, whatever its text.
		log.info("Received Logout Message ");
		log.info(mess.toString(1));

	}

	public void stop() {
	}
}
