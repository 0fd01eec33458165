/*
 * Restarts a rate subscription when one ends: the queued item is the ended subscription id, which
 * is looked up in MockAPIControlData's subscribe map (currency pair to id) to find its pair. A
 * MockSubscribeTask for that pair then runs on a new thread. Nothing happens while subscribing is
 * switched off, and ids not found in the map are logged and dropped.
 */
package cn.mitavo.jhf.gws.mock.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.mock.MockAPIControlData;
import cn.mitavo.jhf.gws.mock.MockSubscribeTask;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;

public class MockSubscribeCallback extends AsynchCallback {
	private MockAPIControlData apiControlData = null;
	private final static Log log = LogUtil
			.getLog(MockSubscribeCallback.class);

	public MockSubscribeCallback(int queueSize) {
		super(queueSize);

		log.info("create MockSubscribeCallback.");
		apiControlData = MockAPIControlData.getInstance();
	}

	@Override
	public void dealItem(Object item) {
		try {
			String subscribeID = (String) item;
			log.info("Ended SubscribeID:" + subscribeID);

			// With subscribing off, ended subscriptions are not renewed.
			if (apiControlData.isSubscribeOn()) {
				Hashtable<String, String> subscribeMap = apiControlData
						.getSubscribeMap();
				Enumeration<String> enumeration = subscribeMap.keys();
				String currencyPair = null;
				// A linear scan over pairs; if two pairs hold the same id, the first one the
				// Hashtable enumerates wins.
				while (enumeration.hasMoreElements()) {
					String tempCurrencyPair = enumeration.nextElement();
					String tempSubscribeID = subscribeMap.get(tempCurrencyPair);
					if (subscribeID.equals(tempSubscribeID)) {
						currencyPair = tempCurrencyPair;
						break;
					}
				}
				if (currencyPair == null) {
					log.error("Ended SubscribeID can't find from SubscribeList");
					return;
				}

				MockSubscribeTask subscribeTask = new MockSubscribeTask(currencyPair,
						1);
				Thread subscribeThread = new Thread(subscribeTask);
				subscribeThread.start();
			}
		} catch (Exception e) {
			log.error("Ended SubscribeID,reset subscribe error", e);
		}
	}
}
