/*
 * Holds the gateway's shared state in one eagerly created singleton: pending trade requests keyed
 * by a trade identifier, the latest bid and ask market-data entries, subscription retry counts and
 * IDs, and the connection flag. putRequests and getRequests form a one-shot handoff, because
 * reading a request removes it. setConnectOn reports each real change of the flag through
 * ChangeCpStatus with NEProperty.COUNTERPARTY_ID. close empties the request and rate maps and then
 * drops them.
 */
package cn.mitavo.jhf.gws.ne.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.util.ChangeCpStatus;
import cn.mitavo.jhf.gws.ne.NEService;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

import quickfix.fix42.MarketDataIncrementalRefresh;

public class NEMessageKeeper {
    /**
     * Created when the class loads, so every caller shares this one instance and its maps.
     */
    private static NEMessageKeeper _instance = new NEMessageKeeper();

    private ConcurrentHashMap<String, GwCpTradeRequestInfo> requestsCache = null;
    private ConcurrentHashMap<String, MarketDataIncrementalRefresh.NoMDEntries> rateBidMap = null;    
    private ConcurrentHashMap<String, MarketDataIncrementalRefresh.NoMDEntries> rateAskMap = null;
    // 预定重试次数
    private ConcurrentHashMap<String, Integer> subscribeRetryMap = null;
    // 预定ID ccy来标示预定
    private ConcurrentHashMap<String, String> subscribeIDMap = null;
    public static final String DEALTYPE_BUY="BUY";
    public static final String DEALTYPE_SELL="SELL";
    /**
     * Volatile so that isConnectOn, which is not synchronized, sees the value last written under
     * setConnectOn's lock.
     */
    private volatile boolean ConnectOn = false;
    private final String end="End Service";
    private static Log log = LogUtil.getLog(NEMessageKeeper.class);
    
    private NEMessageKeeper() {
        requestsCache = new ConcurrentHashMap<String, GwCpTradeRequestInfo>();
        rateBidMap = new ConcurrentHashMap<String, MarketDataIncrementalRefresh.NoMDEntries>();
        rateAskMap = new ConcurrentHashMap<String, MarketDataIncrementalRefresh.NoMDEntries>();
        subscribeRetryMap = new ConcurrentHashMap<String, Integer>();
        subscribeIDMap = new ConcurrentHashMap<String, String>();
    }

    public static NEMessageKeeper getInstance() {
        return _instance;
    }
    public void clearCache(){
        // Leaves the subscription retry counts and IDs intact.
        requestsCache.clear();
        rateBidMap.clear();
        rateAskMap.clear();        
    }
    public void close(){
        requestsCache.clear();
        rateBidMap.clear();
        rateAskMap.clear();  
        // The status change is reported with the fixed "End Service" reason before the maps are
        // set to null.
        setConnectOn(false,end);
        // After this, getRequests, putRequests and clearCache throw NullPointerException, and the
        // rate map getters return null.
        requestsCache = null;
        rateBidMap = null;
        rateAskMap = null;
    }
    /**
     * 取走对应key的value值
     * @param key
     * @return
     */
    public GwCpTradeRequestInfo getRequests(String key) {
        // Uses remove rather than get, so the first call returns the request and a second call
        // with the same key returns null.
        return requestsCache.remove(key);
    }
    /**
     * 注册，key为对应的交易唯一标识,data为交易内容
     * @param key
     * @param data
     */
    public void putRequests(String key, GwCpTradeRequestInfo data) {
        requestsCache.put(key, data);
    }
    

    public boolean isConnectOn() {
        return ConnectOn;
    }
    
    public ConcurrentHashMap<String, MarketDataIncrementalRefresh.NoMDEntries> getRateBidMap() {
        return rateBidMap;
    }

    public ConcurrentHashMap<String, MarketDataIncrementalRefresh.NoMDEntries> getRateAskMap() {
        return rateAskMap;
    }

    public ConcurrentHashMap<String, Integer> getSubscribeRetryMap() {
        return subscribeRetryMap;
    }

    public ConcurrentHashMap<String, String> getSubscribeIDMap() {
        return subscribeIDMap;
    }
    
    public synchronized void setConnectOn(boolean connectOn ,String reason) {
    	log.info("setConnectOn to "+connectOn+" Reason is "+reason);
    	// Only a change is forwarded, so setting the same value again logs but does not call
    	// ChangeCpStatus.
    	if(connectOn!=ConnectOn){
    		ConnectOn = connectOn;
    		
			try {
				ChangeCpStatus.changeStatus(NEProperty.COUNTERPARTY_ID, connectOn, reason,
						NEService.getInstance().getStatusSender());
			} catch (GWException e) {
				// A failed status change is logged, but the flag keeps its new value.
				e.printStackTrace();
				log.error("Change CP status Error",e);
			}
    		
    	}
    }
    
}
