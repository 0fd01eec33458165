/*
 * Process-wide singleton holding the gateway's shared mutable state: pending trade requests, the
 * latest bid and offer group per pair written by GKGOHRateCallback, subscription bookkeeping and
 * the connection flag. The maps are concurrent so several threads can use them without extra
 * locking; connection-state changes are synchronized.
 */
package cn.mitavo.jhf.gws.gkgoh.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.util.ChangeCpStatus;
import cn.mitavo.jhf.gws.gkgoh.GKGOHService;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

import quickfix.fix42.MarketDataIncrementalRefresh.NoMDEntries;

public class GKGOHMessageKeeper {
	/**
	 * This is created before the static log field below is assigned, because static initializers
	 * run in textual order, so the constructor must not log.
	 */
	private static GKGOHMessageKeeper _instance = new GKGOHMessageKeeper();
	private ConcurrentHashMap<String, GwCpTradeRequestInfo> requestsCache = null;
	private ConcurrentHashMap<String, NoMDEntries> rateBidMap = null;
	private ConcurrentHashMap<String, NoMDEntries> rateAskMap = null;
	private ConcurrentHashMap<String, Integer> subscribeRetryMap = new ConcurrentHashMap<String, Integer>();
	private ConcurrentHashMap<String, String> subscribeIDMap = new ConcurrentHashMap<String, String>();
	public static final String DEALTYPE_BUY = "BUY";
	public static final String DEALTYPE_SELL = "SELL";
	/**
	 * Volatile so that isConnectOn sees the latest value without locking.
	 */
	private volatile boolean ConnectOn = false;
	private final String end = "End Service";
	private GKGOHMessageKeeper() {
		requestsCache = new ConcurrentHashMap<String, GwCpTradeRequestInfo>();
		rateBidMap = new ConcurrentHashMap<String, NoMDEntries>();
		rateAskMap = new ConcurrentHashMap<String, NoMDEntries>();
	}

	private static Log log = LogUtil.getLog(GKGOHMessageKeeper.class);

	public static GKGOHMessageKeeper getInstance() {
		return _instance;
	}

	public void clearCache() {
		requestsCache.clear();
		rateBidMap.clear();
		rateAskMap.clear();
	}

	/**
	 * Unlike clearCache, this also drops the connection flag and nulls the request and rate maps,
	 * so any later use of them throws NullPointerException. The subscription maps are left
	 * untouched.
	 */
	public void close() {
		requestsCache.clear();
		rateBidMap.clear();
		rateAskMap.clear();
		setConnectOn(false,end);
		requestsCache = null;
		rateBidMap = null;
		rateAskMap = null;
	}

	/**
	 * A removing lookup: each request can be taken once, and a second call with the same key
	 * returns null.
	 */
	public GwCpTradeRequestInfo getRequests(String key) {
		return requestsCache.remove(key);
	}

	public void putRequests(String key, GwCpTradeRequestInfo data) {
		requestsCache.put(key, data);
	}

	public boolean isConnectOn() {
		return ConnectOn;
	}

	public ConcurrentHashMap<String, NoMDEntries> getRateBidMap() {
		return rateBidMap;
	}

	public ConcurrentHashMap<String, Integer> getSubscribeRetryMap() {
		return subscribeRetryMap;
	}

	public ConcurrentHashMap<String, String> getSubscribeIDMap() {
		return subscribeIDMap;
	}

	public ConcurrentHashMap<String, NoMDEntries> getRateAskMap() {
		return rateAskMap;
	}

	public synchronized void setConnectOn(boolean connectOn,String reason) {
		log.info("setConnectOn to "+connectOn+" Reason is "+reason);
		// Only a real change is published to the status sender; repeated calls with the same value
		// just log. If publishing fails, the error is logged and the flag keeps its new value.
		if (connectOn != ConnectOn) {
			ConnectOn = connectOn;
			try {
				ChangeCpStatus.changeStatus(GKGOHProperty.COUNTERPARTY_ID,
						connectOn,reason,
						GKGOHService.getInstance().getStatusSender());
			} catch (GWException e) {
				e.printStackTrace();
				log.error("Change CP status Error", e);
			}

		}
	}

}
