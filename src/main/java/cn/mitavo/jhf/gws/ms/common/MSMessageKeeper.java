/*
 * Holds the MS gateway's shared in-memory state: pending trade and RFQ requests, quote cancels,
 * subscription ids and retry counts, cached quotes, the latest bid and ask Quote per pair, and the
 * counterparty connection flag. One lazily created instance is shared, and other classes read and
 * write the maps directly through the getters. clearCache empties every map. close also turns the
 * connection flag off and then drops the maps.
 */
package cn.mitavo.jhf.gws.ms.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.util.ChangeCpStatus;
import cn.mitavo.jhf.gws.ms.MSService;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

import quickfix.fix42.Quote;
import quickfix.fix42.QuoteCancel;

/**
 * Description: ms_gw_cache
 */
public class MSMessageKeeper {

    //Dealing相关请求保存
    private ConcurrentHashMap<String, GwCpTradeRequestInfo> requestsCache = null;

    //行情取消请求保存(CurrencyPair)
    private ConcurrentHashMap<String, QuoteCancel> quoteCancelMap = null;
    //订阅重试次数保存(CurrencyPair + Integer)
    private ConcurrentHashMap<String, Integer> subscribeRetryMap = null;
    //订阅履历保存(requestID + CurrencyPair)
    private ConcurrentHashMap<String, String> subscribeIDMap = null;

    //Quote履历保存
    private ConcurrentHashMap<String, Quote> quoteCache = null;

    //RATE BID (CurrencyPair,Quote)
    private ConcurrentHashMap<String, Quote> rateBidMap = null;

    //RATE ASK (CurrencyPair,Quote)
    private ConcurrentHashMap<String, Quote> rateAskMap = null;

    /**
     * RFQ requests by key; getRFQRequests hands each one out only once.
     */
    private ConcurrentHashMap<String, GwQuoteRequestInfo> rfqCache = null;

    public static final String DEALTYPE_BUY = "BUY";
    public static final String DEALTYPE_SELL = "SELL";

    //CP连接状态
    private volatile boolean ConnectOn = false;
    /**
     * Reason reported when close turns the connection off.
     */
    private final String end = "End Service";

    private static Log log = LogUtil.getLog(MSMessageKeeper.class);

    private static MSMessageKeeper _instance;

    private MSMessageKeeper() {
        requestsCache = new ConcurrentHashMap<String, GwCpTradeRequestInfo>();
        rfqCache = new ConcurrentHashMap<String, GwQuoteRequestInfo>();
        quoteCancelMap = new ConcurrentHashMap<String, QuoteCancel>();
        subscribeRetryMap = new ConcurrentHashMap<String, Integer>();
        subscribeIDMap = new ConcurrentHashMap<String, String>();
        quoteCache = new ConcurrentHashMap<String, Quote>();
        rateBidMap = new ConcurrentHashMap<String, Quote>();
        rateAskMap = new ConcurrentHashMap<String, Quote>();
    }

    public static MSMessageKeeper getInstance() {
        // Created on the first call; later calls, including calls after close, return this same
        // instance.
        if (_instance == null) _instance = new MSMessageKeeper();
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

    /**
     * The maps are cleared first, then the flag is set off and the status reported, and only then
     * are the maps set to null. getInstance keeps returning this instance, so after close its map
     * getters return null.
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
        //退出时将状态类设置为off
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

    public GwCpTradeRequestInfo getRequests(String key) {

        // Take-once lookup: remove returns the stored request and deletes it, so a second call
        // with the same key gets null.
        return requestsCache.remove(key);
    }

    public void putRequests(String key, GwCpTradeRequestInfo data) {

        requestsCache.put(key, data);
    }

    public GwQuoteRequestInfo getRFQRequests(String key) {

        // Same take-once behaviour as getRequests, done as a get followed by a remove.
        GwQuoteRequestInfo info = rfqCache.get(key);
        rfqCache.remove(key);

        return info;
    }

    public void putRFQRequests(String key, GwQuoteRequestInfo data) {

        rfqCache.put(key, data);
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
        // Every call is logged, even a no-op; only a real change updates the flag and reports the
        // status through ChangeCpStatus.
        if (connectOn == ConnectOn) return;

        this.ConnectOn = connectOn;

        // If the status report fails, the flag keeps its new value and the error is only logged.
        try {
            ChangeCpStatus.changeStatus(MSProperty.COUNTERPARTY_ID, connectOn, reason, MSService.getInstance().getStatusSender());
        } catch (GWException e) {
            e.printStackTrace();
            log.error("Change CP status Error", e);
        }
    }


}
