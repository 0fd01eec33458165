/*
 * Loads the mock gateway's settings once, in a static initializer, from GwMockConfig.properties
 * into public static fields and private collections that the rest of the mock reads directly or
 * through the static getters. Each required key is checked in turn, and the first missing or
 * unparsable one aborts loading. A failed load stops MockService and surfaces as
 * ExceptionInInitializerError, so later uses of the class fail with NoClassDefFoundError. The
 * CP_PAIR and FX_PAIR lists are matched by position into two lookup tables, one for each
 * direction, and the getters hand out these live collections.
 */
package cn.mitavo.jhf.gws.mock;

import cn.mitavo.jhf.core.util.PropertiesLoader;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * MockProperty
 *
 */
public class MockProperty {
	/**
	 * Holds only the two fxapi.mock keys copied from the loaded file; getAPIconfig returns it as
	 * it is.
	 */
	private static Properties APIconfig = new Properties();
	/**
	 * Maps each CP_PAIR entry to the FX_PAIR entry at the same position, and fxCurrencyPairs holds
	 * the reverse mapping; if a name repeats, the last pairing wins.
	 */
	private static Hashtable<String, String> cpCurrencyPairs = new Hashtable<String, String>();
	private static Hashtable<String, String> fxCurrencyPairs = new Hashtable<String, String>();
	/**
	 * Both lists keep configuration order, so index n of cpPairList and index n of fxPairList name
	 * the same pair.
	 */
	private static List<String> cpPairList = new ArrayList<String>();
	private static List<String> fxPairList = new ArrayList<String>();
	/**
	 * Filled from the optional TEST_TRADE_FAIL_PAIR key and left empty when that key is absent.
	 */
	private static List<String> testTradefailPairList = new ArrayList<String>();

	/**
	 * Both IDs are required; MockService passes COUNTERPARTY_ID to the factory when it creates its
	 * trade and quote request receivers.
	 */
	public static String COUNTERPARTY_ID = null;
	public static String OUR_ID = null;

	// Number of retry when counterparty connection failed.
	public static int CONN_COUNT = -1;
	/**
	 * -1 marks a count that has not been loaded. SUB_COUNT is the number of extra attempts
	 * MockSubscribeTask makes after a failed spot subscription, and TRADE_COUNT, TQ_COUNT and
	 * ADMIN_COUNT are handed to the matching MockService callbacks.
	 */
	public static int SUB_COUNT = -1;
	public static int TRADE_COUNT = -1;
	public static int TQ_COUNT = -1;
	public static int ADMIN_COUNT = -1;

	public static int QUOTESLIST_LIMIT = -1;

	public static int QUOTES_SPEAD = -1;

	/**
	 * Kept as raw strings; MockService compares USE_TIME with the exact text TRUE and parses
	 * TIME_DELAY as a long period for each rate task.
	 */
	public static String USE_LADDER = null;
	public static String USE_TIME = null;
	public static String LADDER_DELAY = null;
	public static String LADDER_SPACE = null;
	public static String TIME_DELAY = null;
	public static String COUNTERAMOUNT = null;
	/**
	 * Filled from TEST_PAIR; MockService starts one rate task per entry when USE_TIME is TRUE.
	 */
	public static List<String> ladderPairList = new ArrayList<String>();

