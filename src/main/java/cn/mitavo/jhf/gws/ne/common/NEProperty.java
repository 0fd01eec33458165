/*
 * Exposes the gateway's configuration as public static fields, plus the set of currency pairs that
 * FixUtil walks to subscribe each pair. Values are read in the order listed and checked one by
 * one, and the first entry that fails stops the load.
 */
package cn.mitavo.jhf.gws.ne.common;

import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.ne.NEService;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Loaded once in the static block from GwNEFixConfig.properties. Any missing or invalid entry ends
 * the service and fails class loading.
 */
public class NEProperty {

    /**
     * Each pair is both key and value, so duplicates in FX_PAIR collapse into one entry.
     */
    private static HashMap<String,String> fxCurrencyPairs = new HashMap<String,String>();
    public static String COUNTERPARTY_ID = null;
    public static String STREAM_SENDER_ID = null;
    public static String TRADE_SENDER_ID = null;
    /**
     * -1 marks a value that has not been loaded.
     */
    public static int TRADE_COUNT = -1;
    public static String PASSWORD = null;
    public static String BugRatePropertiesFile = null;
    public static int RateCheckInterval = -1;
    /**
 	* 读取NE配置文件
 	*/
    static 
    {   

        try {   
            Properties p =  PropertiesLoader.getProperties("GwNEFixConfig.properties");
            if (p == null) {  
                throw new Exception("Property file is null."); }
            BugRatePropertiesFile = p.getProperty("BugRatePropertiesFile");
            if (null == BugRatePropertiesFile) {  
                throw new Exception("Property BugRatePropertiesFile is null."); }
            PASSWORD = p.getProperty("Password");
            if (null == PASSWORD) {  
                throw new Exception("Property Password is null."); }
            COUNTERPARTY_ID = p.getProperty("COUNTERPARTY_ID");
            if (null == COUNTERPARTY_ID) {  
                throw new Exception("Property COUNTERPARTY_ID is null."); }
            STREAM_SENDER_ID = p.getProperty("StreamSenderCompID");
            if (null == STREAM_SENDER_ID) {  
                throw new Exception("Property STREAM_SENDER_ID is null."); }
            TRADE_SENDER_ID = p.getProperty("TradeSenderCompID");
            if (null == TRADE_SENDER_ID) {  
                throw new Exception("Property TRADE_SENDER_ID is null."); }
            // A missing TRADE_COUNT makes parseInt throw NumberFormatException, which the catch
            // below handles like any other missing entry. The -1 test only rejects a configured
            // value of -1.
            TRADE_COUNT = Integer.parseInt(p.getProperty("TRADE_COUNT"));
            if (-1 == TRADE_COUNT) {  
                throw new Exception("Property TRADE_COUNT is null."); }
            RateCheckInterval = Integer.parseInt(p.getProperty("RateCheckInterval"));
            if (-1 == RateCheckInterval) {  
                throw new Exception("Property RateCheckInterval is null."); }
            // UPPER_AMOUNT must be present, but its value is not kept in any field.
            String upperAmount = p.getProperty("UPPER_AMOUNT"); 
            if (null==upperAmount) {  
                throw new Exception("Property UPPER_AMOUNT is null."); }
            String FX_CurrencyPairStringValues = p.getProperty("FX_PAIR"); 
            // A missing FX_PAIR makes the tokenizer constructor throw NullPointerException, which
            // the catch below handles.
            StringTokenizer st = new StringTokenizer(FX_CurrencyPairStringValues, ",");
  	        int size = st.countTokens(); 
  	        String[] FX_CurrencyPair = null;
  	      	if (  size > 0){
  	      		FX_CurrencyPair = new String[size];
  	      		for (int i = 0; st.hasMoreTokens(); i++) { 
  	      			String element = st.nextToken();  
  	      			// Tokens are trimmed, so "USDJPY, EURUSD" yields "USDJPY" and "EURUSD".
  	      			element = element.trim();
  	      			FX_CurrencyPair[i] = element;
  	      		} 
  	      	}
            for (int i = 0; i<size; i++){
            	fxCurrencyPairs.put(FX_CurrencyPair[i], FX_CurrencyPair[i]);
            }            
            // An empty FX_PAIR gives zero tokens and leaves the map empty, so the load fails here.
            if (fxCurrencyPairs.size() < 1) {  
                throw new Exception("Property fxPairList is null."); }
            
            
        }
        catch(Exception e) {  
            e.printStackTrace();
            // Failures end the service and class initialization.
            NEService.getInstance().endService();
            throw new ExceptionInInitializerError(e);
        }   
    }  

    public static Map<String,String> getFxPairs() {
        // Returns the live map, so a caller that changes it changes the configured pairs for every
        // other caller.
        return fxCurrencyPairs;
    }

}
