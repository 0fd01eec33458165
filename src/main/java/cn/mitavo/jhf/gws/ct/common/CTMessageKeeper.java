/*
 * Holds the gateway's in-memory state for one counterparty link: pending trade requests keyed by
 * price ID, pending quote requests keyed by client order ID, caches of quotes, quote cancels and
 * execution reports, the subscription ID and retry maps, and a connection flag. One instance is
 * shared through getInstance. The put and take pairs pass requests from the sending side to the
 * reply side. The other maps are handed out live, so callers read and write them directly.
 * setConnectOn reports each change of the flag to the status sender.
 */
package cn.mitavo.jhf.gws.ct.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.util.ChangeCpStatus;
import cn.mitavo.jhf.gws.ct.CTService;

import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

import quickfix.fix44.ExecutionReport;
import quickfix.fix44.Quote;
import quickfix.fix44.QuoteCancel;

public class CTMessageKeeper {
	
	private static CTMessageKeeper _instance = null;
	
	/**
	 * These session tables are static, so all code shares them whatever the instance, and neither
	 * clearCache nor close touches them.
	 */
	public static ConcurrentHashMap<String, Object> tcpSessionTable = new ConcurrentHashMap<String, Object>();
	public static ConcurrentHashMap<String, Object> udpSessionTable = new ConcurrentHashMap<String, Object>();
	
	private Hashtable<String, GwCpTradeRequestInfo> requestsCache = null;

	private Hashtable<String, QuoteCancel> quoteCancelMap = null;	
	
	private Hashtable<String, Integer> subscribeRetryMap = null;
	
	private Hashtable<String, String> subscribeIDMap = null;
		
	private Hashtable<String, GwQuoteRequestInfo> rfqCache = null;
	
	private Hashtable<String, Quote> quoteCache = null;
	
	private Hashtable<String, Quote> quoteRFQCache = null;
	
	private Hashtable<String, ExecutionReport> tradeStatusCache = null;
	
	public static final String DEALTYPE_BUY = "BUY";
	
	public static final String DEALTYPE_SELL = "SELL";	
	
	/**
	 * Volatile so a change made by setConnectOn is seen by threads that call isConnectOn without
	 * locking.
	 */
	private volatile boolean ConnectOn = false;

	private static Log log = LogUtil.getLog(CTMessageKeeper.class);
	
	private CTMessageKeeper(){
		this.requestsCache = new Hashtable<String, GwCpTradeRequestInfo>();
		
		this.rfqCache = new Hashtable<String, GwQuoteRequestInfo>();
		
		this.quoteCache = new Hashtable<String, Quote>();
		
		this.quoteRFQCache = new Hashtable<String, Quote>();
		
		this.quoteCancelMap = new Hashtable<String, QuoteCancel>();
		
		this.subscribeRetryMap = new Hashtable<String, Integer>();
		
		this.subscribeIDMap = new Hashtable<String,String>();
		
		this.tradeStatusCache = new Hashtable<String, ExecutionReport>();
	}
	
	public static CTMessageKeeper getInstance(){
		if(_instance == null){
			_instance = new CTMessageKeeper();
		}
		return _instance;
	}
	
	public void clearCache(){
		requestsCache.clear();	
		rfqCache.clear();	
		quoteCache.clear();
		quoteRFQCache.clear();
		quoteCancelMap.clear();
		subscribeRetryMap.clear();
		subscribeIDMap.clear();
		tradeStatusCache.clear();
	}
	
	/**
	 * Unlike clearCache, this also sets every map to null. Because getInstance keeps returning
	 * this same object, any cache method called afterwards throws NullPointerException.
	 */
	public void close(){
		
		requestsCache.clear();	
		rfqCache.clear();
		quoteCancelMap.clear();
		subscribeRetryMap.clear();
		subscribeIDMap.clear();
		quoteCache.clear();
		quoteRFQCache.clear();
		tradeStatusCache.clear();
		
		
		requestsCache = null;	
		rfqCache = null;
		quoteCancelMap = null;
		subscribeRetryMap = null;
		subscribeIDMap = null;
		quoteCache = null;
		quoteRFQCache = null;
		tradeStatusCache = null;
	}

	
	/**
	 * The entry is removed as it is read, so a second call with the same price ID returns null,
	 * and so does a price ID that was never put.
	 */
	public synchronized GwCpTradeRequestInfo getRequests(String PriceId) {
		
		GwCpTradeRequestInfo infoCopy = requestsCache.get(PriceId);
		requestsCache.remove(PriceId);
		return infoCopy;
	}

	public synchronized void putRequests(String PriceId,
			GwCpTradeRequestInfo infoCopy) {
		
		requestsCache.put(PriceId, infoCopy);
	}
	
	/**
	 * Works the same one-shot way as getRequests, keyed by client order ID.
	 */
	public synchronized GwQuoteRequestInfo getRFQRequests(String cOrderId) {
		
		GwQuoteRequestInfo infoCopy = rfqCache.get(cOrderId);
		rfqCache.remove(cOrderId);
		return infoCopy;
	}

	public synchronized void putRFQRequests(String cOrderId, GwQuoteRequestInfo infoCopy) {
		
		rfqCache.put(cOrderId,infoCopy);
	}

	
	/**
	 * Returns the live map, not a copy. The synchronized keyword only guards fetching the
	 * reference; later reads and writes rely on Hashtable's own locking.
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

	public Hashtable<String, String> getSubscribeIDMap() {
		return subscribeIDMap;
	}
	
	public synchronized Hashtable<String, Quote> getQuoteMap() {
		return quoteCache;
	}

	public synchronized Hashtable<String, Quote> getQuoteRFQMap() {
		return quoteRFQCache;
	}
	
	public synchronized Hashtable<String, ExecutionReport> getTradeStatusCache(){
		return tradeStatusCache;
	}
	
	public void setConnectOn(boolean connectOn, String reason) {
		log.info("setConnectOn to " + connectOn + " Reason is " + reason);
		// Only a real change is forwarded, so repeated calls with the same value just log. The
		// flag is updated before the status call, so it keeps the new value even when changeStatus
		// throws and the error is only logged.
		if (connectOn != ConnectOn) {
			ConnectOn = connectOn;
			try {
				ChangeCpStatus.changeStatus(CTProperty.COUNTERPARTY_ID,connectOn, reason, CTService.getInstance().getStatusSender());

			} catch (GWException e) {
				e.printStackTrace();
				log.error("Change CP status Error", e);
			}
		}
	}
	
}
