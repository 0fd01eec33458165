/*
 * A process-wide singleton that holds the in-flight state of the counterparty link: cached trade
 * and RFQ requests, quotes, quote cancels, per-pair subscription retry counts and a connected
 * flag. Trade and RFQ requests are one-shot, because reading one removes it, so each key is
 * matched once. The quote, cancel and retry tables are handed out live and changed by callers.
 * setConnectOn reports each real change of the flag through ChangeCpStatus, and close ends the
 * instance with a disconnect report before dropping the tables.
 */
package cn.mitavo.jhf.gws.lb.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.util.ChangeCpStatus;
import cn.mitavo.jhf.gws.lb.LBService;

import java.util.Hashtable;

import org.apache.commons.logging.Log;

import quickfix.fix44.Quote;
import quickfix.fix44.QuoteCancel;

public class LBMessageKeeper {
	// 用于保存交易请求的信息：
	private Hashtable<String, GwCpTradeRequestInfo> requestsCache = null; // 缓存Trade请求

	private Hashtable<String, QuoteCancel> quoteCancelMap = null;

	/**
	 * Keyed by currency pair; FixUtil puts 0 here for each pair it subscribes.
	 */
	private Hashtable<String, Integer> subscribeRetryMap = null;

	private Hashtable<String, GwQuoteRequestInfo> rfqCache = null; // 缓存RFQ请求

	private Hashtable<String, Quote> quoteCache = null; // 缓存Quote

	private Hashtable<String, Quote> quoteRFQCache = null; // 缓存Quote

	private static LBMessageKeeper _instance = null;

	public final static String DEALTYPE_BUY = "BUY";

	public final static String DEALTYPE_SELL = "SELL";

	/**
	 * volatile so that isConnectOn sees a change made on another thread without locking.
	 */
	private volatile boolean ConnectOn = false;
	
	private final String end = "End Service";

	private static Log log = LogUtil.getLog(LBMessageKeeper.class);

	private LBMessageKeeper() {
		requestsCache = new Hashtable<String, GwCpTradeRequestInfo>();
		rfqCache = new Hashtable<String, GwQuoteRequestInfo>();
		quoteCache = new Hashtable<String, Quote>();
		quoteRFQCache = new Hashtable<String, Quote>();
		quoteCancelMap = new Hashtable<String, QuoteCancel>();
		subscribeRetryMap = new Hashtable<String, Integer>();
	}

	public synchronized static LBMessageKeeper getInstance() {
		if (_instance == null) {
			_instance = new LBMessageKeeper();
		}
		return _instance;
	}

	/**
	 * Empties the tables but keeps them, and leaves the connected flag alone, unlike close.
	 */
	public void clearCache() {

		requestsCache.clear();
		rfqCache.clear();
		quoteCache.clear();
		quoteRFQCache.clear();
		quoteCancelMap.clear();
		subscribeRetryMap.clear();

	}

	public void close() {
		requestsCache.clear();
		rfqCache.clear();
		quoteCancelMap.clear();
		subscribeRetryMap.clear();
		quoteCache.clear();
		quoteRFQCache.clear();

		setConnectOn(false, end);

		// Set to null after clearing, so close is final for this instance.
		requestsCache = null;
		rfqCache = null;
		quoteCancelMap = null;
		subscribeRetryMap = null;
		quoteCache = null;
		quoteRFQCache = null;
	}

	/**
	 * Get and remove happen under one lock, so two threads asking for the same key can't both
	 * receive the request; the later one gets null.
	 */
	public synchronized GwCpTradeRequestInfo getRequests(String key) {
		GwCpTradeRequestInfo result = requestsCache.get(key);
		requestsCache.remove(key);
		return result;
	}

	public synchronized void putRequests(String key, GwCpTradeRequestInfo data) {
		requestsCache.put(key, data);
	}

	public synchronized GwQuoteRequestInfo getRFQRequests(String key) {
		GwQuoteRequestInfo result = rfqCache.get(key);
		rfqCache.remove(key);
		return result;
	}

	public synchronized void putRFQRequests(String key, GwQuoteRequestInfo data) {
		rfqCache.put(key, data);
	}

	/**
	 * synchronized only guards handing out the reference; callers then work on the Hashtable
	 * directly, whose individual calls are each synchronized.
	 */
	public synchronized Hashtable<String, QuoteCancel> getQuoteCancelMap() {
		return quoteCancelMap;
	}

	public boolean isConnectOn() {
		return ConnectOn;
	}

	public Hashtable<String, Integer> getSubscribeRetryMap() {
		return subscribeRetryMap;
	}

	public synchronized Hashtable<String, Quote> getQuoteMap() {
		return quoteCache;
	}

	public synchronized Hashtable<String, Quote> getQuoteRFQMap() {
		return quoteRFQCache;
	}

	public void setConnectOn(boolean connectOn, String Reason) {
		log.info("setConnectOn to " + connectOn + " Reason is " + Reason);
		// Only a real change is reported: setting true while already true just logs. The flag is
		// updated before the report, so it stays changed even if ChangeCpStatus throws
		// GWException.
		if (connectOn != ConnectOn) {
			ConnectOn = connectOn;
			try {
				ChangeCpStatus.changeStatus(LBProperty.COUNTERPARTY_ID, connectOn, Reason, LBService.getInstance()
						.getStatusSender());
			} catch (GWException e) {
				e.printStackTrace();
				log.error(GwErrorCodeHelper.getMessage("GAL0009"), e);
			}
		}
	}
}
