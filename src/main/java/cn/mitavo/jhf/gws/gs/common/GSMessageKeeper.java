/*
 * Holds process-wide gateway state for the counterparty connection as a lazily created singleton.
 * It keeps the pending trade requests keyed by cover ID, the bid and ask price caches, heartbeat
 * replies, the rates sent onward, and the connection, heartbeat and reconnect flags. Callers store
 * a request with putRequests, and reply handlers take it back exactly once with getRequests.
 * setConnectOn records connect and disconnect events, publishes a status change only on a real
 * transition, replaces the reconnect Timer on disconnect and sends system mails. close clears and
 * nulls every cache and the timer, after which the map getters return null.
 */
package cn.mitavo.jhf.gws.gs.common;

import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.util.ChangeCpStatus;
import cn.mitavo.jhf.gws.gs.GSService;

import com.gs.ficc.ete.exchange.generic.datatypes.HeartbeatReply;
import com.gs.ficc.ete.exchange.generic.datatypes.SpotPriceUpdate;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;

import org.apache.commons.logging.Log;

/**
 * 交易核心控制类 
 *
 */
public class GSMessageKeeper {
    private static GSMessageKeeper _instance; // 应用范围内的唯一实例

    // 交易请求缓存（KEY：CP Cover ID，VALUE：TradeRequestInfo）
    private Hashtable<String, GwCpTradeRequestInfo> requestsCache = null;

    private Hashtable<String, SpotPriceUpdate> rateBidMap = null; // GS中的CP询价OBJECT的缓存Map(即时交易)
    private Hashtable<String, SpotPriceUpdate> rateAskMap = null; // GS中的CP询价OBJECT的缓存Map(即时交易)
    private Hashtable<Long, HeartbeatReply> heartbeatReplyMap = null; // GS中的HeartbeatReply OBJECT的缓存Map
    private Hashtable<String, CpSpotRateInfo> rateSendedMap = null;// 发送到IGW的CP询价及相应的GW报价的缓存Map

    private boolean okFlag = false; // 系统状态（正常：TRUE，停止：FALSE）
    private long lastHeartbeatID = 0; // 最新的Heartbeat流水
    public static final String DEALTYPE_BUY = "BUY"; // 买卖交易型－买
    public static final String DEALTYPE_SELL = "SELL"; // 买卖交易型－卖
    private boolean lastHeartbeatReplied = false; // 最新的Heartbeat接收标志
    /**
     * The field is volatile, so a value written by setConnectOn is seen by threads that read
     * isConnectOn without a lock.
     */
    private volatile boolean ConnectOn = false; // Connect标志
    /**
     * This field counts calls to setConnectOn(true, ...). It starts at 1 so that the first connect
     * sends no reconnect mail.
     */
    private int count = 1;

    /**
     * This is the shutdown reason passed by close. A disconnect with this reason, compared without
     * regard to case, skips both the timer reset and the mail.
     */
    private final String end = "End Service";

    private Timer timer = null; // 重新链接Timer

    /**
     * The lock guards replacing the timer in setConnectOn and reading it in getTimer, so a reader
     * never sees it half swapped.
     */
    private final Object timerLock = new Object();

    /**
     * While this is false, a disconnect whose reason contains "Reset" sends no mail; every other
     * disconnect always sends one.
     */
    private boolean status = true; // 状态
    
    // 日志
    private static Log log = LogUtil.getLog(GSMessageKeeper.class);

    /**
     * constructor
     */
    private GSMessageKeeper() {
        requestsCache = new Hashtable<String, GwCpTradeRequestInfo>();
        rateBidMap = new Hashtable<String, SpotPriceUpdate>();
        rateAskMap = new Hashtable<String, SpotPriceUpdate>();
        heartbeatReplyMap = new Hashtable<Long, HeartbeatReply>();
        rateSendedMap = new Hashtable<String, CpSpotRateInfo>();
        timer = new Timer();
    }

    /**
     * 应用范围内单例
     */
    public static synchronized GSMessageKeeper getInstance() {
        // The method is synchronised on the class, so two concurrent first callers cannot create
        // two instances.
        if (_instance == null)
            _instance = new GSMessageKeeper();
        return _instance;
    }

    /**
     * 清除报价数据
     */
    public void clearCache() {
        // Unlike close, this keeps the heartbeat replies and leaves every map in place for reuse.
        requestsCache.clear();
        rateAskMap.clear();
        rateBidMap.clear();
        rateSendedMap.clear();
    }

    /**
     * 清除所有缓存数据
     */
    public void close() {
        requestsCache.clear();
        rateAskMap.clear();
        rateBidMap.clear();
        heartbeatReplyMap.clear();
        rateSendedMap.clear();
        // This runs before the maps and timer are nulled. The "End Service" reason makes
        // setConnectOn skip the timer swap and the mail, and the timer is then cancelled here.
        setConnectOn(false, end);
        requestsCache = null;
        rateBidMap = null;
        rateAskMap = null;
        heartbeatReplyMap = null;
        timer.cancel();
        timer = null;
        rateSendedMap = null;
    }

    /**
     * 从请求缓存中获取CP交易请求对象
     * @param key
     * @return 交易请求对象
     */
    public synchronized GwCpTradeRequestInfo getRequests(String key) {
        // Reading and removing happen in one synchronised call, so only one caller can get a given
        // request. An unknown key returns null and changes nothing.
        GwCpTradeRequestInfo info = requestsCache.get(key);
        requestsCache.remove(key);
        return info;
    }

