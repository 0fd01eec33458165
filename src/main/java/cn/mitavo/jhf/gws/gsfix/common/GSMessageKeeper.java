/*
 * Keeps the gateway's shared in-memory state in one lazily created instance. It holds pending
 * trade and RFQ requests, quote-cancel, subscription retry and subscription ID maps, quote caches
 * including separate bid and ask maps, and a connection flag. The two request getters remove the
 * entry they return, so each stored request can be taken only once. setConnectOn reports a change
 * in counterparty status only when the flag actually flips. close clears and nulls every map, so
 * it must be the last call made on the instance.
 */
package cn.mitavo.jhf.gws.gsfix.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.util.ChangeCpStatus;
import cn.mitavo.jhf.gws.gsfix.GSService;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

import quickfix.fix44.Quote;
import quickfix.fix44.QuoteCancel;

public class GSMessageKeeper {

	private static GSMessageKeeper _instance;

	private ConcurrentHashMap<String, GwCpTradeRequestInfo> requestsCache = null;
	private ConcurrentHashMap<String, QuoteCancel> quoteCancelMap = null;
	private ConcurrentHashMap<String, Integer> subscribeRetryMap = null;
	private ConcurrentHashMap<String, String> subscribeIDMap = null; // quoteReqID-CCY
	private ConcurrentHashMap<String, Quote> quoteCache = null;
	private ConcurrentHashMap<String, Quote> rateBidMap = null;
	private ConcurrentHashMap<String, Quote> rateAskMap = null;
	private ConcurrentHashMap<String, GwQuoteRequestInfo> rfqCache = null;
	public static final String DEALTYPE_BUY = "BUY";
	public static final String DEALTYPE_SELL = "SELL";

	/**
	 * The field is volatile, so isConnectOn sees the latest value without taking a lock. Writes go
	 * through the synchronized setConnectOn.
	 */
	private volatile boolean ConnectOn = false;
	private final String end = "End Service";
	private static Log log = LogUtil.getLog(GSMessageKeeper.class);

	private GSMessageKeeper() {
		requestsCache = new ConcurrentHashMap<String, GwCpTradeRequestInfo>();
		rfqCache = new ConcurrentHashMap<String, GwQuoteRequestInfo>();
		quoteCancelMap = new ConcurrentHashMap<String, QuoteCancel>();
		subscribeRetryMap = new ConcurrentHashMap<String, Integer>();
		subscribeIDMap = new ConcurrentHashMap<String, String>();
		quoteCache = new ConcurrentHashMap<String, Quote>();
		rateBidMap = new ConcurrentHashMap<String, Quote>();
		rateAskMap = new ConcurrentHashMap<String, Quote>();
	}

	public static GSMessageKeeper getInstance() {
		// The instance is created on the first call, and every later call returns that same
		// object.
		if (_instance == null) {
			_instance = new GSMessageKeeper();
		}
		return _instance;
	}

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

	public void close() {
		requestsCache.clear();
		rfqCache.clear();
		quoteCancelMap.clear();
		subscribeRetryMap.clear();
		subscribeIDMap.clear();
		quoteCache.clear();
		rateBidMap.clear();
		rateAskMap.clear();
		// The flag is reset before the maps are nulled. A "disconnected" status is therefore
		// reported, with the "End Service" reason, only if the connection was on.
		setConnectOn(false, end);
		requestsCache = null;
		rfqCache = null;
		quoteCancelMap = null;
		subscribeRetryMap = null;
		subscribeIDMap = null;
		quoteCache = null;
		rateBidMap = null;
		rateAskMap = null;
	}

	/**
	 * Returns the entry and removes it in one step. A second call with the same key returns null.
	 */
	public GwCpTradeRequestInfo getRequests(String key) {
		return requestsCache.remove(key);
	}

	public void putRequests(String key, GwCpTradeRequestInfo data) {
		requestsCache.put(key, data);
	}

	/**
	 * Returns the entry, or null if absent, and drops it from the cache.
	 */
	public GwQuoteRequestInfo getRFQRequests(String key) {
		GwQuoteRequestInfo info = rfqCache.get(key);
		rfqCache.remove(key);
		return info;
	}

	public void putRFQRequests(String key, GwQuoteRequestInfo data) {
		rfqCache.put(key, data);
	}

	public ConcurrentHashMap<String, QuoteCancel> getQuoteCancelMap() {
		return this.quoteCancelMap;
	}

	public boolean isConnectOn() {
		return this.ConnectOn;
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

	/**
	 * Synchronized, so the check and the status notification happen once per real transition.
	 * Setting the same value again only logs. If the status change fails, the error is logged but
	 * the flag keeps its new value.
	 */
	public synchronized void setConnectOn(boolean connectOn, String reason) {
		log.info("setConnectOn to " + connectOn + " Reason is " + reason);
		if (connectOn != this.ConnectOn) {
			this.ConnectOn = connectOn;
			try {
				ChangeCpStatus.changeStatus(GSProperty.COUNTERPARTY_ID, connectOn, reason,
						GSService.getInstance().getStatusSender());
			} catch (GWException e) {
				e.printStackTrace();
				log.error("Change CP status Error", e);
			}
		}
	}

}
