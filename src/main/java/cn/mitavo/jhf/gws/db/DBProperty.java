/*
 * Reads GwDBConfig.properties once, in the static initializer, into public static fields and
 * private static tables that the rest of the gateway reads directly. Required strings must be
 * present, and the integer settings are parsed with Integer.parseInt. Optional rate-API keys are
 * copied into their own Properties object. Three comma-separated lists are zipped by position into
 * pair lists and two-way lookup tables. Any failure prints the stack trace, ends the DBService
 * singleton and rethrows as ExceptionInInitializerError, so the class is never left usable with
 * half-loaded settings.
 */
package cn.mitavo.jhf.gws.db;

import cn.mitavo.jhf.core.util.PropertiesLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Holds gateway settings read once from GwDBConfig.properties when the class is first loaded. If
 * loading fails, class loading fails too.
 */
public class DBProperty {	
	/**
	 * api Config
	 */
	private static Properties APIconfig = new Properties();
	/**
	 * 货币对的对应关系，从配置文件中读取。cpCurrencyPairs 的 key 是对手方的货币对，value 是本系统的货币对；
	 * fxCurrencyPairs 与之相反。
	 */
	private static Hashtable<String, String> cpCurrencyPairs = new Hashtable<String, String>();
	private static Hashtable<String, String> fxCurrencyPairs = new Hashtable<String, String>();
	/**
	 * Keyed by this system's pair (an FX_PAIR entry); the value is the matching UPPER_AMOUNT
	 * token, kept as an unparsed string.
	 */
	private static Hashtable<String, String> upperAmounts = new Hashtable<String, String>();
	/**
	 * Both lists keep configuration order. A pair that appears twice is listed twice, while the
	 * tables above keep only its last mapping.
	 */
	private static List<String> cpPairList = new ArrayList<String>();
	private static List<String> fxPairList = new ArrayList<String>();

	/**
	 * 对手方标识
	 */
	public static String COUNTERPARTY_ID = null;
	/**
	 * 我方标识
	 */
	public static String OUR_ID = null;
	/**
	 * CONNECTRETRY_TIMES
	 */
	public static int CONN_COUNT = -1;
	/**
	 * SUBSCRIBERETRY_TIMES
	 */
	public static int SUB_COUNT = -1;
	/**
	 * TRADE_COUNT
	 */
	public static int TRADE_COUNT = -1;

	/**
	 * TQ_COUNT
	 */
	public static int TQ_COUNT = -1;
	/**
	 * ADMIN_COUNT
	 */
	public static int ADMIN_COUNT = -1;
	/**
	 * QUOTESLIST_LIMIT
	 */
	public static int QUOTESLIST_LIMIT = -1;
	/**
	 * UPPER_AMOUNT
	 */
	public static double UPPER_AMOUNT = -1;
	/**
	 * 定时任务的Cron表达式 WIN
	 */
	public static String CronExpression_WIN = null;

	/**
	 * 定时任务的Cron表达式 SUM
	 */
	public static String CronExpression_SUM = null;

	/**
	 * 价格检查的间隔时间
	 */
	public static int RateCheckInterval = -1;
	/**
	 * 连接间隔时间
	 */
	public static int CONN_INTERVAL = -1;
	/**
	 * 抓价间隔
	 */
	public static int FETCH_INTERVAL = -1;
	/**
	 * CLIENT_ID
	 */
	public static String CLIENT_ID = null;

	/**
	 * BugRate 配置文件名
	 */
	public static String BugRatePropertiesFile = null;

