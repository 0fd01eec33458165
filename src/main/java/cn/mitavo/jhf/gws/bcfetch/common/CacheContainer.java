/*
 * Holds one shared, lazily created instance that carries a concurrent string-to-string
 * subscription table and a last-updates date string. getInstance is synchronized, so concurrent
 * first calls still create a single instance. The table is returned directly, so callers read and
 * change the live map.
 */
package cn.mitavo.jhf.gws.bcfetch.common;

import cn.mitavo.jhf.core.util.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

public class CacheContainer {

	private static Log log = LogUtil.getLog(CacheContainer.class);
	private static CacheContainer _instance;

	private ConcurrentHashMap<String, String> subcribeTable_;
	private String updatesDate = null;

	public CacheContainer() {
		log.info("starting CacheContainer instance");
		subcribeTable_ = new ConcurrentHashMap<String, String>();
	}

	public ConcurrentHashMap<String, String> getSubcribeTable() {
		return subcribeTable_;
	}

	public synchronized static CacheContainer getInstance() {
		if (_instance == null)
			_instance = new CacheContainer();
		return _instance;
	}

	public String getUpdatesDate() {
		return updatesDate;
	}

	public void setUpdatesDate(String updatesDate) {
		this.updatesDate = updatesDate;
	}
}
