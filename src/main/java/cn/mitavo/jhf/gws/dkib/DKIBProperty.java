/*
 * Loads the gateway settings from GwDKIBConfig.properties into public static fields once, when the
 * class is initialized, and keeps the configured spot currency pairs in a list. Text settings must
 * be present; numeric settings must parse and must not equal -1, which is also the starting value
 * of most numeric fields. getAPIProperty reads the same file again on each call and returns the
 * raw Properties.
 */
package cn.mitavo.jhf.gws.dkib;

import cn.mitavo.jhf.core.util.PropertiesLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * <p><strong>DKIBProperty</strong> is  property class for DK initialization. </p> 
 */
public class DKIBProperty {
	
	/**
	 * Filled once by the static block and returned as is by getFxSpotPairList, so every caller
	 * shares this one list.
	 */
	private static List<String> fxSpotPairList = new ArrayList<String>();
	public static String COUNTERPARTY_ID = null;
	public static int CONN_COUNT = -1;
	public static long RECONNECT_INTERVAL_TIME = -1;
	public static long RESUB_INTERVAL_TIME = -1;
	public static int SUB_COUNT = -1;
	public static int TRADE_COUNT = -1;
	public static int TQ_COUNT = -1;
	public static int QUOTESLIST_LIMIT = -1;
	public static int BAND_DEPTHS = -1;
	/**
	 * The starting value 1 is replaced by the parsed property, or loading fails.
	 */
	public static int XMLLogPersistStoreDay = 1;
	public static String BugRatePropertiesFile = null;
	public static String DKIBAPI_CONFIG_FILE = null;
	public static String DKIBAPI_LOG_CONFIG_FILE = null;
	public static String XML_LOG_FILE = null;
	public static String XMLLogPersistSwitchValue = null;
	public static String DailyResubscribeSwitch = null; 
	
