/*
 * Receives FxApi events and can stop up to three attached callbacks. Each listener method here is
 * empty, so connection changes, quotes and messages from the API are ignored; colse stops each
 * callback that was set.
 */
package cn.mitavo.jhf.gws.fetch;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;

import org.apache.commons.logging.Log;

import ratesapi.fx.FxApiListener;
import ratesapi.fx.Quotes;

public class FetchAPIListener implements FxApiListener {
	/**
	 * All three stay null unless a setter is called; DBFectch.connect creates a new listener for
	 * each attempt and sets none of them.
	 */
	private IMessageCallback rateCallback = null;
	private IMessageCallback statusCallback = null;
	private IMessageCallback subscribeCallback = null;
	private static Log log = LogUtil.getLog(FetchAPIListener.class);

	public FetchAPIListener() {
		log.info("Init DeutscheBank API listener");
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

	@Override
	public void onConnectionChanged(int connectionStatus) {
	}

	@Override
	public void onDebug(String message) {
	}

	@Override
	public void onError(String message) {
	}

	@Override
	public void onInfo(String message) {
	}

	@Override
	public void onQuotes(Quotes quotes) {
	}

	@Override
	public void onSubscriptionEnded(String subscriptionId) {
	}

	@Override
	public void onWarning(String message) {
	}

	/**
	 * The null checks let colse run with any subset of callbacks attached.
	 */
	public void colse() {
		if (this.rateCallback != null) {
			this.rateCallback.stop();
		}
		if (this.statusCallback != null) {
			this.statusCallback.stop();
		}
		if (this.subscribeCallback != null) {
			this.subscribeCallback.stop();
		}
	}
}
