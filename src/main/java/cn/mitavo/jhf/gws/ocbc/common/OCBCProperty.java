/*
 * Loads the OCBC gateway settings from GwOCBCFixConfig.properties once, in a static initializer,
 * into public static fields and a map of FX currency pairs. Required keys are checked in order,
 * and the first missing or unparsable one stops loading, ends the OCBC service and fails class
 * initialization, so later uses of the class get NoClassDefFoundError instead of partly filled
 * values.
 */
package cn.mitavo.jhf.gws.ocbc.common;

import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.ocbc.OCBCService;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Read properties from GwOCBCFixConfig.properties
 */
public class OCBCProperty {
	/**
	 * 放所有币对 (key and value are both the currency pair)
	 */
	private static HashMap<String, String> fxCurrencyPairs = new HashMap<String, String>();

	public static String COUNTERPARTY_ID = null;

	public static String STREAM_SENDER_ID = null;
	public static String TRADE_SENDER_ID = null;
	/**
	 * -1 is the unset marker for both integer settings.
	 */
	public static int TRADE_COUNT = -1;
	public static String PASSWORD = null;
	public static String BugRatePropertiesFile = null;
	public static int RateCheckInterval = -1;

	static {
		// Any failure below prints the stack trace, ends the OCBC service and fails class loading.
		try {
			Properties p = PropertiesLoader
					.getProperties("GwOCBCFixConfig.properties");
			if (p == null) {
				throw new Exception("Property file is null.");
			}

			BugRatePropertiesFile = p.getProperty("BugRatePropertiesFile");
			if (BugRatePropertiesFile == null) {
				throw new Exception("Property BugRatePropertiesFile is null.");
			}

			PASSWORD = p.getProperty("Password");
			if (PASSWORD == null) {
				throw new Exception("Property Password is null.");
			}

			COUNTERPARTY_ID = p.getProperty("COUNTERPARTY_ID");
			if (COUNTERPARTY_ID == null) {
				throw new Exception("Property COUNTERPARTY_ID is null.");
			}

			STREAM_SENDER_ID = p.getProperty("StreamSenderCompID");
			if (STREAM_SENDER_ID == null) {
				throw new Exception("Property STREAM_SENDER_ID is null.");
			}

			TRADE_SENDER_ID = p.getProperty("TradeSenderCompID");
			if (TRADE_SENDER_ID == null) {
				throw new Exception("Property TRADE_SENDER_ID is null.");
			}

			// parseInt throws NumberFormatException when the key is absent or not a number, and
			// that lands in the catch below; only an explicit -1 reaches this check.
			TRADE_COUNT = Integer.parseInt(p.getProperty("TRADE_COUNT"));
			if (TRADE_COUNT == -1) {
				throw new Exception("Property TRADE_COUNT is null.");
			}

			RateCheckInterval = Integer.parseInt(p
					.getProperty("RateCheckInterval"));
			if (RateCheckInterval == -1) {
				throw new Exception("Property RateCheckInterval is null.");
			}

			String upperAmount = p.getProperty("UPPER_AMOUNT");
			if (upperAmount == null) {
				throw new Exception("Property UPPER_AMOUNT is null.");
			}

			String FX_CurrencyPairStringValues = p.getProperty("FX_PAIR");
			// A missing FX_PAIR key gives a null string, which makes the tokenizer throw and fails
			// initialization.
			StringTokenizer st = new StringTokenizer(
					FX_CurrencyPairStringValues, ",");
			int size = st.countTokens();

			String fxCurrencyPair[] = (String[]) null;

			if (size > 0) {
				fxCurrencyPair = new String[size];
				for (int i = 0; i < size; i++) {
					String element = st.nextToken().trim();
					fxCurrencyPair[i] = element;
				}
			}
			// Each trimmed pair is both key and value, so duplicates collapse: "EUR/USD,
			// USD/JPY,EUR/USD" yields two entries.
			for (int i = 0; i < size; i++) {
				fxCurrencyPairs.put(fxCurrencyPair[i], fxCurrencyPair[i]);
			}

			// The map is still empty here when FX_PAIR is blank or holds only commas.
			if (fxCurrencyPairs.size() < 1) {
				throw new Exception("Property fxPairList is null.");
			}

		} catch (Exception e) {
			e.printStackTrace();
			OCBCService.getInstance().endService();
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Get FX pairs.
	 */
	public static Map<String, String> getFxPairs() {
		// Returns the shared static map itself, so a change made by one caller is seen by all
		// others.
		return OCBCProperty.fxCurrencyPairs;
	}

}
