/*
 * Holds the gateway's shared state in a singleton created on first request. That state is caches
 * of pending trade requests, RFQ requests, quote cancels and quotes, per-pair subscription flags
 * and retry counts, and the connection flag. Trade and RFQ requests are taken once: each getter
 * removes the entry it returns. clearCache empties every table, while close also reports the
 * connection down and nulls the tables, so any table access afterwards throws
 * NullPointerException.
 */
package cn.mitavo.jhf.gws.sa.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.util.ChangeCpStatus;
import cn.mitavo.jhf.gws.sa.SAService;

import java.util.Hashtable;

import org.apache.commons.logging.Log;

import quickfix.fix43.Quote;
import quickfix.fix43.QuoteCancel;

public class SAMessageKeeper {
	private static SAMessageKeeper _instance = null;
	private Hashtable<String, GwCpTradeRequestInfo> requestsCache = null;
	private Hashtable<String, QuoteCancel> quoteCancelMap = null;
	private Hashtable<String, Integer> subscribeRetryMap = null;
	private Hashtable<String, Boolean> subscribeMap = null;
	private Hashtable<String, Quote> quoteCache = null;
	private Hashtable<String, GwQuoteRequestInfo> rfqCache = null;

	// トレードステート
	public static final String DEALTYPE_BUY = "BUY";
	public static final String DEALTYPE_SELL = "SELL";

	/**
	 * volatile so a change made by one thread is seen by isConnectOn in others.
	 */
	private volatile boolean ConnectOn = false;

	private final String end = "End Service";

	private static Log log = LogUtil.getLog(SAMessageKeeper.class);

	private SAMessageKeeper() {
		requestsCache = new Hashtable<String, GwCpTradeRequestInfo>();
		rfqCache = new Hashtable<String, GwQuoteRequestInfo>();
		quoteCancelMap = new Hashtable<String, QuoteCancel>();
		subscribeRetryMap = new Hashtable<String, Integer>();
		subscribeMap = new Hashtable<String, Boolean>();
		quoteCache = new Hashtable<String, Quote>();
	}

	public static SAMessageKeeper getInstance() {
		if (_instance == null) {
			_instance = new SAMessageKeeper();
		}
		return _instance;
	}

	public void clearCache() {
		requestsCache.clear();
		rfqCache.clear();
		quoteCancelMap.clear();
		subscribeRetryMap.clear();
		subscribeMap.clear();
		quoteCache.clear();
	}

	public void close() {
		requestsCache.clear();
		rfqCache.clear();
		quoteCancelMap.clear();
		subscribeRetryMap.clear();
		subscribeMap.clear();
		quoteCache.clear();

		// Reports the link down, only if it was up, with the reason "End Service", before the
		// tables are nulled.
		setConnectOn(false, end);
		requestsCache = null;
		rfqCache = null;
		quoteCancelMap = null;
		subscribeRetryMap = null;
		subscribeMap = null;
		quoteCache = null;
	}

	/**
	 * Remove-on-read: a second call with the same key returns null.
	 */
	public synchronized GwCpTradeRequestInfo getRequests(String key) {
		GwCpTradeRequestInfo info = requestsCache.get(key);
		requestsCache.remove(key);
		return info;
	}

	public synchronized void putRequests(String key, GwCpTradeRequestInfo data) {
		requestsCache.put(key, data);
	}

	public synchronized GwQuoteRequestInfo getRFQRequests(String key) {
		GwQuoteRequestInfo info = rfqCache.get(key);
		rfqCache.remove(key);
		return info;
	}

	public synchronized boolean hasRFQRequests(String key) {
		return rfqCache.containsKey(key);
	}

	public synchronized void putRFQRequests(String key, GwQuoteRequestInfo data) {
		rfqCache.put(key, data);
	}

	public synchronized Hashtable<String, QuoteCancel> getQuoteCancelMap() {
		return quoteCancelMap;
	}

	public boolean isConnectOn() {
		return ConnectOn;
	}

	/**
	 * Returns the live table itself, so callers read and write the shared counts directly.
	 */
	public Hashtable<String, Integer> getSubscribeRetryMap() {
		return subscribeRetryMap;
	}

	public Hashtable<String, Boolean> getSubscribeMap() {
		return subscribeMap;
	}

	public synchronized Hashtable<String, Quote> getQuoteMap() {
		return quoteCache;
	}

	/**
	 * Only a real change is stored and reported through ChangeCpStatus; setting the current value
	 * again just logs. If reporting fails, the flag keeps its new value and the error is logged.
	 */
	public void setConnectOn(boolean connectOn, String reason) {
		log.info("setConnectOn to " + connectOn + " Reason is " + reason);

		if (connectOn != ConnectOn) {
			ConnectOn = connectOn;
			try {
				ChangeCpStatus.changeStatus(SAProperty.COUNTERPARTY_ID,
						connectOn, reason, SAService.getInstance()
								.getStatusSender());
			} catch (GWException e) {
				e.printStackTrace();
				log.error("Change CP status Error", e);
			}
		}
	}
}
