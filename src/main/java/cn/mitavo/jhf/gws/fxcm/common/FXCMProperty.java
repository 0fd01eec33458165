/*
 * Loads the gateway's FIX settings from GwFXCMFixConfig.properties once, in a static initializer,
 * into public static fields and a pair map that the other classes read directly. Each required key
 * is checked as it is read. Any failure prints the stack trace, calls FXCMService.endService and
 * throws ExceptionInInitializerError, so the class never finishes loading and later uses of it
 * fail with NoClassDefFoundError.
 */
package cn.mitavo.jhf.gws.fxcm.common;

import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.fxcm.FXCMService;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class FXCMProperty {

  /**
   * Each key and its value are the same pair string, which lets the rate callback look a symbol up
   * directly.
   */
  private static HashMap<String, String> fxCurrencyPairs = new HashMap<String, String>();

  public static String COUNTERPARTY_ID = null;
  
  public static String STREAM_SENDER_ID = null;
  
  public static String TRADE_SENDER_ID = null;
  
  public static int TRADE_COUNT = -1;
  
  public static String USERNAME = null;

  public static String PASSWORD = null;
  
  public static String BugRatePropertiesFile = null;
  
  public static String Account = null;
  
  public static int RateCheckInterval = -1;
  
  /**
   * Default upper band amount, replaced only when UPPER_AMOUNT is present in the file.
   */
  public static String UPPER_AMOUNT = "10000000";
  
  public static String TargetCompID = null;
  

  static {
    Properties p;

    try {
      p = PropertiesLoader.getProperties("GwFXCMFixConfig.properties");
      if (p == null) {
        throw new Exception("Property file is null.");
      }
      FXCMProperty.BugRatePropertiesFile =  p.getProperty("BugRatePropertiesFile");
      
      if(FXCMProperty.BugRatePropertiesFile == null){
          throw new Exception("Property BugRatePropertiesFile is null.");
      }
      
      FXCMProperty.TargetCompID = p.getProperty("TargetCompID");
       if(FXCMProperty.TargetCompID == null){
           throw new Exception("Property TargetCompID is null.");
       }

      
      FXCMProperty.USERNAME = p.getProperty("UserName");
      if(FXCMProperty.USERNAME == null){
          throw new Exception("Property UserName is null.");
      }
      
      FXCMProperty.PASSWORD = p.getProperty("Password");
       if(FXCMProperty.PASSWORD == null){
           throw new Exception("Property Password is null.");
       }
       
      FXCMProperty.COUNTERPARTY_ID = p.getProperty("COUNTERPARTY_ID");
      
      if (FXCMProperty.COUNTERPARTY_ID == null) {
        throw new Exception("Property COUNTERPARTY_ID is null.");
      }

      FXCMProperty.STREAM_SENDER_ID = p.getProperty("StreamSenderCompID");
      if (STREAM_SENDER_ID == null) {
        throw new Exception("Property STREAM_SENDER_ID is null.");
      }
      FXCMProperty.TRADE_SENDER_ID = p.getProperty("TradeSenderCompID");
      if (TRADE_SENDER_ID == null) {
        throw new Exception("Property TRADE_SENDER_ID is null.");
      }
      
      // A missing TRADE_COUNT makes parseInt throw NumberFormatException, which the catch below
      // handles; the -1 check fires only when the file itself says -1.
      FXCMProperty.TRADE_COUNT = Integer.parseInt(p.getProperty("TRADE_COUNT"));
      if (TRADE_COUNT == -1) {
        throw new Exception("Property TRADE_COUNT is null.");
      }

      FXCMProperty.Account = p.getProperty("Account");
      if(FXCMProperty.Account == null){
          throw new Exception("Property Account is null.");
      }
      
      // In milliseconds, compared with the gap between a quote's sending time and local time. The
      // same parsing rules as TRADE_COUNT apply.
      FXCMProperty.RateCheckInterval = Integer.parseInt(p.getProperty("RateCheckInterval"));
      if(FXCMProperty.RateCheckInterval == -1){
          throw new Exception("Property RateCheckInterval is null.");
      }
      
      String upperAmount = p.getProperty("UPPER_AMOUNT");
      if(upperAmount !=null){
          UPPER_AMOUNT = upperAmount;
      }
      
      // A missing FX_PAIR makes the StringTokenizer constructor throw NullPointerException, which
      // is caught below.
      String FX_CurrencyPairStringValues = p.getProperty("FX_PAIR");
      StringTokenizer st = new StringTokenizer(FX_CurrencyPairStringValues, ",");
      int size = st.countTokens();
      String[] fxCurrencyPair = null;

      if (size > 0) {
        fxCurrencyPair = new String[size];
        for (int i = 0; i < size; i++) {
          // read value
          String element = st.nextToken().trim();
          fxCurrencyPair[i] = element;
        }
      }

      for (int i = 0; i < size; i++) {
        fxCurrencyPairs.put(fxCurrencyPair[i], fxCurrencyPair[i]);
      }


      // An empty or all-comma FX_PAIR leaves the map empty and stops loading here.
      if (fxCurrencyPairs.size() < 1) {
          throw new Exception("Property fxPairList is null.");
      }
    }
    catch (Exception e) {
    	e.printStackTrace();
      FXCMService.getInstance().endService();
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Returns the live map, not a copy.
   */
  public static Map<String, String> getFxPairs() {
    return FXCMProperty.fxCurrencyPairs;
  }
}
