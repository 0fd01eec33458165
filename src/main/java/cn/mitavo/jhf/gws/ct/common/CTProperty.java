/*
 * Loads the gateway's settings once, when the class is first used, from GwCTConfig.properties into
 * public static fields. It also builds the two-way mapping between the counterparty's currency
 * pair names and the gateway's own. Each required value is checked in turn, and the first failure
 * stops the gateway service. The pair lists and maps are not changed after loading. upperAmounts
 * stays empty until setUpperAmounts fills it from the product service.
 */
package cn.mitavo.jhf.gws.ct.common;

import cn.mitavo.jhf.core.bo.bean.ProductInfo;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.service.exception.ProductServiceException;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.ct.CTService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class CTProperty {

	/**
	 * Maps a counterparty pair name to the gateway pair name; fxCurrencyPairs holds the reverse.
	 * Both are filled from CP_PAIR and FX_PAIR by position.
	 */
	private static Hashtable<String, String> cpCurrencyPairs = new Hashtable<String, String>();

	private static Hashtable<String, String> fxCurrencyPairs = new Hashtable<String, String>();
	
	/**
	 * Maps a currency pair, as the product service names it, to that product's maximum quantity as
	 * a string. Only setUpperAmounts fills it.
	 */
	private static Hashtable<String, String> upperAmounts = new Hashtable<String, String>();

	private static List<String> cpPairList = new ArrayList<String>();

	private static List<String> fxPairList = new ArrayList<String>();
	
	public static String COUNTERPARTY_ID = null;
	
	public static String OUR_ID  = null;

	/**
	 * A config value of exactly -1 is rejected by the checks below, as for the other -1 defaults.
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
	
	public static String QUOTE_SenderCompID = null;
	
	public static String TRADE_SenderCompID = null;	
	
	public static String Password = null;
	
	public static int TCPBindPort;
	
	public static int UDPBindPort;
	
	public static String HostName = null;	
	
	public static int HeartBtInt;
	
	public static String BugRatePropertiesFile = null;	
	
	public static int TradeExipriedTime;		

	static {

		// Any missing key or non-numeric value ends in the catch below, which stops the service.
		try {

			// A null Properties object is turned into an exception so it takes the same stop path
			// as any other bad setting.
			Properties p = PropertiesLoader.getProperties("GwCTConfig.properties");
			
			if (p == null) {

				throw new Exception("Property file is null.");
			}
			
			BugRatePropertiesFile = p.getProperty("BugRatePropertiesFile");
			if (BugRatePropertiesFile == null) {
				throw new Exception("Property BugRatePropertiesFile is null.");
			}
			
			// The -1 test only fires when the file holds exactly -1. The same pattern repeats for
			// each integer setting below.
			TradeExipriedTime = Integer.parseInt(p.getProperty("TradeExipriedTime"));
			if (TradeExipriedTime == -1) {
				throw new Exception("Property TradeExipriedTime is null.");
			}			
			
			HeartBtInt = Integer.parseInt(p.getProperty("HeartBtInt"));
			if (HeartBtInt == -1 ) {
				throw new Exception("Property HeartBtInt is null.");
			}
			
			TCPBindPort = Integer.parseInt(p.getProperty("TCPBindPort"));
			if (TCPBindPort == -1 ) {
				throw new Exception("Property TCPBindPort is null.");
			}
			
			UDPBindPort = Integer.parseInt(p.getProperty("UDPBindPort"));
			if (UDPBindPort == -1 ) {
				throw new Exception("Property UDPBindPort is null.");
			}			
			
			HostName = p.getProperty("HostName");
			if (HostName == null) {
				throw new Exception("Property HostName is null.");
			}			
			
			OUR_ID = p.getProperty("OUR_ID");
			if (OUR_ID == null) {
				throw new Exception("Property OUR_ID is null.");
			}

			QUOTE_SenderCompID = p
			.getProperty("QUOTE_SenderCompID");
			if (QUOTE_SenderCompID == null) {
				throw new Exception(
						"Property QUOTE_SenderCompID is null.");
			}
			
			TRADE_SenderCompID = p
			.getProperty("TRADE_SenderCompID");
			if (TRADE_SenderCompID == null) {
				throw new Exception(
						"Property TRADE_SenderCompID is null.");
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
			// Double.valueOf throws NumberFormatException for text that is not a number, which
			// also ends in the catch.
			UPPER_AMOUNT = Double.valueOf(upperAmount);
			
			
			String CP_CurrencyPairStringValues = p.getProperty("CP_PAIR");
			// A missing CP_PAIR key gives a null string, and StringTokenizer then throws
			// NullPointerException, which also reaches the catch. Tokens are split on commas and
			// trimmed, so "A, B" yields "A" and "B".
			StringTokenizer st = new StringTokenizer(CP_CurrencyPairStringValues,",");
			int size = st.countTokens();
			
			// Stays null when CP_PAIR has no tokens, for example an empty or all-comma value.
			String[] cpCurrencyPair = null;
			if (size > 0) {
				cpCurrencyPair = new String[size];
				for (int i = 0; i < size; i++) {
					String element = st.nextToken().trim();
					cpCurrencyPair[i] = element;
				}
			}
			
			String FX_CurrencyPairStringValues = p.getProperty("FX_PAIR");
			st = new StringTokenizer(FX_CurrencyPairStringValues,",");
			size = st.countTokens();
			
			String[] fxCurrencyPair = null;
			if (size > 0) {
				fxCurrencyPair = new String[size];
				for (int i = 0; i < size; i++) {
					String element = st.nextToken().trim();
					fxCurrencyPair[i] = element;					
				}
			}
			

			// Here size is the FX_PAIR token count, so pairs are matched by position: CP_PAIR
			// "A,B" with FX_PAIR "X,Y" maps A to X and B to Y. If CP_PAIR has fewer entries than
			// FX_PAIR, or none, indexing cpCurrencyPair throws and the catch stops the service.
			// Extra CP entries are ignored.
			for (int i = 0; i < size; i++) {
								
				cpPairList.add(cpCurrencyPair[i]);
				
				fxPairList.add(fxCurrencyPair[i]);
				
				cpCurrencyPairs.put(cpCurrencyPair[i], fxCurrencyPair[i]);
				
				fxCurrencyPairs.put(fxCurrencyPair[i], cpCurrencyPair[i]);
			}


			// These checks can only trip when FX_PAIR has no tokens, because each loop pass adds
			// to both lists and both maps. Repeated names can shrink a map below its list, but
			// never to zero.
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
			// Terminate GW client service immediately
			CTService.getInstance().endService();
			// Rethrowing as ExceptionInInitializerError leaves the class unusable. Any later
			// access to CTProperty then fails with NoClassDefFoundError instead of reading unset
			// fields.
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

	/**
	 * Asks the product service for all products and stores each one's maximum quantity under its
	 * currency pair. A pair listed twice keeps the value from the later product. Entries are only
	 * added or replaced, never removed, and a ProductServiceException goes to the caller.
	 */
	public static void setUpperAmounts() throws ProductServiceException {		
		
		List lstUpper = ServiceFactory.getProductService().obtainProducts();
		
		Iterator iter = lstUpper.iterator();
		
		while (iter.hasNext()) {
			
			ProductInfo element = (ProductInfo) iter.next();
								
			upperAmounts.put(element.getCurrencyPair(), element
					.getMaxQuantity().toString());
		}		
		
	}		
	
	
}
