/*
 * Handles notices that a subscription has ended: each item passed to dealItem is the ended
 * subscription ID. When subscribing is switched on, it finds the key that currently maps to that
 * ID in either the normal or the swap subscription map of the shared DBAPIControlData singleton.
 * It then starts a new thread running the matching subscribe task for that key.
 */
package cn.mitavo.jhf.gws.db.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.db.DBAPIControlData;
import cn.mitavo.jhf.gws.db.DBSubscribeTask;
import cn.mitavo.jhf.gws.db.swap.DBSwapSubscribeTask;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;

public class DBSubscribeCallback extends AsynchCallback {

	private DBAPIControlData apiControlData = null;

	private static Log log = LogUtil.getLog(DBSubscribeCallback.class);

	public DBSubscribeCallback(int size) {
		super(size);
		log.info("create DBSubscribeCallback.");
		apiControlData = DBAPIControlData.getInstance();
	}

	public void dealItem(Object obj) {
		log.debug("==DBSubscribeCallback#dealItem Begin...==");
		try {
			String subscribeID = (String) obj;
			log.info("Ended SubscribeID:" + subscribeID);
			// When subscribing is off, an ended ID is only logged and nothing is restarted.
			if (apiControlData.isSubscribeOn()) {
				Hashtable<String, String> list = apiControlData
						.getSubscribeMap();
				Hashtable<String, String> swaplist = apiControlData
						.getSubscribeSwapMap();
				String key = null;
				String k_subscribeID = null;
				// The normal map is checked first, so an ID present in both maps only restarts the
				// normal task; an ID in neither map is ignored without a warning.
				if (list.containsValue(subscribeID)) {
					Enumeration<String> enumeration=list.keys();
					while (enumeration.hasMoreElements()) {
						k_subscribeID = enumeration.nextElement();
						String active_subscribeID = (String) list.get(k_subscribeID);
						if (subscribeID.equals(active_subscribeID)) {
							key = k_subscribeID;
							break;
						}
					}
					// containsValue and the key scan are separate calls, so the entry can be gone
					// by the time of the scan; the method then logs and stops.
					if (key == null) {
						log.warn("Ended SubscribeID can't find from SubscribeList");
						return;
					}
					DBSubscribeTask task = new DBSubscribeTask(key, 1);
					// Each restart runs on its own new thread, so dealItem returns without waiting
					// for the task.
					Thread thread = new Thread(task);
					thread.start();
				} else if (swaplist.containsValue(subscribeID)) {
					Enumeration<String> enumeration=swaplist.keys();
					while (enumeration.hasMoreElements()) {
						k_subscribeID = enumeration.nextElement();
						String active_subscribeID = (String) swaplist
								.get(k_subscribeID);
						if (subscribeID.equals(active_subscribeID)) {
							key = k_subscribeID;
							break;
						}
					}
					if (key == null) {
						log.warn("Ended SubscribeID can't find from SubscribeList");
						return;
					}
					DBSwapSubscribeTask task = new DBSwapSubscribeTask(key, 1);
					Thread thread = new Thread(task);
					thread.start();
				}
			}
		} catch (Exception e) {
			// Any failure, including a ClassCastException when the item is not a String, is logged
			// here and not rethrown.
			log.error("Do Subscribe error", e);
		}
		log.debug("==DBSubscribeCallback#dealItem End==");
	}
}
