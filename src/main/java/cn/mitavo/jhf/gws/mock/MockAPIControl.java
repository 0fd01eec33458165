/*
 * Drives the mock rate API. connect copies the configuration onto the shared FxApi instance,
 * connects it with MockService's listener and records the connection state in MockAPIControlData.
 * subscribe, resetSubscribe and unsubscribe each start one MockSubscribeTask thread per currency
 * pair, passing 1, 3 or 2, then set the subscription flag without waiting for those threads.
 */
package cn.mitavo.jhf.gws.mock;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.service.APIControlable;
import cn.mitavo.jhf.gws.common.service.SpotSubscribeable;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;

import ratesapi.fx.FxApi;

public class MockAPIControl implements APIControlable, SpotSubscribeable {

	private MockService service = null;

	private FxApi api = null;

	private static Log log = LogUtil.getLog(MockAPIControl.class);

	MockAPIControl() {
		log.info("Init Mock API Control");
		service = MockService.getInstance();
		api = FxApi.getInstance();
	}

	public void disconnect() {
		try {
			log.info("Set Mock ConnectOn is false");
			// The flag and counterparty status are set before api.disconnect, so they read closed
			// even if disconnect then throws; that exception is only logged.
			MockAPIControlData.getInstance().setConnectOn(false,"GW-Mock Closed");
			log.info("Mock API disconnect");
			api.disconnect();
		} catch (Exception e) {
			log.error("Mock API disconnect error", e);
		}
	}

	public boolean connect() {
		try {
			log.info("Mock API Connection");
			Properties apiConfig = MockProperty.getAPIconfig();
			Iterator iter = apiConfig.entrySet().iterator();

			// A key or value that is not a String fails the cast, lands in the catch and makes
			// connect return false.
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				api.setProperty((String) entry.getKey(), (String) entry
						.getValue());
			}
			int connectRetryCount = MockProperty.CONN_COUNT;
			boolean okFlg = false;
			// Status 1 or 2 is logged and retried; any other status sets the connection on and
			// returns true at once. With MockProperty.CONN_COUNT at 0 or below, no attempt is made
			// and false is returned.
			for (int i = 0; i < connectRetryCount; i++) {
				int apiConnectStatus = api.connect(service.getMockListener());
				switch (apiConnectStatus) {
				case 1:
					log.error("Mock API Connect failed:DISCONNECTED");
					break;
				case 2:
					log.error("Mock API Connect failed:UNAVAILABLE");
					break;
				default:
					log.info("Set Mock ConnectOn is true");
					MockAPIControlData.getInstance().setConnectOn(true,"Connected");
					okFlg = true;
					return okFlg;
				}
			}
			// Reached only after every attempt returned 1 or 2; connectOn is not changed here and
			// keeps its earlier value.
			return okFlg;
		} catch (Exception e) {
			log.error("Mock API Connect error", e);
			return false;
		}
	}

	public void resetSubscribe(Object spotSubscribeParama) {
		try {
			// The parameter must be a List of String pairs; anything else throws
			// ClassCastException, which is logged, and the flag is left unchanged.
			List currencyPairList = (List)spotSubscribeParama;
			int currencyPairCount = currencyPairList.size();
			MockSubscribeTask[] subscribe = new MockSubscribeTask[currencyPairCount];
			Thread[] subscribeThread = new Thread[currencyPairCount];
			for (int i = 0; i < currencyPairCount; i++) {
				String currencyPair = (String) currencyPairList.get(i);
				subscribe[i] = new MockSubscribeTask(currencyPair,
						3);
				subscribeThread[i] = new Thread(subscribe[i]);
				subscribeThread[i].start();
			}
			// Set once the threads have started, not when they finish, so it says nothing about
			// whether each subscription succeeded.
			MockAPIControlData.getInstance().setSubscribeOn(true);
		} catch (Exception e) {
			log.error("Reset subscribe error", e);
		}

	}

	public void unsubscribe(Object subscribeParam) {
		try {
			List currencyPairList = (List)subscribeParam;
			int currencyPairCount = currencyPairList.size();
			MockSubscribeTask[] subscribe = new MockSubscribeTask[currencyPairCount];
			Thread[] subscribeThread = new Thread[currencyPairCount];
			for (int i = 0; i < currencyPairCount; i++) {
				String currencyPair = (String) currencyPairList.get(i);
				subscribe[i] = new MockSubscribeTask(currencyPair,
						2);
				subscribeThread[i] = new Thread(subscribe[i]);
				subscribeThread[i].start();
			}
			// Cleared as soon as the unsubscribe threads have started, before any of them has run.
			MockAPIControlData.getInstance().setSubscribeOn(false);
		} catch (Exception e) {
			log.error("unsubscribe error", e);
		}

	}

	public void subscribe(Object subscribeParam) {
		try {
			List currencyPairList = (List)subscribeParam;
			int currencyPairCount = currencyPairList.size();
			MockSubscribeTask[] subscribe = new MockSubscribeTask[currencyPairCount];
			Thread[] subscribeThread = new Thread[currencyPairCount];
			for (int i = 0; i < currencyPairCount; i++) {
				String currencyPair = (String) currencyPairList.get(i);
				subscribe[i] = new MockSubscribeTask(currencyPair,
						1);
				subscribeThread[i] = new Thread(subscribe[i]);
				subscribeThread[i].start();
			}
			MockAPIControlData.getInstance().setSubscribeOn(true);
		} catch (Exception e) {
			log.error("Subscribe error", e);
		}
	}

	public FxApi getApi() {
		return api;
	}

}
