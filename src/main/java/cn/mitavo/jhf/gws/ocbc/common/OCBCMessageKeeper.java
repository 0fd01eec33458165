/*
 * Holds the gateway's shared state for the counterparty connection: pending trade requests keyed
 * by string, the latest bid and offer market data entry per currency pair, and a connected flag.
 * One eagerly created instance is reached through getInstance. The maps are concurrent, so
 * callback threads can read and write them without extra locking.
 */
package cn.mitavo.jhf.gws.ocbc.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.util.ChangeCpStatus;
import cn.mitavo.jhf.gws.ocbc.OCBCService;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

import quickfix.fix44.MarketDataIncrementalRefresh.NoMDEntries;

public class OCBCMessageKeeper
{
    private static OCBCMessageKeeper _instance = new OCBCMessageKeeper();

    private ConcurrentHashMap<String, GwCpTradeRequestInfo> requestsCache = null;
    private ConcurrentHashMap<String, NoMDEntries>          rateBidMap    = null;
    private ConcurrentHashMap<String, NoMDEntries>          rateAskMap    = null;

    public static final String                              DEALTYPE_BUY  = "BUY";
    public static final String                              DEALTYPE_SELL = "SELL";

    /**
     * Read without locking through the volatile field; writes go through the synchronized
     * setConnectOn.
     */
    private volatile boolean                                         ConnectOn     = false;

    private final String                                    end           = "End Service";

    private static Log                                      log           = LogUtil.getLog(OCBCMessageKeeper.class);

    private OCBCMessageKeeper()
    {
        requestsCache = new ConcurrentHashMap<String, GwCpTradeRequestInfo>();
        rateBidMap = new ConcurrentHashMap<String, NoMDEntries>();
        rateAskMap = new ConcurrentHashMap<String, NoMDEntries>();
    }

    public static OCBCMessageKeeper getInstance()
    {
        return _instance;
    }

    /**
     * Empties all three caches but keeps the maps and leaves the connection flag unchanged.
     */
    public void clearCache()
    {
        requestsCache.clear();
        rateBidMap.clear();
        rateAskMap.clear();
    }

    /**
     * Terminal: clears and then drops the maps and reports a disconnect. Afterwards the map
     * getters return null and the request methods cannot be used.
     */
    public void close()
    {
        requestsCache.clear();
        rateBidMap.clear();
        rateAskMap.clear();
        this.setConnectOn(false, end);
        requestsCache = null;
        rateBidMap = null;
        rateAskMap = null;
    }

    /**
     * Removes as it reads, so each stored request can be taken once; a second call with the same
     * key, or an unknown key, returns null.
     */
    public GwCpTradeRequestInfo getRequests(String key)
    {
        return requestsCache.remove(key);
    }

    public void putRequests(String key, GwCpTradeRequestInfo data)
    {
        requestsCache.put(key, data);
    }

    public boolean isConnectOn()
    {
        return ConnectOn;
    }

    public ConcurrentHashMap<String, NoMDEntries> getRateBidMap()
    {
        return rateBidMap;
    }

    public ConcurrentHashMap<String, NoMDEntries> getRateAskMap()
    {
        return rateAskMap;
    }

    /**
     * The reason is always logged, but the status change is forwarded only when the value actually
     * changes, so a repeated call with the same value does nothing more. The flag is updated
     * before forwarding, so it stays changed even if ChangeCpStatus fails.
     */
    public synchronized void setConnectOn(boolean connectOn, String reason)
    {
    	log.info("setConnectOn to " + connectOn + " Reason is " + reason);
        if (connectOn != ConnectOn)
        {
            ConnectOn = connectOn;

            try
            {
                ChangeCpStatus.changeStatus(OCBCProperty.COUNTERPARTY_ID, connectOn, reason,
                                OCBCService.getInstance().getStatusSender());
            }
            catch (GWException e)
            {
                e.printStackTrace();
                log.error("Change CP status Error", e);
            }

        }
    }

}
