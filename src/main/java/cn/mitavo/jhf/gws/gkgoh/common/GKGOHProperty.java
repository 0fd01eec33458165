/*
 * Reads the gateway's FIX settings from GwGKGOHFixConfig.properties into public static fields and
 * builds the currency-pair map. Other classes read these fields directly, such as
 * RateCheckInterval in the rate callback and the pair map used for subscriptions and MDReqID
 * lookups.
 */
package cn.mitavo.jhf.gws.gkgoh.common;

import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.gkgoh.GKGOHService;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Loaded once in the static initializer. The first missing setting stops the service and fails
 * class loading.
 */
public class GKGOHProperty {
	private static HashMap<String, String> fxCurrencyPairs 			= new HashMap<String, String>();
	public static String COUNTERPARTY_ID 							= null;
	public static String STREAM_SENDER_ID							= null;
	public static String TRADE_SENDER_ID							= null;
	public static int TRADE_COUNT 									= -1;
	public static String PASSWORD									= null;
	public static String BugRatePropertiesFile						= null;
	public static int RateCheckInterval								= -1;
	static {
		try {
			Properties p = PropertiesLoader
			.getProperties("GwGKGOHFixConfig.properties");
			if (p == null)
			{
				throw new Exception("Property file is null.");
			}

			BugRatePropertiesFile = p.getProperty("BugRatePropertiesFile");
			if(BugRatePropertiesFile==null){
				throw new Exception("Property BugRatePropertiesFile is null.");
			}
			PASSWORD = p.getProperty("Password");
			if(PASSWORD==null){
				throw new Exception("Property Password is null.");
			}
			
			COUNTERPARTY_ID = p.getProperty("COUNTERPARTY_ID");
			if(COUNTERPARTY_ID==null){
				throw new Exception("Property COUNTERPARTY_ID is null.");
			}
			STREAM_SENDER_ID = p.getProperty("StreamSenderCompID");
			if(STREAM_SENDER_ID==null){
				throw new Exception("Property STREAM_SENDER_ID is null.");
			}
			TRADE_SENDER_ID = p.getProperty("TradeSenderCompID");
			if(TRADE_SENDER_ID==null){
				throw new Exception("Property TRADE_SENDER_ID is null.");
			}
			// A missing or non-numeric value makes parseInt throw NumberFormatException, which the
			// catch below handles like the other failures; the -1 check only rejects an explicit
			// -1.
			TRADE_COUNT = Integer.parseInt(p.getProperty("TRADE_COUNT"));
			if(TRADE_COUNT==-1){
				throw new Exception("Property TRADE_COUNT is null.");
			}
			
			RateCheckInterval=Integer.parseInt(p.getProperty("RateCheckInterval"));
			if(RateCheckInterval==-1){
				throw new Exception("Property RateCheckInterval is null.");
			}
			// UPPER_AMOUNT must be present but is not stored here.
			String upperAmount = p.getProperty("UPPER_AMOUNT");
			if(upperAmount==null){
				throw new Exception("Property UPPER_AMOUNT is null.");
			}

			// FX_PAIR is comma-separated and each entry is trimmed. Each pair becomes both key and
			// value, so "EUR/USD, USD/JPY" gives two entries, and duplicates collapse into one. A
			// missing FX_PAIR makes StringTokenizer throw. An empty one leaves the map empty,
			// which fails the check below.
			String FX_CurrencyPairStringValues=p.getProperty("FX_PAIR");
			StringTokenizer st = new StringTokenizer(
					FX_CurrencyPairStringValues, ",");
			int size = st.countTokens();
			String fxCurrencyPair[] = null;
			if (size > 0) {
				fxCurrencyPair = new String[size];
				for (int i = 0; i < size; i++) {
					String element = st.nextToken().trim();
					fxCurrencyPair[i] = element;
				}
			}
			for (int i = 0; i < size; i++) {
				fxCurrencyPairs.put(fxCurrencyPair[i], fxCurrencyPair[i]);

			}
			if(fxCurrencyPairs.size()<1){
				throw new Exception("Property fxPairList is null.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			GKGOHService.getInstance().endService();
			throw new ExceptionInInitializerError(e);
		}
	}
	
    /**
     * Returns the live map, not a copy; its keys and values are equal, which the subscription and
     * lookup code relies on.
     */
    public static Map<String, String>  getFxPairs(){
    	return fxCurrencyPairs;
    }
    
}
