/*
 * Loads the gateway's counterparty settings from GwCSFixConfig.properties into public static
 * fields and currency-pair tables the first time the class is used. The static block checks each
 * required value in turn and stops at the first failure. CP_PAIR and FX_PAIR are paired by
 * position into two lookup tables that map in opposite directions, and FX_PAIRAMOUNT gives the
 * upper amount for each FX pair. setUpperAmounts can later overwrite those amounts with values
 * from the product service.
 */
package cn.mitavo.jhf.gws.cs.common;

import cn.mitavo.jhf.core.bo.bean.ProductInfo;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.service.exception.ProductServiceException;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.cs.CSService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class CSProperty {

	/**
	 * Maps each CP-side pair name to the FX-side pair at the same position in the config;
	 * fxCurrencyPairs holds the same pairs in reverse.
	 */
	private static Hashtable<String, String> cpCurrencyPairs = new Hashtable<String, String>();
	private static Hashtable<String, String> fxCurrencyPairs = new Hashtable<String, String>();
	// key is currency pair, value is upper amount
	private static Hashtable<String, String> upperAmounts = new Hashtable<String, String>();
	/**
	 * Pair names in config order; the getters return these same list objects, so any change a
	 * caller makes is seen by every other user.
	 */
	private static List<String> cpPairList = new ArrayList<String>();
	private static List<String> fxPairList = new ArrayList<String>();

	/** Counterparty ID. * */
	public static String COUNTERPARTY_ID = null;
	/** Prime Broker ID. * */
	public static String OUR_ID = null;
	/** CounterParty Connect Retry Times. * */
	public static int CONN_COUNT = -1;
	/** CounterParty Subscribe Retry Times. * */
	public static int SUB_COUNT = -1;
	/** Prime Broker Trading Retry Times. * */
	public static int TRADE_COUNT = -1;
	/** Prime Broker TQ Retry Times. * */
	public static int TQ_COUNT = -1;
	/** Prime Broker Email Retry Times. * */
	public static int ADMIN_COUNT = -1;
	/** The cache limit size. * */
	public static int QUOTESLIST_LIMIT = -1;
	/** The upper amount. * */
	public static double UPPER_AMOUNT = -1;
	/** Check window's time,Cron expression. **/
	public static String CronExpression_WIN = null;
	/** Check agency's time,Cron expression. **/
	public static String CronExpression_SUM = null;
	/** TQ message create interval. **/
	public static int RateCheckInterval = -1;
	/** The connect check Interval, min Interval. **/
	public static int CONN_INTERVAL = -1;

	public static String CustomerId = null;
	public static String UserId = null;
	public static String Account = null;
	public static String QUOTE_TargetCompID = null;
	public static String TRADE_TargetCompID = null;
	public static String Password = null;
	
	public static String BugRatePropertiesFile = null;
	
	public static int TradeExipriedTime;

	static {
		// The first missing or bad property aborts the rest of the block and calls
		// CSService.endService, then class initialization fails.
		try {
			Properties p = PropertiesLoader
					.getProperties("GwCSFixConfig.properties");
			if (p == null) {
				throw new Exception("Property file is null.");
			}
			
			BugRatePropertiesFile = p.getProperty("BugRatePropertiesFile");
			if (BugRatePropertiesFile == null) {
				throw new Exception("Property BugRatePropertiesFile is null.");
			}
			
			// Integer.parseInt throws NumberFormatException when the property is absent or not a
			// number, and the catch treats that like any other missing value; the -1 check rejects
			// only the literal value -1.
			TradeExipriedTime = Integer.parseInt(p.getProperty("TradeExipriedTime"));
			if (TradeExipriedTime == -1) {
				throw new Exception("Property TradeExipriedTime is null.");
			}
			
			OUR_ID = p.getProperty("OUR_ID");
			if (OUR_ID == null) {
				throw new Exception("Property OUR_ID is null.");
			}
			
			QUOTE_TargetCompID = p.getProperty("QUOTE_TargetCompID");
			if (QUOTE_TargetCompID == null) {
				throw new Exception("Property QUOTE_TargetCompID is null.");
			}
			
			TRADE_TargetCompID = p.getProperty("TRADE_TargetCompID");
			if (TRADE_TargetCompID == null) {
				throw new Exception("Property TRADE_TargetCompID is null.");
			}
			
			Account = p.getProperty("Account");
			if (Account == null) {
				throw new Exception("Property Account is null.");
			}
			
			CronExpression_WIN = p.getProperty("CronExpression_WIN");
			if (CronExpression_WIN == null) {
				throw new Exception("Property CronExpression_WIN is null.");
			}
			
			CronExpression_SUM = p.getProperty("CronExpression_SUM");
			if (CronExpression_SUM == null) {
				throw new Exception("Property CronExpression_SUM is null.");
			}
			
			RateCheckInterval = Integer.parseInt(p
					.getProperty("RateCheckInterval"));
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
			
			SUB_COUNT = Integer
					.parseInt(p.getProperty("SUBSCRIBERETRY_TIMES"));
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
			
			QUOTESLIST_LIMIT = Integer.parseInt(p
					.getProperty("QUOTESLIST_LIMIT"));
			if (QUOTESLIST_LIMIT == -1) {
				throw new Exception("Property QUOTESLIST_LIMIT is null.");
			}
			
			// The value is read as a string first so that a missing entry gets its own message;
			// Double.valueOf then throws NumberFormatException for a non-numeric value, which also
			// ends in the catch.
			String upperAmount = p.getProperty("UPPER_AMOUNT");
			if (upperAmount == null) {
				throw new Exception("Property UPPER_AMOUNT is null.");
			}
			UPPER_AMOUNT = Double.valueOf(upperAmount);
			
			// CP_PAIR is a comma-separated list and each token is trimmed, so "EUR/USD, USD/JPY"
			// gives "EUR/USD" and "USD/JPY".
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

			// FX_PAIR and FX_PAIRAMOUNT are read together: the i-th amount is stored under the
			// i-th FX pair, so FX_PAIRAMOUNT needs at least as many entries as FX_PAIR, or
			// nextToken throws NoSuchElementException into the catch.
			String FX_CurrencyPairStringValues = p.getProperty("FX_PAIR");
			String FX_CurrencyPairUpperMount = p.getProperty("FX_PAIRAMOUNT");
			StringTokenizer fx_Mount = new StringTokenizer(
					FX_CurrencyPairUpperMount, ",");
			st = new StringTokenizer(FX_CurrencyPairStringValues, ",");
			size = st.countTokens();

			String[] fxCurrencyPair = null;

			if (size > 0) {
				fxCurrencyPair = new String[size];
				for (int i = 0; i < size; i++) {
					String element = st.nextToken().trim();
					fxCurrencyPair[i] = element;
					// Amounts are stored as strings; FixUtil parses them with Double.valueOf when
					// it builds quote requests.
					upperAmounts.put(element, fx_Mount.nextToken().trim());
				}
			}

			// Pairs are matched by position, and the count comes from FX_PAIR. Example: CP_PAIR
			// "EUR/USD,USD/JPY", FX_PAIR "EURUSD,USDJPY" and FX_PAIRAMOUNT "1000000,500000" give
			// cpCurrencyPairs {EUR/USD=EURUSD, USD/JPY=USDJPY}, fxCurrencyPairs with the reverse
			// entries, and upperAmounts {EURUSD=1000000, USDJPY=500000}.
			for (int i = 0; i < size; i++) {
				cpPairList.add(cpCurrencyPair[i]);
				fxPairList.add(fxCurrencyPair[i]);
				// Hashtable.put replaces an existing entry, so a pair name that appears twice
				// keeps only its last mapping, while the lists keep both copies.
				cpCurrencyPairs.put(cpCurrencyPair[i], fxCurrencyPair[i]);
				fxCurrencyPairs.put(fxCurrencyPair[i], cpCurrencyPair[i]);
			}

			// When FX_PAIR is empty, size is 0, the loop adds nothing, and this first check
			// rejects the config.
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
		} catch (Exception e) {
			e.printStackTrace();
			CSService.getInstance().endService();
			// Wrapping the cause in ExceptionInInitializerError makes the first access to
			// CSProperty fail with that error and every later access fail with
			// NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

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

	/**
	 * Returns the shared table itself. Its keys are FX pair names from the config plus any
	 * currency pairs added by setUpperAmounts.
	 */
	public static Hashtable<String, String> getUpperAmounts() {
		return upperAmounts;
	}

	/**
	 * Adds or replaces an upper amount for each product the product service returns, keyed by the
	 * product's currency pair and stored as the string form of its max quantity. Pairs the service
	 * does not return keep their config amounts. A ProductServiceException from obtainProducts
	 * propagates before any entry changes.
	 */
	public static void setUpperAmounts() throws ProductServiceException {
		List<ProductInfo> lstUpper = ServiceFactory.getProductService()
				.obtainProducts();
		for (ProductInfo element : lstUpper) {
			upperAmounts.put(element.getCurrencyPair(), element.getMaxQuantity()
					.toString());
		}
	}

}
