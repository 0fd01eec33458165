/*
 * Loads Fetch.properties once, when the class is first used, and exposes its settings as public
 * static fields plus a few shared collections. The static block reads each required key in turn
 * and stops at the first missing or unparsable one. It copies the optional API keys into a
 * separate Properties object and builds matching CP and FX currency-pair lists and lookup tables
 * by token position. Any failure prints the error, ends the database service and throws
 * ExceptionInInitializerError, so the class never becomes usable in that JVM.
 */
package cn.mitavo.jhf.gws.fetch;

import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.db.DBService;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class FetchProperty {

	/**
	 * Holds only the fxapi, user, server, realm and keystore entries found in the file; handed to
	 * callers through getAPIconfig.
	 */
	private static Properties APIconfig = new Properties();
	/**
	 * Maps each CP pair token to the FX token at the same position in FX_PAIR; fxCurrencyPairs
	 * below holds the reverse mapping.
	 */
	private static Hashtable<String, String> cpCurrencyPairs = new Hashtable<String, String>();
	private static Hashtable<String, String> fxCurrencyPairs = new Hashtable<String, String>();
	/**
	 * Keep the pair tokens in file order; a duplicated token appears twice here but only once in
	 * the maps, where the later partner overwrites the earlier one.
	 */
	private static List<String> cpPairList = new ArrayList<String>();
	private static List<String> fxPairList = new ArrayList<String>();
	/**
	 * These public fields start at null or -1 and are set once by the static block; they are not
	 * final, so a write from any class is seen by every reader.
	 */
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
	public static int FETCH_INTERVAL = -1;
	public static String CLIENT_ID = null;
	public static String Bank_ID = null;
	
	static {
		try {
			
			// A null result is turned into an exception so it takes the same shutdown path as
			// every other load failure.
			Properties p = PropertiesLoader.getProperties("Fetch.properties");
			if(p == null) {
				throw new Exception("Property file is null.");
			}
			
			OUR_ID =p.getProperty("OUR_ID");
			if(OUR_ID == null) {
				throw new Exception("Property OUR_ID is null.");
			}
			CLIENT_ID =p.getProperty("CLIENT_ID");
			if(CLIENT_ID == null) {
				throw new Exception("Property CLIENT_ID is null.");
			}
			Bank_ID =p.getProperty("Bank_ID");
			if(Bank_ID == null) {
				throw new Exception("Property Bank_ID is null.");
			}
			// Integer.parseInt throws NumberFormatException for a missing key or non-numeric text,
			// which lands in the catch; the -1 comparison rejects only a literal -1.
			FETCH_INTERVAL = Integer.parseInt(p.getProperty("FETCH_INTERVAL"));
			if(FETCH_INTERVAL == -1) {
				throw new Exception("Property FETCH_INTERVAL is null.");
			}
			
			CronExpression_WIN =p.getProperty("CronExpression_WIN");
			if(CronExpression_WIN == null) {
				throw new Exception("Property CronExpression_WIN is null.");
			}
			
			CronExpression_SUM =p.getProperty("CronExpression_SUM");
			if(CronExpression_SUM == null) {
				throw new Exception("Property CronExpression_SUM is null.");
			}
			
			RateCheckInterval = Integer.parseInt(p.getProperty("RateCheckInterval"));
			if(RateCheckInterval == -1) {
				throw new Exception("Property RateCheckInterval is null.");
			}
			
			CONN_INTERVAL = Integer.parseInt(p.getProperty("CONN_INTERVAL"));
			if(CONN_INTERVAL == -1) {
				throw new Exception("Property CONN_INTERVAL is null.");
			}

			COUNTERPARTY_ID = p.getProperty("COUNTERPARTY_ID");
			if(COUNTERPARTY_ID == null) {
				throw new Exception("Property COUNTERPARTY_ID is null.");
			}
			
			CONN_COUNT = Integer.parseInt(p.getProperty("CONNECTRETRY_TIMES"));
			if(CONN_COUNT == -1) {
				throw new Exception("Property CONNECTRETRY_TIMES is null.");
			}
			
			SUB_COUNT = Integer.parseInt(p.getProperty("SUBSCRIBERETRY_TIMES"));
			if(SUB_COUNT == -1) {
				throw new Exception("Property SUBSCRIBERETRY_TIMES is null.");
			}
			
			TRADE_COUNT = Integer.parseInt(p.getProperty("TRADE_COUNT"));
			if(TRADE_COUNT == -1) {
				throw new Exception("Property TRADE_COUNT is null.");
			}
			
			TQ_COUNT = Integer.parseInt(p.getProperty("TQ_COUNT"));
			if(TQ_COUNT == -1) {
				throw new Exception("Property TQ_COUNT is null.");
			}
			
			ADMIN_COUNT = Integer.parseInt(p.getProperty("ADMIN_COUNT"));
			if(ADMIN_COUNT == -1) {
				throw new Exception("Property ADMIN_COUNT is null.");
			}
			
			QUOTESLIST_LIMIT = Integer.parseInt(p.getProperty("QUOTESLIST_LIMIT"));
			if(QUOTESLIST_LIMIT == -1) {
				throw new Exception("Property QUOTESLIST_LIMIT is null.");
			}
			
			// Checked for null before conversion; Double.valueOf still throws for non-numeric
			// text, which also ends in the catch.
			String UPPER_AMOUNTcc = p.getProperty("UPPER_AMOUNT");
			if(UPPER_AMOUNTcc == null) {
				throw new Exception("Property UPPER_AMOUNT is null.");
			}
			UPPER_AMOUNT = Double.valueOf(UPPER_AMOUNTcc);
			
			// Optional API settings are copied only when present, so absent keys stay absent from
			// APIconfig rather than mapping to null.
			if(p.get("fxapi.mock")!=null){
				APIconfig.put("fxapi.mock", p.get("fxapi.mock"));
			}
			if(p.get("fxapi.mock_market_speed")!=null){
				APIconfig.put("fxapi.mock_market_speed", p.get("fxapi.mock_market_speed"));
			}
			if(p.getProperty("fxapi.mock.standard.subscribe.minimum.quotes")!=null){
				APIconfig.put("fxapi.mock.standard.subscribe.minimum.quotes", p.get("fxapi.mock.standard.subscribe.minimum.quotes"));
			}
			if(p.get("user.name")!=null){
				APIconfig.put("user.name", p.get("user.name"));
			}
			if(p.get("server.id")!=null){
				APIconfig.put("server.id", p.get("server.id"));
			}
			if(p.get("realm.url")!=null){
				APIconfig.put("realm.url", p.get("realm.url"));
			}
			if(p.get("keystore.url")!=null){
				// The keystore entry is a file name resolved against the directory in the
				// configPath system property.
				APIconfig.put("keystore.url", System.getProperty("configPath")+File.separator+p.get("keystore.url"));
			}
			if(p.get("keystore.password")!=null){
				APIconfig.put("keystore.password", p.get("keystore.password"));
			}
			if(p.get("keystore.alias")!=null){
				APIconfig.put("keystore.alias", p.get("keystore.alias"));
			}
			if(p.get("fxapi.replace.session")!=null){
				APIconfig.put("fxapi.replace.session", p.get("fxapi.replace.session"));
			}
			
			// At least one of the optional API keys above must be present in the file.
			if (APIconfig.size() < 1) {
				throw new Exception("Property APIconfig is null.");
			}
	
			String CP_CurrencyPairStringValues=p.getProperty("CP_PAIR");
			// Splits on commas and trims each token; StringTokenizer skips empty tokens, so "A,,B"
			// yields two entries, and a missing key makes the constructor throw.
			StringTokenizer st = new StringTokenizer(CP_CurrencyPairStringValues, ",");
			int size=st.countTokens();
			String[] cpCurrencyPair=null;
			if(size>0){
				cpCurrencyPair=new String[size];
				for(int i=0;i<size;i++){
					String element=st.nextToken().trim();
					cpCurrencyPair[i]=element;
				}
			}
			
			String FX_CurrencyPairStringValues=p.getProperty("FX_PAIR");
			// size is reused and, after this line, holds the FX token count, which drives the
			// pairing loop below.
			st = new StringTokenizer(FX_CurrencyPairStringValues, ",");
			size=st.countTokens();
			String[] fxCurrencyPair=null;
			if(size>0){
				fxCurrencyPair=new String[size];
				for(int i=0;i<size;i++){
					String element=st.nextToken().trim();
					fxCurrencyPair[i]=element;
				}
			}
			
			// Pairs tokens by position: CP_PAIR "A1,A2" with FX_PAIR "B1,B2" gives lists [A1,A2]
			// and [B1,B2], cpCurrencyPairs A1→B1, A2→B2 and fxCurrencyPairs B1→A1, B2→A2.
			for(int i=0;i<size;i++){
				cpPairList.add(cpCurrencyPair[i]);
				fxPairList.add(fxCurrencyPair[i]);
				cpCurrencyPairs.put(cpCurrencyPair[i], fxCurrencyPair[i]);
				fxCurrencyPairs.put(fxCurrencyPair[i], cpCurrencyPair[i]);
			}
			
			// Rejects configurations where the pair keys produced no tokens at all.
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
			// The failure is printed, the database service is shut down and the class fails to load.
			e.printStackTrace();
			// The database service is ended before the error is rethrown.
			DBService.getInstance().endService();
			throw new ExceptionInInitializerError(e);
		}
	}
	
	/**
	 * Each getter returns the shared collection itself, not a copy, so changes made by a caller
	 * are seen by every other caller.
	 */
	public static List<String> getCpPairList() {
		return cpPairList;
	}

	public static List<String> getFxPairList() {
		return fxPairList;
	}

	public static Properties getAPIconfig() {
		return APIconfig;
	}

	public static Hashtable<String, String> getCpCurrencyPairs() {
		return cpCurrencyPairs;
	}

	public static Hashtable<String, String> getFxCurrencyPairs() {
		return fxCurrencyPairs;
	}



}