    /**
     * 向请求缓存中添加CP交易对象
     * @param key
     * @param data
     */
    public synchronized void putRequests(String key, GwCpTradeRequestInfo data) {
        requestsCache.put(key, data);
    }

    /**
     * 获取CP的Bid报价
     * @return Bid报价
     */
    public synchronized Hashtable<String, SpotPriceUpdate> getRateBidMap() {
        // The live table is returned rather than a copy, so callers read and change the shared
        // cache directly.
        return rateBidMap;
    }

    /**
     * 获取CP的Ask报价
     * @return Ask报价
     */
    public synchronized Hashtable<String, SpotPriceUpdate> getRateAskMap() {
        return rateAskMap;
    }

    /**
     * 获取Heartbeat响应信息
     * @return
     */
    public synchronized Hashtable<Long, HeartbeatReply> getHeartbeatReplyMap() {
        return heartbeatReplyMap;
    }

    /**
     * 获取发送到IGW的CP询价及相应的GW报价
     * @return
     */
    public synchronized Hashtable<String, CpSpotRateInfo> getRateSendMap() {
        return rateSendedMap;
    }

    /**
     * 获取系统状态
     * @return
     */
    public boolean isOkFlag() {
        return okFlag;
    }

    /**
     * 设定系统状态
     * @param okFlag
     */
    public void setOkFlag(boolean okFlag) {
        this.okFlag = okFlag;
    }

    /**
     * 获取最新的Heartbeat流水
     * @return
     */
    public long getLastHeartbeatID() {
        return lastHeartbeatID;
    }

    /**
     * 设定最新的Heartbeat流水
     * @param lastHeartbeatID
     */
    public void setLastHeartbeatID(long lastHeartbeatID) {
        this.lastHeartbeatID = lastHeartbeatID;
    }

    /**
     * 获得Heartbeat动作标志
     * @return
     */
    public boolean isLastHeartbeatReplied() {
        return lastHeartbeatReplied;
    }

    /**
     * 设定Heartbeat动作标志
     * @param lastHeartbeatReplied
     */
    public void setLastHeartbeatReplied(boolean lastHeartbeatReplied) {
        this.lastHeartbeatReplied = lastHeartbeatReplied;
    }

    /**
     * 返回Connect标志
     * @return
     */
    public boolean isConnectOn() {
        return ConnectOn;
    }

    /**
     * 设定Connect标志
     * @param connectOn
     * @param reason
     */
    public void setConnectOn(boolean connectOn, String reason) {
        // 日志
        log.info("setConnectOn to " + connectOn + " Reason is " + reason);
        // 当返回的Connect标志与当前的Connect标志不一致时
        if (connectOn != ConnectOn) {
            // The status is published only when the flag really changes. Repeated calls with the
            // same value only log and send mail.
            ConnectOn = connectOn;
            try {
                // 发送Connect状态消息
                ChangeCpStatus.changeStatus(GSProperty.COUNTERPARTY_ID, connectOn, reason, GSService.getInstance()
                        .getStatusSender());
            } catch (GWException e) {
                e.printStackTrace();
                log.error("Change CP status Error", e);
            }
        }
        // Disconnect
        if (!connectOn && !reason.equalsIgnoreCase(end)) {
            // 如果断线，首先取消Timer（断线重连用），然后重新初始化，并发送邮件到SysMail
            if (timer != null) {
                // A new Timer replaces the cancelled one, because a cancelled java.util.Timer
                // cannot schedule further tasks.
                synchronized (timerLock) {
                    timer.cancel();
                    timer = null;
                    timer = new Timer();
                }
            }
            // A reason containing "Reset" sends mail only while status is true. Any other
            // disconnect reason always sends GW-GS1206.
            if (reason.indexOf("Reset") != -1) {
                if (status) {
                    sendSysMail("GW-GS1206", reason);
                }
            } else {
                sendSysMail("GW-GS1206", reason);
            }
        }// 重新连接后（首次连接除外），发送邮件到SysMail
        else if (connectOn) {
            // This is a post-increment: the first connect sees 1 and sends no mail, and the second
            // sees 2 and sends GW-GS1205.
            if (count++ != 1) {
                sendSysMail("GW-GS1205", reason);
            }
        }
    }

    /**
     * 发送邮件到SysMail
     * @param mailID
     * @param reason
     */
    private void sendSysMail(String mailID, String reason) {
        // Each mail carries the reason and the current system time, formatted by
        // DateHelper.formatYmdHms.
        String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
        Map<String, String> paramters = new HashMap<String, String>();
        paramters.put("Reason", reason);
        paramters.put("MessageTime", messageTime);

        SysMailService.sendMail(mailID, paramters);
    }

    /**
     * 获取用于断线重连的Timer
     * @return
     */
    public Timer getTimer() {
        // After close the timer is null, so this returns null.
        synchronized (timerLock) {
            return timer;
        }
    }

    /**
     * 获取断线重连执行状态
     * @return
     */
    public boolean isStatus() {
        return status;
    }

    /**
     * 设定断线重连执行状态
     * @param status
     */
    public void setStatus(boolean status) {
        this.status = status;
    }
}
