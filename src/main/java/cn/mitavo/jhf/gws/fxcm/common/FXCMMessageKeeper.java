/*
 * Holds, in one eagerly created instance, the state shared by the gateway's FIX handlers: pending
 * trade requests by key, the latest bid and offer market-data entry per currency pair, and the
 * connection flag. The maps are concurrent, so callback threads can read and write them without
 * locking. Changing the flag is synchronized and reports each real change through ChangeCpStatus.
 */
package cn.mitavo.jhf.gws.fxcm.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.util.ChangeCpStatus;
import cn.mitavo.jhf.gws.fxcm.FXCMService;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

import quickfix.fix44.MarketDataSnapshotFullRefresh;

public class FXCMMessageKeeper {

    private static FXCMMessageKeeper _instance = new FXCMMessageKeeper();

    private ConcurrentHashMap<String, GwCpTradeRequestInfo> requestsCache = null;
    private ConcurrentHashMap<String, MarketDataSnapshotFullRefresh.NoMDEntries> rateBidMap = null;
    private ConcurrentHashMap<String, MarketDataSnapshotFullRefresh.NoMDEntries> rateAskMap = null;
    public static final String DEALTYPE_BUY = "BUY";
    public static final String DEALTYPE_SELL = "SELL";

    private volatile boolean ConnectOn = false;

    private final String end = "End Service";

    private static Log log = LogUtil.getLog(FXCMMessageKeeper.class);

    private FXCMMessageKeeper() {
        requestsCache = new ConcurrentHashMap<String, GwCpTradeRequestInfo>();
        this.rateBidMap = new ConcurrentHashMap<String, MarketDataSnapshotFullRefresh.NoMDEntries>();
        this.rateAskMap = new ConcurrentHashMap<String, MarketDataSnapshotFullRefresh.NoMDEntries>();
    }

    public static FXCMMessageKeeper getInstance() {
        return _instance;
    }

    /**
     * Empties the maps but keeps them, so the keeper stays usable afterwards, unlike after close.
     */
    public void clearCache() {
        requestsCache.clear();
        this.rateBidMap.clear();
        this.rateAskMap.clear();
    }

    /**
     * After close all three maps are null, so any later request or rate access throws
     * NullPointerException; close must come after their last use. The status change here carries
     * the reason "End Service".
     */
    public void close() {
        requestsCache.clear();
        this.rateBidMap.clear();
        this.rateAskMap.clear();
        this.setConnectOn(false, end);
        requestsCache = null;
        this.rateBidMap = null;
        this.rateAskMap = null;
    }

    /**
     * Removes the entry as it returns it, so each request can be claimed once; a second call with
     * the same key returns null.
     */
    public GwCpTradeRequestInfo getRequests(String key) {
        return requestsCache.remove(key);
    }

    public void putRequests(String key, GwCpTradeRequestInfo data) {
        this.requestsCache.put(key, data);
    }

    public boolean isConnectOn() {
        return ConnectOn;
    }

    public ConcurrentHashMap<String, MarketDataSnapshotFullRefresh.NoMDEntries> getRateBidMap() {
        return this.rateBidMap;
    }

    public ConcurrentHashMap<String, MarketDataSnapshotFullRefresh.NoMDEntries> getRateAskMap() {
        return this.rateAskMap;
    }

    public synchronized void setConnectOn(boolean connectOn, String reason) {
        log.info("setConnectOn to " + connectOn + " Reason is " + reason);

        // Only a real change updates the flag and sends a status; repeating the current value only
        // logs. If the status send fails, the flag still keeps its new value.
        if (connectOn != ConnectOn){
            this.ConnectOn = connectOn;
        try {
                ChangeCpStatus.changeStatus(FXCMProperty.COUNTERPARTY_ID, connectOn, reason, FXCMService.getInstance().getStatusSender());
            } catch (GWException e) {
                e.printStackTrace();
                log.error("Change CP status Error",e);
            }
        }

    }
}
