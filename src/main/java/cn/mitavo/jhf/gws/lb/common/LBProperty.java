/*
 * Reads GwLBConfig.properties once, in a static block, and publishes the values as public static
 * fields plus pair and limit tables exposed by the getters. Required strings are null-checked and
 * counts and intervals are parsed as integers. Three comma lists (CP_PAIR, FX_PAIR, UPPER_AMOUNT)
 * are zipped by position into the pair lists, the two-way pair maps and the per-FX-pair upper
 * amounts.
 */
package cn.mitavo.jhf.gws.lb.common;

import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.lb.LBService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Loads GwLBConfig.properties once, when the class is first used. Any error is caught below:
 * LBService is ended and the class fails to load.
 */
public class LBProperty {

	/**
	 * Maps each CP pair to the FX pair at the same position in the config lists. fxCurrencyPairs
	 * holds the reverse mapping, and upperAmounts is keyed by FX pair.
	 */
	private static Hashtable<String, String> cpCurrencyPairs = new Hashtable<String, String>();
	private static Hashtable<String, String> fxCurrencyPairs = new Hashtable<String, String>();
	private static Hashtable<String, Double> upperAmounts = new Hashtable<String, Double>();
	/**
	 * These lists keep config order and any duplicates. In the Hashtables, a repeated key keeps
	 * only its last value.
	 */
	private static List<String> cpPairList = new ArrayList<String>();
	private static List<String> fxPairList = new ArrayList<String>();

	/**
	 * The null and -1 defaults stand only until the static block assigns them. If that block
	 * fails, the class cannot be used at all.
	 */
	public static String COUNTERPARTY_ID = null;
	public static String OUR_ID = null;
	public static int CONN_COUNT = -1;
	public static int SUB_COUNT = -1;
	public static int TRADE_COUNT = -1;
	public static int TQ_COUNT = -1;
	public static int ADMIN_COUNT = -1;
	public static int QUOTESLIST_LIMIT = -1;
	public static String CronExpression_WIN = null;
	public static String CronExpression_SUM = null;

	public static int RateCheckInterval = -1;
	public static int CONN_INTERVAL = -1;
	public static String CustomerId = null;
	public static String UserId = null;
	public static String BugRatePropertiesFile = null;
	public static String BugRateSwitchValue = null;
	public static String Account = null;

