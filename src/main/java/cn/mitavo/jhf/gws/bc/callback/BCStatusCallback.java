/*
 * Tracks the session's up/down state from status items and reacts once per transition. While the
 * session is active, it subscribes all pairs if needed and, on the first active item, mails a
 * connected notice and marks the service connected. When the session is inactive while subscribed,
 * it mails a disconnected notice, clears the subscription flag and table, and marks the service
 * disconnected.
 */
package cn.mitavo.jhf.gws.bc.callback;

import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bc.BCService;
import cn.mitavo.jhf.gws.bc.common.CacheContainer;
import cn.mitavo.jhf.gws.bc.cpop.SessionManager;
import cn.mitavo.jhf.gws.bc.fxop.BCSubscribeTask;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * GW与BC银行链接状态的处理类.
 * 
 * 
 */
public class BCStatusCallback extends SynchCallback {
	private static Log log = LogUtil.getLog(BCStatusCallback.class);

	/**
	 * Set once the connected mail is sent and cleared on any inactive item, so the next activation
	 * mails again.
	 */
	private boolean connectedNotified = false;

	/**
	 * Synchronized so only one caller at a time reads and updates connectedNotified and the
	 * service state.
	 */
	public synchronized void dealItem(Object workItem) {

		log.info(workItem);

		// This branch runs for every status item while the session is active; the connected
		// mail and setConnectOn happen only once per connect.
		if (SessionManager.getSessionStateInstance().getSessionManagerActive()) {
			// 订阅合约代码

			if (!BCService.getInstance().isSubscribeFlag()) {
				BCSubscribeTask.getInstance().spotSubscribAll();
			}

			if (!connectedNotified) {
				sendMail("GW-BC1302", "Connected Message Received");
				BCService.getInstance().setConnectOn(true, "Opened the BC bank");
				log.info("Opened the BC bank");
				connectedNotified = true;
			}
		} else {
			connectedNotified = false;
		}
		// Runs once per disconnect, because it clears the subscribe flag that it tests.
		if (!SessionManager.getSessionStateInstance()
				.getSessionManagerActive()
				&& BCService.getInstance().isSubscribeFlag()) {

			sendMail("GW-BC1301", "Disconnected Message Received");
			BCService.getInstance().setSubscribeFlag(false);
			CacheContainer.getInstance().getSubcribeTable().clear();
			BCService.getInstance().setConnectOn(false,
					"Closed the BC bank");
			log.info("Closed the BC bank");
		}
	}

	private void sendMail(String mailID, String message) {
		String messageTime = DateHelper.formatYmdHms(DateHelper
				.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("Reason", message);
		paramters.put("MessageTime", messageTime);
		SysMailService.sendMail(mailID, paramters);
	}

	@Override
	public void stop() {
	}
}