	/**
	 * This runs once, when the class is first used. The first missing or invalid property stops
	 * loading. The error is then printed, DKIBService.endService is called and the class fails to
	 * initialize.
	 */
	static
	{
		Properties p;
		try 
		{
			p = PropertiesLoader.getProperties("GwDKIBConfig.properties");
			if (p == null)
			{
				throw new Exception("Property file is null.");
			}
			
			DailyResubscribeSwitch = p.getProperty("DailyResubscribeSwitch");
			if (DailyResubscribeSwitch == null)
			{
				throw new Exception("Property DailyResubscribeSwitch is null.");
			}
			
			DKIBAPI_CONFIG_FILE = p.getProperty("DKIBAPI_CONFIG_FILE");
			if (DKIBAPI_CONFIG_FILE == null)
			{
				throw new Exception("Property DKIBAPI_CONFIG_FILE is null.");
			}

			DKIBAPI_LOG_CONFIG_FILE = p.getProperty("DKIBAPI_LOG_CONFIG_FILE");
			if (DKIBAPI_LOG_CONFIG_FILE == null)
			{
				throw new Exception("Property DKIBAPI_LOG_CONFIG_FILE is null.");
			}

			XML_LOG_FILE = p.getProperty("XML_LOG_FILE");
			if (XML_LOG_FILE == null)
			{
				throw new Exception("Property XML_LOG_FILE is null.");
			}

			XMLLogPersistSwitchValue = p.getProperty("XMLLogPersistSwitchValue");
			if (XMLLogPersistSwitchValue == null)
			{
				throw new Exception("Property XMLLogPersistSwitchValue is null.");
			}
			
			BugRatePropertiesFile = p.getProperty("BugRatePropertiesFile");
			if (BugRatePropertiesFile == null)
			{
				throw new Exception("Property BugRatePropertiesFile is null.");
			}

			COUNTERPARTY_ID = p.getProperty("COUNTERPARTY_ID");
			if (COUNTERPARTY_ID == null)
			{
				throw new Exception("Property COUNTERPARTY_ID is null.");
			}
			
			// A missing numeric property makes the parse throw NumberFormatException, which the
			// catch below handles like any other failure; the -1 check rejects only a configured
			// value of exactly -1, not other negatives.
			RECONNECT_INTERVAL_TIME = Long.parseLong(p.getProperty("RECONNECT_INTERVAL_TIME"));
			if (RECONNECT_INTERVAL_TIME == -1)
			{
				throw new Exception("Property RECONNECT_INTERVAL_TIME is null.");
			}

			CONN_COUNT = Integer.parseInt(p.getProperty("CONNECTRETRY_TIMES"));
			if (CONN_COUNT == -1)
			{
				throw new Exception("Property CONNECTRETRY_TIMES is null.");
			}

			// Parsed as an int and widened to long, so this interval must fit the int range,
			// unlike RECONNECT_INTERVAL_TIME, which is parsed as a long.
			RESUB_INTERVAL_TIME = Integer.parseInt(p.getProperty("RESUB_INTERVAL_TIME"));
			if (RESUB_INTERVAL_TIME == -1)
			{
				throw new Exception("Property RESUB_INTERVAL_TIME is null.");
			}
			
			SUB_COUNT = Integer.parseInt(p.getProperty("SUBSCRIBERETRY_TIMES"));
			if (SUB_COUNT == -1)
			{
				throw new Exception("Property SUBSCRIBERETRY_TIMES is null.");
			}
			
			TRADE_COUNT = Integer.parseInt(p.getProperty("TRADE_COUNT"));
			if (TRADE_COUNT == -1)
			{
				throw new Exception("Property TRADE_COUNT is null.");
			}
			
			TQ_COUNT = Integer.parseInt(p.getProperty("TQ_COUNT"));
			if (TQ_COUNT == -1)
			{
				throw new Exception("Property TQ_COUNT is null.");
			}
			
			QUOTESLIST_LIMIT = Integer.parseInt(p.getProperty("QUOTESLIST_LIMIT"));
			if (QUOTESLIST_LIMIT == -1)
			{
				throw new Exception("Property QUOTESLIST_LIMIT is null.");
			}
			 
			BAND_DEPTHS = Integer.parseInt(p.getProperty("BAND_DEPTHS"));
			if (BAND_DEPTHS == -1)
			{
				throw new Exception("Property BAND_DEPTHS is null.");
			}
			
			XMLLogPersistStoreDay = Integer.parseInt(p.getProperty("XMLLogPersistStoreDay"));
			if (XMLLogPersistStoreDay == -1)
			{
				throw new Exception("Property XMLLogPersistStoreDay is null.");
			}
			
			// Comma-separated, each entry trimmed: "USDJPY, EURUSD" gives two entries, USDJPY and
			// EURUSD. A missing property makes the StringTokenizer constructor throw, and a value
			// with no tokens leaves the list empty, which is rejected below.
			String CP_CurrencyPairStringValues = p.getProperty("FX_SPOT_PAIR");
        	StringTokenizer  st;  
        	st = new StringTokenizer(CP_CurrencyPairStringValues,",");
        	String currencyPair[]=null;
        	int size = st.countTokens();
        	if (size > 0)
        	{
        		currencyPair = new String[size];
        		for(int i=0;i<size;i++)
        		{
        			String element = st.nextToken().trim();
        			currencyPair[i] = element;
        		}
		    }
        	
        	for(int i = 0 ; i < size; i++) 
        	{
        		fxSpotPairList.add(currencyPair[i]);
        	}
        	
        	if (fxSpotPairList.size() < 1)
        	{
        		throw new Exception("Property fxSpotPairList is null.");
        	}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// endService runs while this class is still initializing, so any read of these fields
			// from that call on this thread sees only the values set before the failure. After the
			// rethrow, later uses of the class fail with NoClassDefFoundError.
			DKIBService.getInstance().endService();
			throw new ExceptionInInitializerError(e);
		}

	}
	
	public static List<String> getFxSpotPairList() {
		return fxSpotPairList;
	}
	

	
	/**
	 * Independent of the static block: it reloads the file on every call and throws if the loader
	 * returns null.
	 */
	public static Properties getAPIProperty() throws Exception
	{
		Properties p;			
		p = PropertiesLoader.getProperties("GwDKIBConfig.properties");
		if (p == null)
		{
			throw new Exception("GwDKIBConfig.properties file is null.");
		}
		return p;
	}

}
