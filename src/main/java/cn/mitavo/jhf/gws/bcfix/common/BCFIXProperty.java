/*
 * Loads the BCFIX gateway settings from GwBCFixConfig.properties once, when the class is first
 * used, into public static fields that other classes read directly. Required values are checked
 * one by one, and the first missing or invalid one stops the gateway through
 * BCFIXService.endService and fails class initialization. The CP_PAIR and FX_PAIR lists are paired
 * by position into lookup tables in both directions, and FX_PAIRAMOUNT supplies an upper amount
 * for each pair, keyed by the FX pair. setUpperAmounts can later overwrite those amounts with
 * values from the product service.
 */
package cn.mitavo.jhf.gws.bcfix.common;

import cn.mitavo.jhf.core.bo.bean.ProductInfo;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.service.exception.ProductServiceException;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.bcfix.BCFIXService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class BCFIXProperty {

	/**
	 * Maps each CP pair to the FX pair at the same position in FX_PAIR; fxCurrencyPairs holds the
	 * reverse mapping.
	 */
	private static Hashtable<String, String> cpCurrencyPairs = new Hashtable<String, String>();

	private static Hashtable<String, String> fxCurrencyPairs = new Hashtable<String, String>();

	/**
	 * Upper amounts as strings, keyed by FX pair; filled from FX_PAIRAMOUNT and possibly
	 * overwritten by setUpperAmounts.
	 */
	private static Hashtable<String, String> upperAmounts = new Hashtable<String, String>();

	private static List<String> cpPairList = new ArrayList<String>();

	private static List<String> fxPairList = new ArrayList<String>();

	public static String COUNTERPARTY_ID = null;
	
	public static String OUR_ID = null;
	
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
	
		public static String CustomerId=null;
		public static String UserId=null;
	
	public static String Account=null;
	
	public static String QUOTE_TargetCompID=null;
	
	public static String TRADE_TargetCompID=null;
	
	public static String Password =null;
	
	public static String BugRatePropertiesFile = null;
	
	public static int TradeExipriedTime;
	

	static {
		try {
			Properties p = PropertiesLoader.getProperties("GwBCFixConfig.properties");
			if (p == null) {
				throw new Exception("Property file is null.");
			}
			BugRatePropertiesFile = p.getProperty("BugRatePropertiesFile");
			if (BugRatePropertiesFile == null) {
				throw new Exception("Property BugRatePropertiesFile is null.");
			}
			// A missing value makes parseInt throw NumberFormatException, which the catch below
			// handles like the other errors; the -1 test only rejects a value configured as -1.
			// The same holds for every parseInt call below.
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
			// Non-numeric text makes Double.valueOf throw NumberFormatException, which also ends
			// in the catch below.
			UPPER_AMOUNT = Double.valueOf(upperAmount);

			String CP_CurrencyPairStringValues = p.getProperty("CP_PAIR");
			// Tokens are split on commas and trimmed; StringTokenizer skips empty tokens between
			// adjacent commas, and with no tokens the array stays null.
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
			String FX_CurrencyPairUpperMount = p.getProperty("FX_PAIRAMOUNT");
			// Amounts are read in the same order as FX_PAIR, so the i-th FX pair gets the i-th
			// amount token. FX_PAIRAMOUNT needs at least as many tokens as FX_PAIR, or nextToken
			// throws NoSuchElementException.
			StringTokenizer fx_Mount = new StringTokenizer(FX_CurrencyPairUpperMount, ",");
			st = new StringTokenizer(FX_CurrencyPairStringValues, ",");
			size = st.countTokens();
			String[] fxCurrencyPair = null;
			if (size > 0) {
				fxCurrencyPair = new String[size];
				for (int i = 0; i < size; i++) {
					String element = st.nextToken().trim();
					fxCurrencyPair[i] = element;
					upperAmounts.put(element, fx_Mount.nextToken().trim());
				}
			}
			// Pairs by position, using the FX count as the size: with CP_PAIR A,B and FX_PAIR X,Y,
			// this gives cpCurrencyPairs A to X and B to Y, and fxCurrencyPairs X to A and Y to B.
			// CP_PAIR must have at least as many entries as FX_PAIR, and the loop adds nothing
			// when FX_PAIR is empty.
			for (int i = 0; i < size; i++) {
				cpPairList.add(cpCurrencyPair[i]);
				fxPairList.add(fxCurrencyPair[i]);
				cpCurrencyPairs.put(cpCurrencyPair[i], fxCurrencyPair[i]);
				fxCurrencyPairs.put(fxCurrencyPair[i], cpCurrencyPair[i]);
			}
			// An empty FX_PAIR leaves all four collections empty, and these checks turn that case
			// into an initialization failure.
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
			// Stops the service before rethrowing. After an ExceptionInInitializerError the JVM
			// marks the class as unusable, so any later use raises NoClassDefFoundError.
			BCFIXService.getInstance().endService();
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

	public static Hashtable<String, String> getUpperAmounts() {
		return upperAmounts;
	}

	public static void setUpperAmounts()
			throws ProductServiceException {
		// Each product's maximum quantity replaces the amount under its currency pair and is
		// stored as a string. Pairs that no product returns keep their FX_PAIRAMOUNT value, and a
		// ProductServiceException reaches the caller.
		List<ProductInfo> lstUpper = ServiceFactory.getProductService().obtainProducts();
		ProductInfo info = null;
		for (Iterator<ProductInfo> iterator = lstUpper.iterator(); iterator.hasNext();) {
			info = iterator.next();
			upperAmounts.put(info.getCurrencyPair(), info.getMaxQuantity()
					.toString());
		}
	}
}
