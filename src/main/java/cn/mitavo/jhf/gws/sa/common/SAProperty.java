/*
 * Loads the gateway's settings from GwSAConfig.properties once, when the class is first used, into
 * public static fields and into lookup tables that the getters hand out. The static block reads
 * each required key in turn and stops at the first one that is missing or not a number. It then
 * splits and trims the comma-separated lists and matches them by position into pair, upper-amount
 * and account tables. If any step fails, loading ends through the catch at the end of the block,
 * so no code can read fields from a half-loaded class.
 */
package cn.mitavo.jhf.gws.sa.common;

import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.sa.SAService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class SAProperty { 
	
	/**
	 * Maps each CP_PAIR entry to the FX_PAIR entry at the same position; if an entry repeats, the
	 * later pairing replaces the earlier one.
	 */
	private static Hashtable<String, String> cpCurrencyPairs = new Hashtable<String, String>();
	/**
	 * Reverse of cpCurrencyPairs, from FX_PAIR entry to CP_PAIR entry, filled in the same loop
	 * step as its counterpart.
	 */
	private static Hashtable<String, String> fxCurrencyPairs = new Hashtable<String, String>();
	/**
	 * Upper amount per FX_PAIR entry, parsed with Double.valueOf from the UPPER_AMOUNT entry at
	 * the same position.
	 */
	private static Hashtable<String, Double> upperAmounts = new Hashtable<String, Double>();
	/**
	 * Maps each Account_CCY entry to the Account entry at the same position.
	 */
	private static Hashtable<String, String> saxoAccount = new Hashtable<String, String>();
	
	/**
	 * Pair names in configured order; unlike the tables, these lists keep duplicates.
	 */
	private static List<String> cpPairList = new ArrayList<String>(); 
	private static List<String> fxPairList = new ArrayList<String>();
	
    
	/**
	 * The String and int settings in this class start at null or -1 and get their values from the
	 * static block below, where every String is checked against null.
	 */
	public static String COUNTERPARTY_ID=null;
	public static String  OUR_ID  =null;
	public static int CONN_COUNT=-1;
	public static int SUB_COUNT=-1;
	public static int TRADE_COUNT=-1;
	public static int TQ_COUNT=-1;
	public static int ADMIN_COUNT=-1;
	public static int QUOTESLIST_LIMIT=-1;
	
	public static double UPPER_AMOUNT =-1;
	
	public static String CronExpressionRFQ_WIN = null;
	public static String CronExpressionRFQ_SUM = null;	
	public static String CronExpressionSubscrib_WIN = null;	
	public static String CronExpressionSubscrib_SUM = null;	
	public static String CronExpressionLogOut_WIN = null;	
	public static String CronExpressionLogOut_SUM = null;	
	public static int RateCheckInterval =-1;
	
	public static int    CONN_INTERVAL=-1;
	public static int  Subscribe_INTERVAL  =-1;
	
	public static String CustomerId =null;
	public static String UserId =null;
	public static String Quote_Username=null;
	public static String Quote_Password=null;
	public static String Trade_Username=null;
	public static String Trade_Password=null;
	public static String QUOTE_TargetCompID=null;
	public static String TRADE_TargetCompID=null;
	
	public static String BugRatePropertiesFile =null;
	
	/**
	 * Any failure below is caught at the end: the service is told to end and class loading fails.
	 */
	static
	{
		try
		{
		    // A null result is treated like a missing file and goes straight to the catch at the
		    // end.
		    Properties p = PropertiesLoader.getProperties("GwSAConfig.properties");
		    if ( p == null ) 
		    {
		        throw new Exception("Property file is null.");
		    }
		    
		    // Each required string is read and checked in turn, so only the first missing key is
		    // reported and the keys after it are not read.
		    BugRatePropertiesFile  =p.getProperty("BugRatePropertiesFile");
		    if (BugRatePropertiesFile == null) 
		    {
		        throw new Exception("Property BugRatePropertiesFile is null.");
		    }
		    
		    OUR_ID  =p.getProperty("OUR_ID");
		    if (OUR_ID == null) 
		    {
		        throw new Exception("Property OUR_ID is null.");
		    }
		    
		    QUOTE_TargetCompID  =p.getProperty("QUOTE_TargetCompID");
		    if (QUOTE_TargetCompID == null) 
		    {
		        throw new Exception("Property QUOTE_TargetCompID is null.");
		    }
		    
		    TRADE_TargetCompID  =p.getProperty("TRADE_TargetCompID");
		    if (TRADE_TargetCompID == null) 
		    {
		        throw new Exception("Property TRADE_TargetCompID is null.");
		    }
		    
		    Trade_Username=p.getProperty("Trade_Username");
		    if (Trade_Username == null) 
		    {
		        throw new Exception("Property Trade_Username is null.");
		    }
		    
		    Trade_Password=p.getProperty("Trade_Password");
		    if (Trade_Password == null) 
		    {
		        throw new Exception("Property Trade_Password is null.");
		    }
		    
		    Quote_Username=p.getProperty("Quote_Username");
		    if (Quote_Username == null) 
		    {
		        throw new Exception("Property Quote_Username is null.");
		    }
		    
		    Quote_Password=p.getProperty("Quote_Password");	
		    if (Quote_Password == null) 
		    {
		        throw new Exception("Property Quote_Password is null.");
		    }
		    
		    CustomerId=p.getProperty("CustomerId");	
		    if (CustomerId == null) 
		    {
		        throw new Exception("Property CustomerId is null.");
		    }
		    
		    UserId=p.getProperty("UserId");		
		    if (UserId == null) 
		    {
		        throw new Exception("Property UserId is null.");
		    }
		
			CronExpressionRFQ_WIN =p.getProperty("CronExpressionRFQ_WIN");
			if (CronExpressionRFQ_WIN == null) 
		    {
		        throw new Exception("Property CronExpressionRFQ_WIN is null.");
		    }
			
			CronExpressionRFQ_SUM =p.getProperty("CronExpressionRFQ_SUM");
			if (CronExpressionRFQ_SUM == null) 
		    {
		        throw new Exception("Property CronExpressionRFQ_SUM is null.");
		    }
			
			CronExpressionSubscrib_SUM =p.getProperty("CronExpressionSubscrib_SUM");
			if (CronExpressionSubscrib_SUM == null) 
		    {
		        throw new Exception("Property CronExpressionSubscrib_SUM is null.");
		    }
			
			CronExpressionSubscrib_WIN =p.getProperty("CronExpressionSubscrib_WIN");
			if (CronExpressionSubscrib_WIN == null) 
			{
			    throw new Exception("Property CronExpressionSubscrib_WIN is null.");
			}
			
			CronExpressionLogOut_WIN =p.getProperty("CronExpressionLogOut_WIN");
			if (CronExpressionLogOut_WIN == null) 
		    {
		        throw new Exception("Property CronExpressionLogOut_WIN is null.");
		    }
			
			CronExpressionLogOut_SUM =p.getProperty("CronExpressionLogOut_SUM");
			if (CronExpressionLogOut_SUM == null) 
		    {
		        throw new Exception("Property CronExpressionLogOut_SUM is null.");
		    }
			
			// Integer.parseInt throws NumberFormatException for a missing or non-numeric value,
			// which also ends in the catch; the -1 test after each parse only rejects a value
			// configured as -1, so RateCheckInterval=0 passes.
			RateCheckInterval=  Integer.parseInt(p.getProperty("RateCheckInterval"));
			if ( RateCheckInterval == -1) 
			{
			    throw new Exception("Property RateCheckInterval is null.");
			}
			
			CONN_INTERVAL=  Integer.parseInt(p.getProperty("CONN_INTERVAL"));
			if ( CONN_INTERVAL == -1) 
		    {
		        throw new Exception("Property CONN_INTERVAL is null.");
		    }
			 			
			COUNTERPARTY_ID  =p.getProperty("COUNTERPARTY_ID");
	        if ( COUNTERPARTY_ID == null) 
	        {
	            throw new Exception("Property COUNTERPARTY_ID is null.");
	        }
	        
			// The file key is CONNECTRETRY_TIMES while the field is CONN_COUNT; likewise
			// SUBSCRIBERETRY_TIMES feeds SUB_COUNT below.
			CONN_COUNT=  Integer.parseInt(p.getProperty("CONNECTRETRY_TIMES"));
			if ( CONN_COUNT == -1) 
		    {
		        throw new Exception("Property CONNECTRETRY_TIMES is null.");
		    }
			 			
			SUB_COUNT= Integer.parseInt(p.getProperty("SUBSCRIBERETRY_TIMES"));
			if ( SUB_COUNT == -1) 
			{
			    throw new Exception("Property SUBSCRIBERETRY_TIMES is null.");
			}	
			
			TRADE_COUNT= Integer.parseInt(p.getProperty("TRADE_COUNT"));
			if ( TRADE_COUNT == -1) 
			{
			    throw new Exception("Property TRADE_COUNT is null.");
			}	
			
			TQ_COUNT= Integer.parseInt(p.getProperty("TQ_COUNT"));
			if ( TQ_COUNT == -1) 
			{
			    throw new Exception("Property TQ_COUNT is null.");
			}	
			
			ADMIN_COUNT= Integer.parseInt(p.getProperty("ADMIN_COUNT"));
			if ( ADMIN_COUNT == -1) 
			{
			    throw new Exception("Property ADMIN_COUNT is null.");
			}
			
			QUOTESLIST_LIMIT= Integer.parseInt(p.getProperty("QUOTESLIST_LIMIT"));
			if ( QUOTESLIST_LIMIT == -1) 
			{
			    throw new Exception("Property QUOTESLIST_LIMIT is null.");
			}
			
			Subscribe_INTERVAL =  Integer.parseInt(p.getProperty("Subscribe_INTERVAL"));
			if ( Subscribe_INTERVAL == -1) 
			{
			    throw new Exception("Property Subscribe_INTERVAL is null.");
			}
			
				//do the CurrencyPair
	            
	            String CP_CurrencyPairStringValues =p.getProperty("CP_PAIR");
	            // StringTokenizer skips empty tokens, so "A,,B" yields two entries, and each entry
	            // is trimmed, so " A , B " gives "A" and "B"; a missing CP_PAIR key hands the
	            // tokenizer null and fails here.
	            StringTokenizer st = new StringTokenizer( CP_CurrencyPairStringValues  , ",");
	            int size = st.countTokens();
	            String cpCurrencyPair[] = null;
	            // With no tokens the array stays null, and indexing it in the pairing loop throws,
	            // which ends in the catch.
	            if( size > 0) 
	            {
	            	cpCurrencyPair = new String[size];
	            	for ( int i = 0 ; i < size; i++)
	            	{
	            		String element = st.nextToken();
	            		element = element.trim();         		
	            		cpCurrencyPair[i]= element;
	            	}
	            }
	            
	            //do the FXCurrencyPair
	            
	            String FX_CurrencyPairStringValues =p.getProperty("FX_PAIR");
	            st = new StringTokenizer( FX_CurrencyPairStringValues  , ",");
	             size = st.countTokens();
	            String fxCurrencyPair[] = null;
	            if( size > 0)
	            {
	            	fxCurrencyPair = new String[size];
	            	for ( int i = 0 ; i < size; i++)
	            	{
	            		String element = st.nextToken();
	            		element = element.trim();         		
	            		fxCurrencyPair[i]= element;
	            	}                  
	            }
	            
	            String FX_UpperAmountStringValues =p.getProperty("UPPER_AMOUNT");
	            st = new StringTokenizer( FX_UpperAmountStringValues  , ",");
	            // The UPPER_AMOUNT count left in size decides how many positions the loop below
	            // pairs up.
	            size = st.countTokens();
	            Double upperamount[] = null;
	            if( size > 0)
	            {
	            	upperamount = new Double[size];
	            	for ( int i = 0 ; i < size; i++)
	            	{
	            		String element = st.nextToken();
	            		element = element.trim();
	            		upperamount[i]=Double.valueOf(element);
	            	}                  
	            }
	            
	            // Entries are matched by position up to UPPER_AMOUNT's count: CP_PAIR "A,B",
	            // FX_PAIR "X,Y" and UPPER_AMOUNT "100,200" give A to X and B to Y in
	            // cpCurrencyPairs, X to A and Y to B in fxCurrencyPairs, and X to 100.0 and Y to
	            // 200.0 in upperAmounts. If either pair list has fewer entries the indexing
	            // throws, and pair entries past that count are ignored.
	            for ( int i =0; i< size; i++)
				{
	            	cpPairList.add(cpCurrencyPair[i]);
	            	fxPairList.add(fxCurrencyPair[i]);
		            
					cpCurrencyPairs.put(cpCurrencyPair[i], fxCurrencyPair[i]);
					fxCurrencyPairs.put(fxCurrencyPair[i], cpCurrencyPair[i]);	
					
					// Upper amounts are keyed by the FX_PAIR name, so lookups must use that side
					// of the pair.
					upperAmounts.put(fxCurrencyPair[i], upperamount[i]);
				}
	            
	            String FX_Account_CCYStringValues =p.getProperty("Account_CCY");
	            st = new StringTokenizer( FX_Account_CCYStringValues  , ",");
	            size = st.countTokens();
	            String account_CCY[] = null;
	            if( size > 0) 
	            {
	            	account_CCY = new String[size];
	            	for ( int i = 0 ; i < size; i++)
	            	{
	            		String element = st.nextToken();
	            		element = element.trim();         		
	            		account_CCY[i]= element;
	            	}
	            }
	            
	            String FX_AccountStringValues =p.getProperty("Account");
	            st = new StringTokenizer( FX_AccountStringValues  , ",");
	            size = st.countTokens();
	            String account[] = null;
	            if( size > 0) 
	            {
	            	account = new String[size];
	            	for ( int i = 0 ; i < size; i++)
	            	{
	            		String element = st.nextToken();
	            		element = element.trim();         		
	            		account[i]= element;
	            	}
	            }
	            
	            // Account's count drives this loop: Account_CCY "C1,C2" with Account "N1,N2" gives
	            // C1 to N1 and C2 to N2. An Account_CCY list with fewer entries throws here, and
	            // extra Account_CCY entries are ignored.
	            for ( int i = 0; i< size; i++)
				{
					saxoAccount.put(account_CCY[i], account[i]);
				}
	            
	                       
				// These checks run after the tables are filled and reject an empty result, for
				// example when UPPER_AMOUNT or Account has no entries and the loops above never
				// run.
				if ( cpPairList.size() < 1)
					throw new Exception("Property cpPairList is null.");
				if ( fxPairList.size() < 1)
					throw new Exception("Property fxPairList is null.");
				if ( cpCurrencyPairs.size() < 1)
	                throw new Exception("Property cpCurrencyPairs is null.");
				
				if ( fxCurrencyPairs.size() < 1)
	                throw new Exception("Property fxCurrencyPairs is null.");
				
				if ( upperAmounts.size() < 1)
	                throw new Exception("Property upperAmounts is null.");
				if ( saxoAccount.size() < 1)
	                throw new Exception("Property saxoAccount is null.");
		}
		catch ( Exception e)
		{
		    // The error is reported, the service ended and the class fails to initialize.
		    e.printStackTrace();
		    SAService.getInstance().endService();
		    // Because the block throws ExceptionInInitializerError, the first access to the class
		    // fails, and the JVM answers later accesses with NoClassDefFoundError instead of
		    // running the block again.
		    throw new ExceptionInInitializerError(e);
		}
	}


	/**
	 * Returns the shared list itself rather than a copy, so a caller's changes are seen by every
	 * other caller; the same holds for each getter below.
	 */
	public static List<String> getCpPairList() {
		return cpPairList;
	}


	public static List<String> getFxPairList() {
		return fxPairList;
	}
	public static Hashtable<String, String> getCpCurrencyPairs()
	{
		return cpCurrencyPairs;
	}
	
	public static Hashtable<String, String> getFxCurrencyPairs()
	{
		return fxCurrencyPairs;
	}
	  
	public static Hashtable<String, Double> getUpperAmounts()
	{
		return upperAmounts;
	} 
	
	/**
	 * Returns the table from Account_CCY entries to Account entries.
	 */
	public static Hashtable<String, String> getAccounts()
	{
		return saxoAccount;
	}
}
