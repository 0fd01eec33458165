/*
 * Loads the gateway's settings from GwBCConfig.properties once, when the class is first used, and
 * holds them in public static fields and shared collections. The static block reads each key in
 * turn and throws as soon as one is missing or rejected. Any such failure is printed and rethrown
 * as ExceptionInInitializerError, so the class cannot be used at all. Numeric keys are parsed with
 * Integer.parseInt or Long.parseLong. The comma-separated FX_PAIR, FX_PAIRAMOUNT and FX_PAIRFILT
 * lists are split into the pair list, the pair-to-amount map and the filter map that the getters
 * return.
 */
package cn.mitavo.jhf.gws.bc.common;

import cn.mitavo.jhf.core.util.PropertiesLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 描述 BC配置参数对象 <br>
 */
public class BCProperty {

	/**
	 * Holds the trimmed FX_PAIR entries in file order; a repeated pair appears twice here but only
	 * once in subcribeAmount.
	 */
	private static List<String> fxPairList = new ArrayList<String>(); // 询价货币对

	/**
	 * Matches each FX_PAIR entry with the FX_PAIRAMOUNT entry at the same position; amounts are
	 * kept as unparsed strings.
	 */
	private static ConcurrentHashMap<String, String> subcribeAmount = new ConcurrentHashMap<String, String>(); // 询价货币对应额度
	/**
	 * Keys are the FX_PAIRFILT entries; every value is the RATESEND_DELAY_TIME setting written as
	 * a string.
	 */
	private static ConcurrentHashMap<String, String> pairFilt = new ConcurrentHashMap<String, String>(); // 用于过滤的询价货币对
	
	public static String COUNTERPARTY_ID = null; // BC在BW系统中的唯一代码

	public static int RETRY_TIMES = -1; // RFQ重试次数
	public static int SUB_COUNT = -1; // 订阅重试次数
	public static int TRADE_COUNT = -1; // Trade重试次数
	public static int TQ_COUNT = -1; // TQ重试次数
	public static int QUOTESLIST_LIMIT = -1; // 报价缓存数阈值
	public static String UPPER_AMOUNT = null; // 美元额度上限值

	public static String PRICE_SenderCompID = null; // 询价通道SenderCompID
	public static String PRICE_TargetCompID = null; // 询价通道TargetCompID
	public static String TRADE_SenderCompID = null; // 交易通道SenderCompID
	public static String TRADE_TargetCompID = null; // 交易通道TargetCompID
	public static String PRICE_SOCKET_HOST = null; // 询价服务器IP
	public static int PRICE_SOCKET_PORT = -1; // 询价端口
	public static String TRADE_SOCKET_HOST = null; // 交易服务器IP
	public static int TRADE_SOCKET_PORT = -1; // 交易端口
	public static String TRADE_TIMEOUT = null; // 交易超时时间
	public static String TQ_TIMEOUT = null; // 报价超时时间
	public static long RATECHECK_DELAY_TIME = -1; // 询价检测周期
	public static long QUOTECANCEL_DELAY_TIME = -1; // 撤价检测周期
	public static long RATESEND_DELAY_TIME = -1; // 报价发送周期
	public static String RMI_URL = null; // RMI地址

	public static String BugRatePropertiesFile = null; // 报价过滤配置文件

	/**
	 * Returns the shared list itself, so a change made by one caller is seen by every other
	 * caller.
	 */
	public static List<String> getFxPairList() {
		return fxPairList;
	}
	public static ConcurrentHashMap<String, String> getFxPairAmount() {
		return subcribeAmount;
	}
	public static ConcurrentHashMap<String, String> getFxPairFilt() {
		return pairFilt;
	}

