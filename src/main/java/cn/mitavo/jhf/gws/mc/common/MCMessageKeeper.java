/*
 * Holds the shared state of the gateway's counterparty link: trade requests by ClOrdID, RFQs,
 * quote cancels, quotes, bid and ask rate bands, the subscription ID and retry maps, and a
 * connection flag. getInstance hands out one lazily created instance. Several getters return the
 * live concurrent maps, which other classes such as FixUtil and the subscribe callback change
 * directly. getRequests and getRFQRequests remove what they return, so each entry is consumed
 * once. close empties and then nulls every map and marks the connection down.
 */
package cn.mitavo.jhf.gws.mc.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.util.ChangeCpStatus;
import cn.mitavo.jhf.gws.mc.MCService;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;

import quickfix.fix42.Quote;
import quickfix.fix42.QuoteCancel;

/**
 * JP接口之消息Keeper类
 * 
 */
public class MCMessageKeeper {

    // pk为ClOrdID
    private ConcurrentHashMap<String, GwCpTradeRequestInfo> requestsCache = null;
    // RFQ请求缓存
    private ConcurrentHashMap<String, GwQuoteRequestInfo> rfqCache = null;
    // QuoteCancel消息的Map
    private ConcurrentHashMap<String, QuoteCancel> quoteCancelMap = null;

    // 预定重试次数ConcurrentHashMap
    private ConcurrentHashMap<String, Integer> subscribeRetryMap = null;
    // 预定ID ccy来标示预定
    private ConcurrentHashMap<String, String> subscribeIDMap = null;
    // QuoteID 为 key
    private ConcurrentHashMap<String, Quote> quoteCache = null;

    // 买单
    public final static String DEALTYPE_BUY = "BUY";
    // 卖单
    public final static String DEALTYPE_SELL = "SELL";
    private static MCMessageKeeper _instance;

    /**
     * The flag is volatile so isConnectOn sees the latest value without locking. All writes go
     * through the synchronized setConnectOn.
     */
    private volatile boolean ConnectOn = false;

    /**
     * This is the reason text that close passes when it marks the connection down.
     */
    private final String end = "End Service";

    // 汇率带的Map
    private ConcurrentHashMap<String, CopyOnWriteArrayList<List<RateBandInfo>>> rateBidMap = null;
    private ConcurrentHashMap<String, CopyOnWriteArrayList<List<RateBandInfo>>> rateAskMap = null;

    private static Log log = LogUtil.getLog(MCMessageKeeper.class);

    private MCMessageKeeper() {
        requestsCache = new ConcurrentHashMap<String, GwCpTradeRequestInfo>();
        rfqCache = new ConcurrentHashMap<String, GwQuoteRequestInfo>();
        quoteCancelMap = new ConcurrentHashMap<String, QuoteCancel>();
        subscribeRetryMap = new ConcurrentHashMap<String, Integer>();
        subscribeIDMap = new ConcurrentHashMap<String, String>();
        quoteCache = new ConcurrentHashMap<String, Quote>();
        rateBidMap = new ConcurrentHashMap<String, CopyOnWriteArrayList<List<RateBandInfo>>>();
        rateAskMap = new ConcurrentHashMap<String, CopyOnWriteArrayList<List<RateBandInfo>>>();
    }

    public static MCMessageKeeper getInstance() {
        if (_instance == null) {
            _instance = new MCMessageKeeper();
        }
        return _instance;
    }

    /**
     * Empties every map but keeps the maps and the connection flag, so the keeper stays usable.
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
     * The connection is marked down before the maps are nulled. After close, getters return null
     * and any method that touches a map throws NullPointerException.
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
     * Removing on read means a second call with the same ClOrdID returns null.
     */
    public GwCpTradeRequestInfo getRequests(String key) {
        return requestsCache.remove(key);
    }

    public void putRequests(String key, GwCpTradeRequestInfo tradeRequest) {
        requestsCache.put(key, tradeRequest);
    }

    /**
     * Like getRequests, this removes the entry, so only the first caller for a key gets the
     * request.
     */
    public GwQuoteRequestInfo getRFQRequests(String key) {
        GwQuoteRequestInfo rfqInfoLoad = rfqCache.get(key);
        rfqCache.remove(key);
        return rfqInfoLoad;
    }

    public void putRFQRequests(String key, GwQuoteRequestInfo rfqInfoLoad) {
        rfqCache.put(key, rfqInfoLoad);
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

    // 汇率带时使用的Map
    public ConcurrentHashMap<String, Quote> getQuoteMap() {
        return quoteCache;
    }

    public ConcurrentHashMap<String, CopyOnWriteArrayList<List<RateBandInfo>>> getRateBidMap() {
        return rateBidMap;
    }

    public ConcurrentHashMap<String, CopyOnWriteArrayList<List<RateBandInfo>>> getRateAskMap() {
        return rateAskMap;
    }

    /**
     * 设定连接状态，状态变化时通知CP状态变更
     * 
     * @param connectOn
     * @param Reason
     */
    public synchronized void setConnectOn(boolean connectOn, String Reason) {
        log.info(new StringBuilder("setConnectOn to ").append(connectOn)
                .append(" Reason is ").append(Reason).toString());
        // Status is reported only on a change. Calling true twice, for example, logs twice but
        // notifies once.
        if (connectOn != ConnectOn) {
            // The flag changes before the notification is sent. If changeStatus throws
            // GWException, the new state still stands and the error is only logged.
            ConnectOn = connectOn;
            try {
                ChangeCpStatus.changeStatus(MCProperty.COUNTERPARTY_ID,
                        connectOn, Reason, MCService.getInstance()
                                .getStatusSender());
            } catch (GWException e) {
                e.printStackTrace();
                log.error("Change CP status Error", e);
            }
        }
    }
}