	static {
		try {
			// A null result is treated as a missing file, and every setting below depends on it.
			Properties p = PropertiesLoader.getProperties("GwDBConfig.properties");
			if (p == null) {
				throw new Exception("Property file is null.");
			}
			BugRatePropertiesFile = p.getProperty("BugRatePropertiesFile");
			if (BugRatePropertiesFile == null) {
				throw new Exception("Property BugRatePropertiesFile is null.");
			}
			OUR_ID = p.getProperty("OUR_ID");
			if (OUR_ID == null) {
				throw new Exception("Property OUR_ID is null.");
			}
			CLIENT_ID = p.getProperty("CLIENT_ID");
			if (CLIENT_ID == null) {
				throw new Exception("Property CLIENT_ID is null.");
			}
			// A missing key means parseInt(null), which throws NumberFormatException and reaches
			// the same catch. The -1 test only rejects a value literally written as -1; the same
			// holds for every integer setting below.
			FETCH_INTERVAL = Integer.parseInt(p.getProperty("FETCH_INTERVAL"));
			if (FETCH_INTERVAL == -1) {
				throw new Exception("Property FETCH_INTERVAL is null.");
			}
			CronExpression_WIN = p.getProperty("CronExpression_WIN");
			if (CronExpression_WIN == null) {
				throw new Exception("Property CronExpression_WIN is null.");
			}
			CronExpression_SUM = p.getProperty("CronExpression_SUM");
			if (CronExpression_SUM == null) {
				throw new Exception("Property CronExpression_SUM is null.");
			}
			RateCheckInterval = Integer.parseInt(p.getProperty("RateCheckInterval"));
			if (RateCheckInterval == -1) {
				throw new Exception("Property RateCheckInterval is null.");
			}
			CONN_INTERVAL = Integer.parseInt(p.getProperty("CONN_INTERVAL"));
			if (CONN_INTERVAL == -1) {
				throw new Exception("Property CONN_INTERVAL is null.");
			}

			COUNTERPARTY_ID = p.getProperty("COUNTERPARTY_ID");
			if (COUNTERPARTY_ID == null) {
				throw new Exception("Property COUNTERPARTY_ID is null.");
			}

			CONN_COUNT = Integer.parseInt(p.getProperty("CONNECTRETRY_TIMES"));
			if (CONN_COUNT == -1) {
				throw new Exception("Property CONNECTRETRY_TIMES is null.");
			}

			SUB_COUNT = Integer.parseInt(p.getProperty("SUBSCRIBERETRY_TIMES"));
			if (SUB_COUNT == -1) {
				throw new Exception("Property SUBSCRIBERETRY_TIMES is null.");
			}

			TRADE_COUNT = Integer.parseInt(p.getProperty("TRADE_COUNT"));
			if (TRADE_COUNT == -1) {
				throw new Exception("Property TRADE_COUNT is null.");
			}
			TQ_COUNT = Integer.parseInt(p.getProperty("TQ_COUNT"));
			if (TQ_COUNT == -1) {
				throw new Exception("Property TQ_COUNT is null.");
			}

			ADMIN_COUNT = Integer.parseInt(p.getProperty("ADMIN_COUNT"));
			if (ADMIN_COUNT == -1) {
				throw new Exception("Property ADMIN_COUNT is null.");
			}

			QUOTESLIST_LIMIT = Integer.parseInt(p.getProperty("QUOTESLIST_LIMIT"));
			if (QUOTESLIST_LIMIT == -1) {
				throw new Exception("Property QUOTESLIST_LIMIT is null.");
			}

			// Each optional key is copied only when present. Absent keys are left out of APIconfig
			// rather than stored as null, which Properties would not accept.
			if (p.get("fxapi.mock") != null) {
				APIconfig.put("fxapi.mock", p.get("fxapi.mock"));
			}
			if (p.get("fxapi.mock_market_speed") != null) {
				APIconfig.put("fxapi.mock_market_speed", p.get("fxapi.mock_market_speed"));
			}
			if (p.getProperty("fxapi.mock.standard.subscribe.minimum.quotes") != null) {
				APIconfig.put("fxapi.mock.standard.subscribe.minimum.quotes",
						p.get("fxapi.mock.standard.subscribe.minimum.quotes"));
			}
			if (p.get("user.name") != null) {
				APIconfig.put("user.name", p.get("user.name"));
			}
			if (p.get("server.id") != null) {
				APIconfig.put("server.id", p.get("server.id"));
			}
			if (p.get("realm.url") != null) {
				APIconfig.put("realm.url", p.get("realm.url"));
			}

			// The file name is made relative to the configPath system property. For example,
			// configPath /conf and keystore.url ks.jks give /conf + separator + ks.jks. If
			// configPath is unset, String.valueOf turns it into the text "null".
			if (p.get("keystore.url") != null) {
				APIconfig.put("keystore.url", new StringBuilder(String.valueOf(System.getProperty("configPath"))).append(File.separator)
						.append(p.get("keystore.url")).toString());
			}
			if (p.get("keystore.password") != null) {
				APIconfig.put("keystore.password", p.get("keystore.password"));
			}
			if (p.get("keystore.alias") != null) {
				APIconfig.put("keystore.alias", p.get("keystore.alias"));
			}
			if (p.get("fxapi.log.size") != null) {
				APIconfig.put("fxapi.log.size", p.get("fxapi.log.size"));
			}
			if (p.get("fxapi.log.level.debug") != null) {
				APIconfig.put("fxapi.log.level.debug", p.get("fxapi.log.level.debug"));
			}
			if (p.get("fxapi.replace.session") != null) {
				APIconfig.put("fxapi.replace.session", p.get("fxapi.replace.session"));
			}
			// At least one of the optional API keys above must be present.
			if (APIconfig.size() < 1) {
				throw new Exception("Property APIconfig is null.");
			}

			// Entries are split on commas and trimmed, so " cp1 , cp2 " yields cp1 and cp2. A
			// missing CP_PAIR key makes the StringTokenizer constructor throw
			// NullPointerException.
			String CP_CurrencyPairStringValues = p.getProperty("CP_PAIR");
			StringTokenizer st = new StringTokenizer(CP_CurrencyPairStringValues, ",");
			int size = st.countTokens();
			String[] cpCurrencyPair = null;
			if (size > 0) {
				cpCurrencyPair = new String[size];
				for (int i = 0; i < size; i++) {
					String element = st.nextToken().trim();
					cpCurrencyPair[i] = element;
				}
			}

			String FX_CurrencyPairStringValues = p.getProperty("FX_PAIR");
			st = new StringTokenizer(FX_CurrencyPairStringValues, ",");
			size = st.countTokens();
			String[] fxCurrencyPair = null;
			if (size > 0) {
				fxCurrencyPair = new String[size];
				for (int i = 0; i < size; i++) {
					String element = st.nextToken().trim();
					fxCurrencyPair[i] = element;
				}
			}

			// After this block, size holds the UPPER_AMOUNT token count, and that count drives the
			// zipping loop below.
			String FX_UpperAmountStringValues = p.getProperty("UPPER_AMOUNT");
			st = new StringTokenizer(FX_UpperAmountStringValues, ",");
			size = st.countTokens();
			String[] upperamount = null;
			if (size > 0) {
				upperamount = new String[size];
				for (int i = 0; i < size; i++) {
					String element = st.nextToken().trim();
					upperamount[i] = element;
				}
			}

			// Entries are matched by position, so CP_PAIR and FX_PAIR need at least as many tokens
			// as UPPER_AMOUNT. For example, CP_PAIR "cp1,cp2", FX_PAIR "fx1,fx2" and UPPER_AMOUNT
			// "100,200" give cp1→fx1 and cp2→fx2 in cpCurrencyPairs, the reverse in
			// fxCurrencyPairs, and fx1→100 and fx2→200 in upperAmounts.
			for (int i = 0; i < size; i++) {
				cpPairList.add(cpCurrencyPair[i]);
				fxPairList.add(fxCurrencyPair[i]);
				cpCurrencyPairs.put(cpCurrencyPair[i], fxCurrencyPair[i]);
				fxCurrencyPairs.put(fxCurrencyPair[i], cpCurrencyPair[i]);
				upperAmounts.put(fxCurrencyPair[i], upperamount[i]);
			}
			// An empty UPPER_AMOUNT leaves size at 0, the loop does nothing, and startup fails
			// here.
			if (cpPairList.size() < 1) {
				throw new Exception("Property cpPairList is null.");
			}
			if (fxPairList.size() < 1) {
				throw new Exception("Property fxPairList is null.");
			}
			if (cpCurrencyPairs.size() < 1) {
				throw new Exception("Property cpCurrencyPairs is null.");
			}
			if (fxCurrencyPairs.size() < 1) {
				throw new Exception("Property fxCurrencyPairs is null.");
			}
			if (upperAmounts.size() < 1) {
				throw new Exception("Property upperAmounts is null.");
			}

		} catch (Exception e) {
			// DBService.getInstance() creates the singleton if needed, and endService null-checks
			// each member, so this call also works before the service has started. Once
			// ExceptionInInitializerError is thrown, later uses of this class fail with
			// NoClassDefFoundError.
			e.printStackTrace();
			DBService.getInstance().endService();
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * This and each getter below return the live static collection, so any change a caller makes
	 * is seen by every other reader.
	 */
	public static List<String> getCpPairList() {
		return cpPairList;
	}

	public static List<String> getFxPairList() {
		return fxPairList;
	}

	public static Properties getAPIconfig() {
		return APIconfig;
	}

	public static Hashtable<String, String> getCpCurrencyPairs() {
		return cpCurrencyPairs;
	}

	public static Hashtable<String, String> getFxCurrencyPairs() {
		return fxCurrencyPairs;
	}

	public static Hashtable<String, String> getUpperAmounts() {
		return upperAmounts;
	}
}
