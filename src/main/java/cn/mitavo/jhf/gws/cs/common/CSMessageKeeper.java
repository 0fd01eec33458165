package cn.mitavo.jhf.gws.cs.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.util.ChangeCpStatus;
import cn.mitavo.jhf.gws.cs.CSService;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

import quickfix.fix42.Quote;
import quickfix.fix42.QuoteCancel;

/**
 * This class is a instance class,and it store the map about request before the
 * Statement to Quickfix,map of conn or quote and so on
 *
 */
public class CSMessageKeeper {
	/**
	 * Created by the first getInstance call and then shared by every caller.
	 */
	private static CSMessageKeeper _instance = null;

	// key = CPTrade ID,value = CP Origin cpTradeRequest.
	private ConcurrentHashMap<String, GwCpTradeRequestInfo> requestsCache = null;
	private ConcurrentHashMap<String, QuoteCancel> quoteCancelMap = null;
	private ConcurrentHashMap<String, Integer> subscribeRetryMap = null;
	// subscribeID,currencyPair
	private ConcurrentHashMap<String, String> subscribeIDMap = null;
	// Priceid , Quote
	private ConcurrentHashMap<String, Quote> quoteCache = null;
	// currencypair+dealtype, Quote
	private ConcurrentHashMap<String, Quote> rateBidMap = null;
	private ConcurrentHashMap<String, Quote> rateAskMap = null;
	private ConcurrentHashMap<String, GwQuoteRequestInfo> rfqCache = null;

	public static final String DEALTYPE_BUY = "BUY";
	public static final String DEALTYPE_SELL = "SELL";

	private volatile boolean ConnectOn = false;
	private final String end = "End Service";

	private static Log log = LogUtil.getLog(CSMessageKeeper.class);

	/**
	 * Construct method.
	 */
	private CSMessageKeeper() {
		requestsCache = new ConcurrentHashMap<String, GwCpTradeRequestInfo>();
		rfqCache = new ConcurrentHashMap<String, GwQuoteRequestInfo>();
		quoteCancelMap = new ConcurrentHashMap<String, QuoteCancel>();
		subscribeRetryMap = new ConcurrentHashMap<String, Integer>();
		subscribeIDMap = new ConcurrentHashMap<String, String>();
		quoteCache = new ConcurrentHashMap<String, Quote>();
		rateBidMap = new ConcurrentHashMap<String, Quote>();
		rateAskMap = new ConcurrentHashMap<String, Quote>();
	}

	/**
	 * Returns the shared keeper, creating it on the first call.
	 */
	public static CSMessageKeeper getInstance() {
		if (_instance == null) {
			_instance = new CSMessageKeeper();
		}
		return _instance;
	}

	/**
	 * Clear the Cache.
	 */
	public void clearCache() {
		// Empties every map but keeps the map objects and leaves the connection flag unchanged, so
		// the keeper stays usable.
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
	 * End client/initiator and Clear all cahce.
	 */
	public void close() {
		// Maps are emptied, the disconnect is reported, and then the map references are dropped.
		// After this the getters return null and the request get/put methods throw
		// NullPointerException.
		this.requestsCache.clear();
		this.rfqCache.clear();
		this.quoteCancelMap.clear();
		this.subscribeRetryMap.clear();
		this.subscribeIDMap.clear();
		this.quoteCache.clear();
		this.rateBidMap.clear();
		this.rateAskMap.clear();
		// This reports a status change only if the flag was true, using "End Service" as the
		// reason.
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
	 * Get Cp_Trade_Request,and remove the request From the cache.
	 * 
	 * @param key
	 *            CPCoverID.
	 * @return GwCpTradeRequestInfo
	 */
	public GwCpTradeRequestInfo getRequests(String key) {
		// Read-once lookup: the entry is removed, so a second call with the same key returns null.
		// A null key throws, as ConcurrentHashMap rejects nulls.
		return requestsCache.remove(key);
	}

	/**
	 * Put request into the map.
	 * 
	 * @param key
	 *            ID
	 * @param data
	 *            The cpTrade.
	 */
	public void putRequests(String key, GwCpTradeRequestInfo data) {
		// A null key or value throws. A later put with the same key replaces the stored request.
		this.requestsCache.put(key, data);
	}

	/**
	 * Get GwQuoteRequestInfo which type is requests
	 * 
	 * @param key
	 *            cpRefId
	 * @return requetsInfo.
	 */
	public GwQuoteRequestInfo getRFQRequests(String key) {
		// Read-once, like getRequests: the entry is removed after it is read.
		GwQuoteRequestInfo info = rfqCache.get(key);
		rfqCache.remove(key);
		return info;
	}

	/**
	 * Put the GwQuoteRequestInfo which type is requests
	 * 
	 * @param key
	 *            CpRefId
	 * @param data
	 *            GwQuoteRequestInfo
	 */
	public void putRFQRequests(String key, GwQuoteRequestInfo data) {
		rfqCache.put(key, data);
	}

	/**
	 * The getters return the live maps, not copies, so changes by one caller are seen by all.
	 */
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
		// Only a real change of state is reported to ChangeCpStatus, so repeated calls with the
		// same value only log. If reporting fails, the error is logged and the flag keeps its new
		// value.
		if (connectOn != ConnectOn) {
			this.ConnectOn = connectOn;
			try {
				ChangeCpStatus.changeStatus(CSProperty.COUNTERPARTY_ID,
						connectOn, reason, CSService.getInstance()
								.getStatusSender());
			} catch (GWException e) {
				e.printStackTrace();
				log.error("Change CP status Error", e);
			}
		}
	}
}