	static {
		try {
			// A null result is turned into an exception below, so the class never starts without
			// this file.
			Properties p = PropertiesLoader.getProperties("GwBCConfig.properties");
			if (p == null) {
				throw new Exception("Property file is null.");
			}
			// 报价过滤配置文件
			BugRatePropertiesFile = p.getProperty("BugRatePropertiesFile");
			if (BugRatePropertiesFile == null) {
				throw new Exception("Property BugRatePropertiesFile is null.");
			}
			// BC在BW系统中的唯一代码
			COUNTERPARTY_ID = p.getProperty("COUNTERPARTY_ID");
			if (COUNTERPARTY_ID == null) {
				throw new Exception("Property COUNTERPARTY_ID is null.");
			}
			// RFQ重试次数
			RETRY_TIMES = Integer.parseInt(p.getProperty("RETRY_TIMES"));
			if (RETRY_TIMES == -1) {
				throw new Exception("Property RETRY_TIMES is null.");
			}
			// 订阅重试次数
			SUB_COUNT = Integer.parseInt(p.getProperty("SUBSCRIBERETRY_TIMES"));
			if (SUB_COUNT == -1) {
				throw new Exception("Property SUBSCRIBERETRY_TIMES is null.");
			}
			// 交易重试次数
			TRADE_COUNT = Integer.parseInt(p.getProperty("TRADE_COUNT"));
			if (TRADE_COUNT == -1) {
				throw new Exception("Property TRADE_COUNT is null.");
			}
			// TQ重试次数
			TQ_COUNT = Integer.parseInt(p.getProperty("TQ_COUNT"));
			if (TQ_COUNT == -1) {
				throw new Exception("Property TQ_COUNT is null.");
			}
			// 报价缓存数阈值
			QUOTESLIST_LIMIT = Integer.parseInt(p.getProperty("QUOTESLIST_LIMIT"));
			if (QUOTESLIST_LIMIT == -1) {
				throw new Exception("Property QUOTESLIST_LIMIT is null.");
			}
			// 美元额度上限值
			UPPER_AMOUNT = p.getProperty("UPPER_AMOUNT");
			if (UPPER_AMOUNT == null) {
				throw new Exception("Property UPPER_AMOUNT is null.");
			}
			// 询价通道SenderCompID
			PRICE_SenderCompID = p.getProperty("PRICE_SenderCompID");
			if (PRICE_SenderCompID == null) {
				throw new Exception("Property PRICE_SenderCompID is null.");
			}
			// 询价通道TargetCompID
			PRICE_TargetCompID = p.getProperty("PRICE_TargetCompID");
			if (PRICE_TargetCompID == null) {
				throw new Exception("Property PRICE_TargetCompID is null.");
			}
			// 交易通道SenderCompID
			TRADE_SenderCompID = p.getProperty("TRADE_SenderCompID");
			if (TRADE_SenderCompID == null) {
				throw new Exception("Property TRADE_SenderCompID is null.");
			}
			// 交易通道TargetCompID
			TRADE_TargetCompID = p.getProperty("TRADE_TargetCompID");
			if (TRADE_TargetCompID == null) {
				throw new Exception("Property TRADE_TargetCompID is null.");
			}
			// 询价服务器IP
			PRICE_SOCKET_HOST = p.getProperty("PRICE_SOCKET_HOST");
			if (PRICE_SOCKET_HOST == null) {
				throw new Exception("Property PRICE_SOCKET_HOST is null.");
			}
			// 询价端口
			PRICE_SOCKET_PORT = Integer.parseInt(p.getProperty("PRICE_SOCKET_PORT"));
			if (PRICE_SOCKET_PORT == -1) {
				throw new Exception("Property PRICE_SOCKET_PORT is null.");
			}
			// 交易服务器IP
			TRADE_SOCKET_HOST = p.getProperty("TRADE_SOCKET_HOST");
			if (TRADE_SOCKET_HOST == null) {
				throw new Exception("Property TRADE_SOCKET_HOST is null.");
			}
			// 交易端口
			TRADE_SOCKET_PORT = Integer.parseInt(p.getProperty("TRADE_SOCKET_PORT"));
			if (TRADE_SOCKET_PORT == -1) {
				throw new Exception("Property TRADE_SOCKET_PORT is null.");
			}
			// 交易超时时间
			TRADE_TIMEOUT = p.getProperty("TRADE_TIMEOUT");
			if (TRADE_TIMEOUT == null) {
				throw new Exception("Property TRADE_TIMEOUT is null.");
			}
			// 报价超时时间
			TQ_TIMEOUT = p.getProperty("TQ_TIMEOUT");
			if (TQ_TIMEOUT == null) {
				throw new Exception("Property TQ_TIMEOUT is null.");
			}
			// 询价检测周期
			RATECHECK_DELAY_TIME = Long.parseLong(p.getProperty("RATECHECK_DELAY_TIME"));
			if (RATECHECK_DELAY_TIME == -1) {
				throw new Exception("Property RATECHECK_DELAY_TIME is null.");
			}
			// 报价发送周期
			RATESEND_DELAY_TIME = Long.parseLong(p.getProperty("RATESEND_DELAY_TIME"));
			if (RATESEND_DELAY_TIME == -1) {
				throw new Exception("Property RATESEND_DELAY_TIME is null.");
			}
			// 撤价检测周期
			QUOTECANCEL_DELAY_TIME = Long.parseLong(p.getProperty("QUOTECANCEL_DELAY_TIME"));
			if (QUOTECANCEL_DELAY_TIME == -1) {
				throw new Exception("Property QUOTECANCEL_DELAY_TIME is null.");
			}
			// RMI地址
			RMI_URL = p.getProperty("RMI_URL");
			if (RMI_URL == null) {
				throw new Exception("Property RMI_URL is null.");
			}

			// 获取报价货币对
			String FX_CurrencyPairFilt = p.getProperty("FX_PAIRFILT");
			String FX_CurrencyPairStringValues = p.getProperty("FX_PAIR");
			String FX_CurrencyPairStringAmount = p.getProperty("FX_PAIRAMOUNT");
			StringTokenizer st = new StringTokenizer(FX_CurrencyPairStringValues, ","); // 询价货币对
			StringTokenizer sta = new StringTokenizer(FX_CurrencyPairStringAmount, ","); // 询价货币额度
			StringTokenizer stf = new StringTokenizer(FX_CurrencyPairFilt, ","); // 用于过滤询价货币对
			// Only the FX_PAIR count drives the loop, so extra amount tokens are ignored.
			int size = st.countTokens();
			int sizePairFilt = stf.countTokens();
			String[] fxCurrencyPair = null;
			// 询价货币对分解
			if (size > 0) {
				fxCurrencyPair = new String[size];
				for (int i = 0; i < size; i++) {
					String element = st.nextToken().trim();
					fxCurrencyPair[i] = element;
					// Amounts are paired with pairs by position. For example, FX_PAIR "USD/CNY,
					// EUR/USD" with FX_PAIRAMOUNT "1000000,500000" gives USD/CNY to 1000000 and
					// EUR/USD to 500000. Fewer amounts than pairs makes nextToken throw
					// NoSuchElementException.
					subcribeAmount.put(element, sta.nextToken().trim()); // 保存询价货币对及额度
				}
			}
			if (sizePairFilt > 0) {
				for (int i = 0; i < sizePairFilt; i++) {
					// A pair listed twice in FX_PAIRFILT is stored once, because the map key is
					// simply overwritten.
					pairFilt.put(stf.nextToken().trim(), Long.toString(RATESEND_DELAY_TIME)); // 报价过滤货币对
				}
			}
			// 询价货币对列表信息
			for (int i = 0; i < size; i++) {
				fxPairList.add(fxCurrencyPair[i]);
			}
			// An empty or all-comma FX_PAIR leaves the list empty and fails initialisation here.
			if (fxPairList.size() < 1) {
				throw new Exception("Property fxPairList is null.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Wrapping the cause makes the first access fail with it; later accesses to the class
			// then fail with NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}
}
