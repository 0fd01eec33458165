/*
 * Loads the gateway's configuration once, in the static initializer, from GwGSFixConfig.properties
 * into public static fields. It also pairs counterparty currency-pair names with internal pair
 * names, as two lists and two lookup tables built in the same order. A missing property, an
 * unparsable number or an empty pair list ends the service and throws ExceptionInInitializerError,
 * so the first use of the class fails. Per-pair maximum quantities are not loaded at class load;
 * setUpperAmounts must be called to fetch them from the product service.
 */
package cn.mitavo.jhf.gws.gsfix.common;

import cn.mitavo.jhf.core.bo.bean.ProductInfo;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.service.exception.ProductServiceException;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.gsfix.GSService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class GSProperty {

	/**
	 * Maps each counterparty pair to its internal pair; fxCurrencyPairs holds the reverse mapping.
	 */
	private static Hashtable<String, String> cpCurrencyPairs = new Hashtable<String, String>();
	private static Hashtable<String, String> fxCurrencyPairs = new Hashtable<String, String>();
	private static Hashtable<String, String> upperAmounts = new Hashtable<String, String>();
	private static List<String> cpPairList = new ArrayList<String>();
	private static List<String> fxPairList = new ArrayList<String>();

	public static String COUNTERPARTY_ID = null;
	public static String OUR_ID = null;
	/**
	 * -1 marks an integer setting that has not been loaded yet.
	 */
	public static int CONN_COUNT = -1;
	public static int SUB_COUNT = -1;
	public static int TRADE_COUNT = -1;
	public static int TQ_COUNT = -1;
	public static int ADMIN_COUNT = -1;
	public static int QUOTESLIST_LIMIT = -1;
	public static double UPPER_AMOUNT = -1;
	public static String CronExpression_WIN = null;
	public static String CronExpression_SUM = null;
	public static int RateCheckInterval = -1;
	public static int CONN_INTERVAL = -1;
	public static String CustomerId = null;
	public static String UserId = null;
	public static String Account = null;
	public static String QUOTE_TargetCompID = null;
	public static String TRADE_TargetCompID = null;
	public static String Password = null;
	public static String BugRatePropertiesFile = null;
	/**
	 * Unlike the other integer settings, this field has no -1 default, so it starts at 0.
	 */
	public static int TradeExipriedTime;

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

	public static Hashtable<String, String> getUpperAmounts() {
		return upperAmounts;
	}

	/**
	 * Keys each product's currency pair to its max quantity as a string. A later call overwrites
	 * matching keys but keeps pairs that are no longer returned.
	 */
	public static void setUpperAmounts() throws ProductServiceException {
		List<ProductInfo> lstUpper = ServiceFactory.getProductService().obtainProducts();
		for (ProductInfo element : lstUpper) {
			upperAmounts.put(element.getCurrencyPair(), element.getMaxQuantity().toString());
		}
	}

	static {
		// Loading stops at the first missing or bad key, and the catch below ends the service.
		try {
			Properties p = PropertiesLoader.getProperties("GwGSFixConfig.properties");
			if (p == null) {
				throw new Exception("Property file is null.");
			}
			BugRatePropertiesFile = p.getProperty("BugRatePropertiesFile");
			if (BugRatePropertiesFile == null) {
				throw new Exception("Property BugRatePropertiesFile is null.");
			}
			
			// A missing key makes parseInt(null) throw NumberFormatException, which reaches the
			// catch below. The == -1 test only rejects a value that is literally -1. The same
			// holds for the integer settings that follow.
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

			CustomerId = p.getProperty("CustomerId");
			if (CustomerId == null) {
				throw new Exception("Property CustomerId is null.");
			}

			Password = p.getProperty("Password");
			if (Password == null) {
				throw new Exception("Property Password is null.");
			}

			UserId = p.getProperty("UserId");
			if (UserId == null) {
				throw new Exception("Property UserId is null.");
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

			String upperAmount = p.getProperty("UPPER_AMOUNT");
			if (upperAmount == null) {
				throw new Exception("Property UPPER_AMOUNT is null.");
			}

			// A non-numeric value throws NumberFormatException and so ends loading.
			UPPER_AMOUNT = Double.valueOf(upperAmount);

			String CP_CurrencyPairStringValues = p.getProperty("CP_PAIR");

			// Tokens are split on commas and trimmed, so "USDJPY, EURUSD" yields "USDJPY" and
			// "EURUSD". Empty segments such as ",," are skipped. A missing CP_PAIR passes null
			// here, which throws NullPointerException and ends loading.
			StringTokenizer st = new StringTokenizer(CP_CurrencyPairStringValues, ",");
			int size = st.countTokens();
			String CP_CurrencyPairValuesArray[] = null;
			if (size > 0) {
				CP_CurrencyPairValuesArray = new String[size];
				for (int i = 0; i < CP_CurrencyPairValuesArray.length; i++) {
					String element = st.nextToken().trim();
					CP_CurrencyPairValuesArray[i] = element;
				}
			}

			String FX_CurrencyPairStringValues = p.getProperty("FX_PAIR");

			st = new StringTokenizer(FX_CurrencyPairStringValues, ",");
			size = st.countTokens();
			String FX_CurrencyPairValuesArray[] = null;
			if (size > 0) {
				FX_CurrencyPairValuesArray = new String[size];
				for (int i = 0; i < FX_CurrencyPairValuesArray.length; i++) {
					String element = st.nextToken().trim();
					FX_CurrencyPairValuesArray[i] = element;
				}
			}

			// The loop count is the FX token count, and the pairing is by position: the i-th CP
			// pair matches the i-th FX pair. Fewer CP than FX tokens throws
			// ArrayIndexOutOfBoundsException. Extra CP tokens are dropped. With FX tokens but no
			// CP tokens, the null CP array throws.
			for (int i = 0; i < size; i++) {
				cpPairList.add(CP_CurrencyPairValuesArray[i]);
				fxPairList.add(FX_CurrencyPairValuesArray[i]);
				// A repeated pair stays twice in the lists, but the tables keep only its last
				// mapping.
				cpCurrencyPairs.put(CP_CurrencyPairValuesArray[i], FX_CurrencyPairValuesArray[i]);
				fxCurrencyPairs.put(FX_CurrencyPairValuesArray[i], CP_CurrencyPairValuesArray[i]);
			}

			// These checks fail when FX_PAIR yields no tokens, because the loop above then adds
			// nothing.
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
			// The service is told to end and the class fails to load.
			e.printStackTrace();
			GSService.getInstance().endService();
			throw new ExceptionInInitializerError(e);
		}

	}

}