	static {
		try {
			/**
			 * 读取内部配置文件
			 */
			Properties p = PropertiesLoader.getProperties("GwLBConfig.properties");
			// A null return becomes an exception, so the catch below handles it like any other
			// missing setting.
			if (p == null)
				throw new Exception("Property file is null.");

			BugRatePropertiesFile = p.getProperty("BugRatePropertiesFile");
			if (BugRatePropertiesFile == null)
				throw new Exception("Property BugRatePropertiesFile is null.");

			BugRateSwitchValue = p.getProperty("BugRateSwitchValue");
			if (BugRateSwitchValue == null)
				throw new Exception("Property BugRateSwitchValue is null.");

			OUR_ID = p.getProperty("OUR_ID");
			if (OUR_ID == null)
				throw new Exception("Property OUR_ID is null.");

			CustomerId = p.getProperty("CustomerId");
			if (CustomerId == null)
				throw new Exception("Property CustomerId is null.");

			UserId = p.getProperty("UserId");
			if (UserId == null)
				throw new Exception("Property UserId is null.");

			Account = p.getProperty("Account");
			if (Account == null)
				throw new Exception("Property Account is null.");

			CronExpression_WIN = p.getProperty("CronExpression_WIN");
			if (CronExpression_WIN == null)
				throw new Exception("Property CronExpression_WIN is null.");

			CronExpression_SUM = p.getProperty("CronExpression_SUM");
			if (CronExpression_SUM == null)
				throw new Exception("Property CronExpression_SUM is null.");

			// Integer.parseInt throws NumberFormatException when the key is missing or not a whole
			// number, which lands in the catch. The -1 test only rejects a value actually written
			// as -1; the same holds for every integer setting below.
			RateCheckInterval = Integer.parseInt(p.getProperty("RateCheckInterval"));
			if (RateCheckInterval == -1)
				throw new Exception("Property RateCheckInterval is null.");

			CONN_INTERVAL = Integer.parseInt(p.getProperty("CONN_INTERVAL"));
			if (CONN_INTERVAL == -1)
				throw new Exception("Property CONN_INTERVAL is null.");

			COUNTERPARTY_ID = p.getProperty("COUNTERPARTY_ID");
			if (COUNTERPARTY_ID == null)
				throw new Exception("Property COUNTERPARTY_ID is null.");

			CONN_COUNT = Integer.parseInt(p.getProperty("CONNECTRETRY_TIMES"));
			if (CONN_COUNT == -1)
				throw new Exception("Property CONNECTRETRY_TIMES is null.");

			SUB_COUNT = Integer.parseInt(p.getProperty("SUBSCRIBERETRY_TIMES"));
			if (SUB_COUNT == -1)
				throw new Exception("Property SUBSCRIBERETRY_TIMES is null.");

			TRADE_COUNT = Integer.parseInt(p.getProperty("TRADE_COUNT"));
			if (TRADE_COUNT == -1)
				throw new Exception("Property TRADE_COUNT is null.");

			TQ_COUNT = Integer.parseInt(p.getProperty("TQ_COUNT"));
			if (TQ_COUNT == -1)
				throw new Exception("Property TQ_COUNT is null.");

			ADMIN_COUNT = Integer.parseInt(p.getProperty("ADMIN_COUNT"));
			if (ADMIN_COUNT == -1)
				throw new Exception("Property ADMIN_COUNT is null.");

			QUOTESLIST_LIMIT = Integer.parseInt(p.getProperty("QUOTESLIST_LIMIT"));
			if (QUOTESLIST_LIMIT == -1)
				throw new Exception("Property QUOTESLIST_LIMIT is null.");

			String CP_CurrencyPairStringValues = p.getProperty("CP_PAIR");

			// StringTokenizer skips empty entries, so "P1,,P2" yields two tokens, and each token
			// is trimmed. A missing key makes the tokenizer constructor throw, which also reaches
			// the catch.
			StringTokenizer st = new StringTokenizer(CP_CurrencyPairStringValues, ",");
			int size = st.countTokens();

			String[] cpCurrencyPair = null;

			// With no tokens the array stays null, and indexing it in the zip loop below would
			// throw into the catch.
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

			String FX_UpperAmountStringValues = p.getProperty("UPPER_AMOUNT");

			st = new StringTokenizer(FX_UpperAmountStringValues, ",");
			size = st.countTokens();

			Double[] upperamount = null;

			if (size > 0) {
				upperamount = new Double[size];
				for (int i = 0; i < size; i++) {
					String element = st.nextToken().trim();
					// Double.valueOf throws NumberFormatException on a non-numeric entry, which
					// aborts the whole load.
					upperamount[i] = Double.valueOf(element);
				}
			}

			// The count of UPPER_AMOUNT entries drives the zip. For example, CP_PAIR "A,B",
			// FX_PAIR "X,Y" and UPPER_AMOUNT "100,200" give cp A→X and B→Y, fx X→A and Y→B, and
			// amounts X→100.0 and Y→200.0. A shorter pair list makes the array index throw into
			// the catch. Pairs beyond the amount count are ignored.
			for (int i = 0; i < size; i++) {
				cpPairList.add(cpCurrencyPair[i]);
				fxPairList.add(fxCurrencyPair[i]);
				cpCurrencyPairs.put(cpCurrencyPair[i], fxCurrencyPair[i]);
				fxCurrencyPairs.put(fxCurrencyPair[i], cpCurrencyPair[i]);
				upperAmounts.put(fxCurrencyPair[i], upperamount[i]);
			}
			// These checks reject an empty result, which is what remains when UPPER_AMOUNT has no
			// entries.
			if (cpPairList.size() < 1)
				throw new Exception("Property cpPairList is null.");
			if (fxPairList.size() < 1)
				throw new Exception("Property fxPairList is null.");
			if (cpCurrencyPairs.size() < 1)
				throw new Exception("Property cpCurrencyPairs is null.");
			if (fxCurrencyPairs.size() < 1)
				throw new Exception("Property fxCurrencyPairs is null.");
			if (upperAmounts.size() < 1)
				throw new Exception("Property upperAmounts is null.");

		} catch (Exception e) {
			e.printStackTrace();
			LBService.getInstance().endService();
			// Wrapping the cause in ExceptionInInitializerError marks the class as failed. Every
			// later access then gets NoClassDefFoundError instead of rerunning this block.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * The getters hand out the shared static collections themselves, so a change made by one
	 * caller is seen by every other caller.
	 */
	public static List<String> getCpPairList() {
		return cpPairList;
	}

	public static List<String> getFxPairList() {
		return fxPairList;
	}

	public static Hashtable<String, String> getCpCurrencyPairs() {
		return cpCurrencyPairs;
	}

	public static Hashtable<String, String> getFxCurrencyPairs() {
		return fxCurrencyPairs;
	}

	public static Hashtable<String, Double> getUpperAmounts() {
		return upperAmounts;
	}


}
