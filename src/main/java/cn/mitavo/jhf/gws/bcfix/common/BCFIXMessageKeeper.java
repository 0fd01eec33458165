/*
 * Holds the shared in-memory state of the BCFIX gateway in one lazily created instance: pending
 * trade and RFQ requests keyed by string, quote subscription IDs and retry counts, and cached
 * quotes, all in concurrent maps. Trade and RFQ entries are taken out once by their getters, while
 * the other maps are handed out directly for callers to read and change. setConnectOn tracks
 * whether the counterparty link is up and reports each change through ChangeCpStatus. clearCache
 * empties everything but keeps the instance usable, whereas close empties and then drops the maps,
 * so close must be the last call on the instance.
 */
package cn.mitavo.jhf.gws.bcfix.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bcfix.BCFIXService;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.util.ChangeCpStatus;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

import quickfix.fix42.Quote;
import quickfix.fix42.QuoteCancel;

public class BCFIXMessageKeeper {
	private static BCFIXMessageKeeper _instance;

	private ConcurrentHashMap<String, GwCpTradeRequestInfo> requestsCache = null;
	private ConcurrentHashMap<String, QuoteCancel> quoteCancelMap = null;
	private ConcurrentHashMap<String, Integer> subscribeRetryMap = null;
	private ConcurrentHashMap<String, String> subscribeIDMap = null;
	private ConcurrentHashMap<String, Quote> quoteCache = null;
	private ConcurrentHashMap<String, Quote> rateBidMap = null;
	private ConcurrentHashMap<String, Quote> rateAskMap = null;
	private ConcurrentHashMap<String, GwQuoteRequestInfo> rfqCache = null;
	public static final String DEALTYPE_BUY = "BUY";
	public static final String DEALTYPE_SELL = "SELL";
	/**
	 * Volatile so that isConnectOn sees the latest value without locking, while all writes go
	 * through the synchronized setConnectOn.
	 */
	private volatile boolean ConnectOn = false;
	private final String end = "End Service";
	private static Log log = LogUtil.getLog(BCFIXMessageKeeper.class);
	private BCFIXMessageKeeper() {
		requestsCache = new ConcurrentHashMap<String, GwCpTradeRequestInfo>();
		rfqCache = new ConcurrentHashMap<String, GwQuoteRequestInfo>();
		quoteCancelMap = new ConcurrentHashMap<String, QuoteCancel>();
		subscribeRetryMap = new ConcurrentHashMap<String, Integer>();
		subscribeIDMap = new ConcurrentHashMap<String, String>();
		quoteCache = new ConcurrentHashMap<String, Quote>();
		rateBidMap = new ConcurrentHashMap<String, Quote>();
		rateAskMap = new ConcurrentHashMap<String, Quote>();
	}

	public static BCFIXMessageKeeper getInstance() {
		if (_instance == null) {
			_instance = new BCFIXMessageKeeper();
		}
		return _instance;
	}

	/**
	 * Empties every map but keeps the map objects, unlike close, so the instance stays usable for
	 * a new session.
	 */
	public void clearCache() {
		requestsCache.clear();
		rfqCache.clear();
		quoteCancelMap.clear();
		subscribeRetryMap.clear();
		subscribeIDMap.clear();
		quoteCache.clear();
		rateBidMap.clear();
		rateAskMap.clear();
	}

	/**
	 * Clears all caches, marks the connection as off and releases the maps.
	 */
	public void close() {
		requestsCache.clear();
		rfqCache.clear();
		quoteCancelMap.clear();
		subscribeRetryMap.clear();
		subscribeIDMap.clear();
		quoteCache.clear();
		rateBidMap.clear();
		rateAskMap.clear();
		// Runs before the maps are set to null; if the link was up, this reports it as down with
		// the reason End Service.
		setConnectOn(false,end);
		requestsCache = null;
		rfqCache = null;
		quoteCancelMap = null;
		subscribeRetryMap = null;
		subscribeIDMap = null;
		quoteCache = null;
		rateBidMap = null;
		rateAskMap = null;
	}

	// Returns the cached request and removes it from the cache
	public GwCpTradeRequestInfo getRequests(String key) {
		// remove returns the value and deletes it in one step, so each request can be taken out
		// only once; an unknown key gives null.
		return requestsCache.remove(key);
	}

	public void putRequests(String key, GwCpTradeRequestInfo value) {
		requestsCache.put(key, value);
	}
	
	// Returns the cached RFQ request and removes it from the cache
	public GwQuoteRequestInfo getRFQRequests(String key) {
		// Unlike getRequests, this reads and removes in two separate steps.
		GwQuoteRequestInfo info = rfqCache.get(key);
		rfqCache.remove(key);
		return info;
	}

	public void putRFQRequests(String key, GwQuoteRequestInfo value) {
		rfqCache.put(key, value);
	}
	
	public ConcurrentHashMap<String, QuoteCancel> getQuoteCancelMap() {
		return quoteCancelMap;
	}
	
	public boolean isConnectOn() {
		return ConnectOn;
	}

	public ConcurrentHashMap<String, Integer> getSubscribeRetryMap() {
		return subscribeRetryMap;
	}

	public ConcurrentHashMap<String, String> getSubscribeIDMap() {
		return subscribeIDMap;
	}

	public ConcurrentHashMap<String, Quote> getQuoteMap() {
		return quoteCache;
	}

	public ConcurrentHashMap<String, Quote> getRateBidMap() {
		return rateBidMap;
	}

	public ConcurrentHashMap<String, Quote> getRateAskMap() {
		return rateAskMap;
	}

	public synchronized void setConnectOn(boolean connectOn, String reason) {
		log.info("setConnectOn to " + connectOn + " Reason is " + reason);
		// Only a real change is stored and reported: calling with true twice logs both calls but
		// sends one status change. If reporting fails, the new value is kept and the error is only
		// logged.
		if (connectOn != ConnectOn) {
			ConnectOn = connectOn;
			try {
				ChangeCpStatus.changeStatus(
						BCFIXProperty.COUNTERPARTY_ID, connectOn, reason,
						BCFIXService.getInstance().getStatusSender());
			} catch (GWException e) {
				e.printStackTrace();
				log.error("Change CP status Error", e);
			}
		}
	}
}