	/**
	 * init
	 */
	static {

		// Any missing or invalid entry ends in the catch at the bottom, which fails class
		// initialization.
		try {
			Properties p = PropertiesLoader.getProperties("GwMockConfig.properties");
			if (p == null) {
				throw new Exception("Property file is null.");
			}
			COUNTERAMOUNT = (String) p.getProperty("COUNTERAMOUNT");
			if (COUNTERAMOUNT == null) {
				throw new Exception("Property COUNTERAMOUNT is null.");
			}
			TIME_DELAY = (String) p.getProperty("TIME_DELAY");
			if (TIME_DELAY == null) {
				throw new Exception("Property TIME_DELAY is null.");
			}
			LADDER_SPACE = (String) p.getProperty("LADDER_SPACE");
			if (LADDER_SPACE == null) {
				throw new Exception("Property LADDER_SPACE is null.");
			}
			LADDER_DELAY = (String) p.getProperty("LADDER_DELAY");
			if (LADDER_DELAY == null) {
				throw new Exception("Property LADDER_DELAY is null.");
			}
			USE_LADDER = (String) p.getProperty("USE_LADDER");
			if (USE_LADDER == null) {
				throw new Exception("Property USE_LADDER is null.");
			}
			USE_TIME = (String) p.getProperty("USE_TIME");
			if (USE_TIME == null) {
				throw new Exception("Property USE_TIME is null.");
			}
			OUR_ID = p.getProperty("OUR_ID");
			if (OUR_ID == null) {
				throw new Exception("Property OUR_ID is null.");
			}

			COUNTERPARTY_ID = p.getProperty("COUNTERPARTY_ID");
			if (COUNTERPARTY_ID == null) {
				throw new Exception("Property COUNTERPARTY_ID is null.");
			}

			// Integer.parseInt throws NumberFormatException for a missing key (null) or for
			// non-numeric text, and the catch below handles it; the -1 check only rejects a value
			// literally written as -1.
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
			QUOTES_SPEAD = Integer.parseInt(p.getProperty("QUOTESSPEAD"));
			if (QUOTES_SPEAD == -1) {
				throw new Exception("Property QUOTES_SPEAD is null.");
			}

			// Properties rejects null values, so if either fxapi.mock key is absent, put throws
			// NullPointerException and loading aborts.
			APIconfig.put("fxapi.mock", p.get("fxapi.mock"));
			APIconfig.put("fxapi.mock_market_speed", p.get("fxapi.mock_market_speed"));
			if (APIconfig.size() < 1) {
				throw new Exception("Property APIconfig is null.");
			}

			String testTradeFailPair = p.getProperty("TEST_TRADE_FAIL_PAIR");
			if (testTradeFailPair != null) {
				// Tokens are trimmed, so " A , B" yields [A, B]; StringTokenizer also skips empty
				// items between consecutive commas.
				StringTokenizer ss = new StringTokenizer(testTradeFailPair, ",");
				int size = ss.countTokens();
				for (int i = 0; i < size; i++) {
					testTradefailPairList.add(ss.nextToken().trim());
				}
			}

			// CP_PAIR
			String CP_CurrencyPairStringValues = (String) p.getProperty("CP_PAIR");
			// CP_PAIR and FX_PAIR are required, because a missing key makes StringTokenizer throw
			// NullPointerException; a key with no tokens leaves its array null.
			StringTokenizer st = new StringTokenizer(CP_CurrencyPairStringValues, ",");
			int size = st.countTokens();
			String[] cpCurrencyPair = (String[]) null;
			if (size > 0) {
				cpCurrencyPair = new String[size];
				for (int i = 0; i < size; i++) {
					String element = st.nextToken().trim();
					cpCurrencyPair[i] = element;
				}
			}
			// FX_PAIR
			String FX_CurrencyPairStringValues = (String) p.getProperty("FX_PAIR");
			st = new StringTokenizer(FX_CurrencyPairStringValues, ",");
			// size now holds the FX_PAIR count and drives the pairing loop below, so CP_PAIR needs
			// at least as many entries as FX_PAIR; any extra CP_PAIR entries are ignored.
			size = st.countTokens();
			String[] fxCurrencyPair = (String[]) null;
			if (size > 0) {
				fxCurrencyPair = new String[size];
				for (int i = 0; i < size; i++) {
					String element = st.nextToken().trim();
					fxCurrencyPair[i] = element;
				}
			}

			// TEST_PAIR fills the ladder pair list
			String testPairStringValues = (String) p.getProperty("TEST_PAIR");
			// Unlike the other lists, split does not trim, so spaces around commas stay part of
			// each ladder pair name; a missing TEST_PAIR key throws NullPointerException here.
			String[] testPair = testPairStringValues.split(",");
			for (int i = 0; i < testPair.length; i++) {
				ladderPairList.add(testPair[i]);
			}

			// Pairs by position: with CP_PAIR "A,B" and FX_PAIR "X,Y", cpCurrencyPairs becomes
			// {A=X, B=Y} and fxCurrencyPairs becomes {X=A, Y=B}.
			for (int i = 0; i < size; i++) {
				cpPairList.add(cpCurrencyPair[i]);
				fxPairList.add(fxCurrencyPair[i]);
				cpCurrencyPairs.put(cpCurrencyPair[i], fxCurrencyPair[i]);
				fxCurrencyPairs.put(fxCurrencyPair[i], cpCurrencyPair[i]);
			}
			// An empty FX_PAIR leaves all four collections empty, so loading fails at the first of
			// these checks.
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

			// endService runs on this thread while the class is still initializing, so it sees
			// only the fields set so far; it closes whatever MockService opened before this class
			// was first used.
			MockService.getInstance().endService();
			// This is rethrown as an Error, so it passes through catch (Exception) blocks in
			// callers such as MockService.startService.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * getCpPairList
	 * 
	 * @return List
	 */
	public static List<String> getCpPairList() {
		// Returns the shared list itself; MockService subscribes to these names and sizes its
		// subscribe callback by their count.
		return cpPairList;
	}

	/**
	 * getFxPairList
	 * 
	 * @return List
	 */
	public static List<String> getFxPairList() {
		return fxPairList;
	}

	/**
	 * getAPIconfig
	 * 
	 * @return Properties
	 */
	public static Properties getAPIconfig() {
		return APIconfig;
	}

	/**
	 * getCpCurrencyPairs
	 * 
	 * @return Hashtable
	 */
	public static Hashtable<String, String> getCpCurrencyPairs() {
		return cpCurrencyPairs;
	}

	/**
	 * getFxCurrencyPairs
	 * 
	 * @return Hashtable
	 */
	public static Hashtable<String, String> getFxCurrencyPairs() {
		return fxCurrencyPairs;
	}

	/**
	 * getTestCurrencyPairs
	 * 
	 * @return List
	 */
	public static List<String> getTestCurrencyPairs() {
		// Despite the getter's name, this returns the TEST_TRADE_FAIL_PAIR list, not
		// ladderPairList.
		return testTradefailPairList;
	}
}
