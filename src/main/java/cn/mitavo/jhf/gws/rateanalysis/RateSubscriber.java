package cn.mitavo.jhf.gws.rateanalysis;

import cn.mitavo.jhf.core.jms.SimpleCallback;
import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;

/**
 * A subscriber who will add a SimpleCallback to a SimpleReceiver, and notify
 * those listeners added by user
 * 
 */
public final class RateSubscriber {

	private static final Log LOGGER = LogUtil.getLog(RateSubscriber.class);

	private SimpleReceiver receiver;

	private final String destination;

	private final CopyOnWriteArrayList<RateListener> listeners;

	/**
	 * Listeners are kept in a CopyOnWriteArrayList so that they can be
	 * iterated while others are added or removed.
	 * 
	 * @param destination
	 */
	public RateSubscriber(String destination) {
		this.destination = destination;
		this.listeners = new CopyOnWriteArrayList<RateListener>();
	}

	public void start() throws Exception {
		// The callback reads the shared listeners list when each message arrives. Listeners added
		// before or after start are both notified.
		this.receiver = new SimpleReceiver(this.destination);
		this.receiver.addCallback(new CallbackToListener());
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(this.getClass().getSimpleName() + "."
					+ this.getDestination() + " was successfully started");
		}
	}

	public void stop() throws Exception {
		if (this.receiver != null) {
			this.receiver.close();
			this.receiver = null;
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(this.getClass().getSimpleName() + "."
					+ this.getDestination() + " was successfully stopped");
		}
	}

	public String getDestination() {
		return destination;
	}

	/**
	 * 返回当前RateListener列表的副本
	 * 
	 * @return
	 */
	public List<RateListener> getListeners() {
		// Callers get a copy, so changing it does not register or remove anything.
		List<RateListener> list = new ArrayList<RateListener>();
		list.addAll(this.listeners);
		return list;
	}

	/**
	 * 添加给定的RateListener，已存在或为null时不添加
	 * 
	 * @param listener
	 *            : the rate listener
	 * @return true if the listener was added
	 */
	public synchronized boolean addListener(RateListener listener) {
		// synchronized makes the contains check and the add one step. Two concurrent adds of the
		// same listener therefore register it once.
		if (listener != null) {
			if (!this.listeners.contains(listener)) {
				return this.listeners.add(listener);
			}
		}
		return false;
	}

	/**
	 * remove listener, if contains
	 * 
	 * @param listener
	 * @return true if this list changed as a result of the call
	 */
	public synchronized boolean removeListener(RateListener listener) {
		if (listener != null) {
			return this.listeners.remove(listener);
		}
		return false;
	}

	/**
	 * 把接收到的行情转发给所有RateListener
	 * 
	 */
	private class CallbackToListener implements SimpleCallback {
		@Override
		public void onMessage(Serializable message) {
			// Null messages and messages of any other type are logged and dropped without reaching
			// listeners.
			if (message == null) {
				LOGGER.warn("received a null rate");
				return;
			}
			if (!(message instanceof CpSpotRateInfo)) {
				LOGGER.warn("received an invalid rate: " + message);
				return;
			}
			CpSpotRateInfo rate = (CpSpotRateInfo) message;
			if (LOGGER.isInfoEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append("received a rate, id: ").append(rate.getFxPriceId());
				LOGGER.info(sb.toString());
			}
			// The loop walks a snapshot of the list, so adds or removes during dispatch apply from
			// the next message. An exception from one listener is logged and the remaining
			// listeners still run.
			for (RateListener listener : listeners) {
				try {
					listener.onMessage(getDestination(), rate);
				} catch (Exception e) {
					LOGGER.error(
							"unhandled exception in rate listener, rate: "
									+ rate, e);
				}
			}
		}
	}
}
