/*
 * Process-wide singleton that keeps the shared trade state. It holds pending trade requests keyed
 * by cover id, the latest rate sent per FX pair, and the connection flag. Requests are take-once:
 * getRequests removes the entry, so a second call with the same key returns null. Changing the
 * flag sends a CP status message only when the value actually changes, and close resets everything
 * to the disconnected state.
 */
package cn.mitavo.jhf.gws.csg.common;

import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.util.ChangeCpStatus;
import cn.mitavo.jhf.gws.csg.CSGService;

import java.util.Hashtable;

import org.apache.commons.logging.Log;

/**
 * 交易核心控制类: 交易请求缓存, 最新报价缓存和Connect标志
 */
public class CSGMessageKeeper {
	private static CSGMessageKeeper _instance; // 应用范围内的唯一实例

	// 交易请求缓存（KEY：CP Cover ID，VALUE：TradeRequestInfo）
	private Hashtable<String, GwCpTradeRequestInfo> requestsCache = null;

	// 发送到IGW的最新报价缓存（KEY：FX Currency Pair）
	private Hashtable<String, CpSpotRateInfo> rateSendedMap = null;

	/**
	 * volatile so the unsynchronized isConnectOn sees the latest value written under the lock in
	 * setConnectOn.
	 */
	private volatile boolean ConnectOn = false; // Connect标志

	private static Log log = LogUtil.getLog(CSGMessageKeeper.class);

	private CSGMessageKeeper() {
		requestsCache = new Hashtable<String, GwCpTradeRequestInfo>();
		rateSendedMap = new Hashtable<String, CpSpotRateInfo>();
	}

	/**
	 * 应用范围内单例
	 */
	public static synchronized CSGMessageKeeper getInstance() {
		// Created lazily under the class lock, so concurrent first calls still share one instance.
		if (_instance == null)
			_instance = new CSGMessageKeeper();
		return _instance;
	}

	/**
	 * 清除所有缓存数据, 并通知断线
	 */
	public void close() {
		requestsCache.clear();
		rateSendedMap.clear();
		// This triggers a status message only if the flag was true; otherwise it just logs.
		setConnectOn(false, "End Service");
	}

	/**
	 * 从请求缓存中获取CP交易请求对象 (取出后删除)
	 */
	public synchronized GwCpTradeRequestInfo getRequests(String key) {
		// Returns null for an unknown key. The get and remove run under the same lock, so two
		// threads cannot both take one request.
		GwCpTradeRequestInfo info = requestsCache.get(key);
		requestsCache.remove(key);
		return info;
	}

	/**
	 * 向请求缓存中添加CP交易对象
	 */
	public synchronized void putRequests(String key, GwCpTradeRequestInfo data) {
		requestsCache.put(key, data);
	}

	/**
	 * 获取发送到IGW的最新报价
	 */
	public synchronized Hashtable<String, CpSpotRateInfo> getRateSendMap() {
		// Returns the live table rather than a copy. Callers put into it directly, and close
		// clears it.
		return rateSendedMap;
	}

	public boolean isConnectOn() {
		return ConnectOn;
	}

	/**
	 * 设定Connect标志, 标志改变时发送CP状态消息
	 */
	public synchronized void setConnectOn(boolean connectOn, String reason) {
		log.info("setConnectOn to " + connectOn + " Reason is " + reason);
		// Repeating the current value only logs and sends no status message.
		if (connectOn != ConnectOn) {
			ConnectOn = connectOn;
			try {
				// A failed status message is only logged, and the flag keeps its new value.
				ChangeCpStatus.changeStatus(CSGProperty.getCounterpartyId(), connectOn, reason, CSGService
						.getInstance().getStatusSender());
			} catch (GWException e) {
				log.error("Change CP status Error", e);
			}
		}
	}
}
