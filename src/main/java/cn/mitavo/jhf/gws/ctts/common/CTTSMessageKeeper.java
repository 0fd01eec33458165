/*
 * Holds process-wide state shared by the gateway's session and service code: pending trade
 * requests keyed by string, the latest Price per currency pair, and a connection-up flag. Changing
 * the flag pushes a counterparty status change. Shutdown clears both caches before marking the
 * link down.
 */
package cn.mitavo.jhf.gws.ctts.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.util.ChangeCpStatus;
import cn.mitavo.jhf.gws.ctts.CTTSService;
import cn.mitavo.jhf.gws.ctts.message.Price;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import org.apache.commons.logging.Log;

public class CTTSMessageKeeper {


    private static Map<String, GwCpTradeRequestInfo> requestsCache = Collections.synchronizedMap(new HashMap<String, GwCpTradeRequestInfo>());
    private static Map<String, Price> rateCache = Collections.synchronizedMap(new HashMap<String, Price>()) ;

    private static volatile boolean ConnectOn = false;

    private static Log log = LogUtil.getLog(CTTSMessageKeeper.class);

    public static void clearCache() {
        requestsCache.clear();
        rateCache.clear();

    }

    public static void close() {
        requestsCache.clear();

        rateCache.clear();
        CTTSMessageKeeper.setConnectOn(false, "End Service");
    }

    /**
     * Reading removes the entry, so each stored request is handed out once and a second call with
     * the same key returns null.
     */
    public static synchronized GwCpTradeRequestInfo getRequests(String key) {
        return requestsCache.remove(key);

    }

    /**
     * Waits until the request cache is empty or the iteration limit (about 100 s) is reached.
     */
    public static boolean isProcessOver() {
        int i=0;
        for (; ; ) {
            // Each pass parks for 1 ms, so 100000 passes bound the wait. Both exits return true,
            // so callers cannot tell a drained cache from a timeout.
            if(i++>=100000){
              log.warn( "GwCpTradeRequestInfo lest in requestsCache will be proces by heger as Unknow record:"+requestsCache);
            return true;
            }

            if (requestsCache.isEmpty()) {


                return true;

            }
            LockSupport.parkNanos(1000000L);
        }
    }

    public static synchronized void putRequests(String key, GwCpTradeRequestInfo data) {
        requestsCache.put(key, data);

    }

    public static boolean isConnectOn() {
        return ConnectOn;
    }




    public static Price getRate(String curencypair) {
        return rateCache.get(curencypair);
    }

    public static void putRate(String curencypair, Price price) {
        rateCache.put(curencypair, price);
    }

    /**
     * Only a real change of state is forwarded to ChangeCpStatus; repeating the current value just
     * logs. Synchronizing keeps the compare and the set together across callers.
     */
    public static synchronized void setConnectOn(boolean connectOn, String reason) {
        log.info("setConnectOn to "+connectOn+" Reason is "+reason);
        if(connectOn != ConnectOn){
            ConnectOn = connectOn;


            try {
                ChangeCpStatus.changeStatus(CTTSProperty.COUNTERPARTY_ID, connectOn, reason, CTTSService.getInstance().getStatusSender());
            } catch (GWException e) {
                // A failed status push is only logged, and the new flag value stays in place.
                e.printStackTrace();
                log.error("Change CP status Error",e) ;
            }
        }
    }
}
