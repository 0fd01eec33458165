/*
 * Holds the mock gateway's shared state in one lazily created instance: connection and
 * subscription flags, a String-to-String subscription map and a rate cache map keyed by currency
 * pair. Setting the connection flag also pushes the counterparty status through MockService's
 * status sender.
 */
package cn.mitavo.jhf.gws.mock;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.util.ChangeCpStatus;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;

import java.util.Hashtable;

import org.apache.commons.logging.Log;

public class MockAPIControlData {

	private final static Log log = LogUtil.getLog(MockAPIControlData.class);

	private static MockAPIControlData _instance;

	private boolean connectOn = false;

	private boolean SubscribeOn = false;

	private Hashtable<String, String> subscribeMap = new Hashtable<String, String>();

	private Hashtable<String, CountLimitCache> rateMap = new Hashtable<String, CountLimitCache>();

	private MockAPIControlData() {

	}

	public synchronized static MockAPIControlData getInstance() {
		if (_instance == null) {
			_instance = new MockAPIControlData();
		}
		return _instance;

	}

	/**
	 * Both maps become null after this, so later calls to getSubscribeMap or getRateMap return
	 * null.
	 */
	public void clear() {
		if (subscribeMap != null) {
			subscribeMap.clear();
			subscribeMap = null;
		}
		if (rateMap != null) {
			rateMap.clear();
			rateMap = null;
		}
	}

	public boolean isConnectOn() {
		return connectOn;
	}

	public void setConnectOn(boolean connectOn, String reason) {
		this.connectOn = connectOn;
		// The flag is kept even when the status update throws GWException; that error is only
		// printed and logged.
		try {
			ChangeCpStatus.changeStatus(MockProperty.COUNTERPARTY_ID,
					connectOn, reason, MockService.getInstance()
							.getStatusSender());
		} catch (GWException e) {
			e.printStackTrace();
			log.error("Change GW-DB status Error", e);
		}
	}

	public boolean isSubscribeOn() {
		return SubscribeOn;
	}

	public void setSubscribeOn(boolean subscribeOn) {
		SubscribeOn = subscribeOn;
	}

	public Hashtable<String, String> getSubscribeMap() {
		return subscribeMap;
	}

	public Hashtable<String, CountLimitCache> getRateMap() {
		return rateMap;
	}

}
