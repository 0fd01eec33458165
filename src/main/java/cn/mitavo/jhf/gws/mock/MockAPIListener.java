/*
 * Receives FxApi events and hands them to three callbacks: the connection status as a string,
 * quotes thinned to one in every QUOTES_SPEAD, and the ids of ended subscriptions. A callback that
 * was never set throws inside the try and is only logged. colse stops whichever callbacks are set.
 */
package cn.mitavo.jhf.gws.mock;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;

import org.apache.commons.logging.Log;

import ratesapi.fx.FxApiListener;
import ratesapi.fx.Quotes;

public class MockAPIListener implements FxApiListener {

	// FxApi listener

	private IMessageCallback rateCallback = null;

	private IMessageCallback statusCallback = null;

	private IMessageCallback subscribeCallback = null;

	private static Log log = LogUtil.getLog(MockAPIListener.class);

	private int count = 0;

	private int speadBand = 0;

	MockAPIListener() {
		speadBand = MockProperty.QUOTES_SPEAD;
	}

	public void setRateCallback(IMessageCallback rateCallback) {
		this.rateCallback = rateCallback;
	}

	public void setStatusCallback(IMessageCallback statusCallback) {
		this.statusCallback = statusCallback;
	}

	public void setSubscribeCallback(IMessageCallback subscribeCallback) {
		this.subscribeCallback = subscribeCallback;
	}

	public void onConnectionChanged(int connectionStatus) {
		try {
			log.info("Mock API connect status changed");
			statusCallback.dealItem(String.valueOf(connectionStatus));
		} catch (Exception e) {
			log.error("onConnectionChanged error", e);
		}
	}

	public void onQuotes(Quotes quotes) {
		try {
			// only every speadBand-th quote is passed on
			if (++count == speadBand) {
				rateCallback.dealItem(quotes);
				// The reset follows dealItem, so if the callback throws, count stays at speadBand
				// and the next quotes overshoot it.
				count = 0;
			}
		} catch (Exception e) {
			log.error("onQuotes error", e);
		}
	}

	public void onSubscriptionEnded(String subscriptionId) {
		try {
			log.info("Mock API subscript ended, endedID:" + subscriptionId);
			subscribeCallback.dealItem(subscriptionId);
		} catch (Exception e) {
			log.error("onSubscriptionEnded error", e);
		}
	}

	public void onDebug(String message) {
	}

	public void onInfo(String message) {
	}

	public void onWarning(String message) {
	}

	public void onError(String message) {
	}

	public void colse() {
		if (rateCallback != null) {
			rateCallback.stop();
		}
		if (statusCallback != null) {
			statusCallback.stop();
		}
		if (subscribeCallback != null) {
			subscribeCallback.stop();
		}
	}

}
