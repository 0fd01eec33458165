/*
 * Keeps the gateway's shared in-memory caches in one lazily created singleton. One untyped map for
 * RFQ acknowledgements is wrapped by null-tolerant put, remove, get and contains methods. Typed
 * maps for trade requests, subscriptions, raw pushed rates and sent rates are handed out directly.
 * All five maps are concurrent and are created together in the constructor.
 */
package cn.mitavo.jhf.gws.bc.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

/**
 * 描述 缓存容器对象 <br>
 */
public class CacheContainer {
	private static Log log = LogUtil.getLog(CacheContainer.class);

	/**
	 * Raw typed so that keys and values of any type can be stored through the Object-based methods
	 * below.
	 */
	private ConcurrentHashMap ackRFQTable_;

	private ConcurrentHashMap<String, GwCpTradeRequestInfo> ackTradeTable_;

	private ConcurrentHashMap<String, String> subcribeTable_;

	private ConcurrentHashMap<String, CountLimitCache> rateMap; // 原始推送数据缓存

	private ConcurrentHashMap<String, CountLimitCache> rateSendedMap; // 已发送数据缓存

	public CacheContainer() {
		log.info("starting CacheContainer instance");
		ackRFQTable_ = new ConcurrentHashMap();
		ackTradeTable_ = new ConcurrentHashMap<String, GwCpTradeRequestInfo>();
		subcribeTable_ = new ConcurrentHashMap<String, String>();
		rateMap = new ConcurrentHashMap<String, CountLimitCache>();
		rateSendedMap = new ConcurrentHashMap<String, CountLimitCache>();
	}

	public void putElement(Object key, Object value) {
		// ConcurrentHashMap rejects null keys and values with NullPointerException, so such calls
		// are silently ignored instead.
		if (key == null || value == null) {
			return;
		}
		ackRFQTable_.put(key, value);
	}

	public void removeElement(Object key) {
		if (key == null) {
			return;
		}
		// A remove for an absent key returns without touching the map.
		if (!isContainsKey(key)) {
			return;
		}
		ackRFQTable_.remove(key);
	}

	public Object getElement(Object key) {
		return ackRFQTable_.get(key);
	}

	public boolean isContainsKey(Object key) {
		return ackRFQTable_.containsKey(key);
	}

	/**
	 * Returns the live map; callers read and update it in place.
	 */
	public ConcurrentHashMap<String, CountLimitCache> getRateMap() {
		return rateMap;
	}

	public ConcurrentHashMap<String, CountLimitCache> getRateSendedMap() {
		return rateSendedMap;
	}

	public ConcurrentHashMap<String, String> getSubcribeTable() {
		return subcribeTable_;
	}

	public ConcurrentHashMap<String, GwCpTradeRequestInfo> getTradeTable() {
		return ackTradeTable_;
	}

	private static CacheContainer _instance;

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public synchronized static CacheContainer getInstance() {
		if (_instance == null) {
			_instance = new CacheContainer();
		}
		return _instance;
	}

}
