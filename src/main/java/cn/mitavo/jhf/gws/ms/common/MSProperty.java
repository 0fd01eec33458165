/*
 * Reads the gateway's FIX settings from GwMSFixConfig.properties into public static fields and two
 * lookup maps, all during static initialization, so the first access to the class does the
 * loading. Required string keys are checked in a fixed order, and the first missing one stops the
 * load. CP_PAIR and FX_PAIR are split on commas and matched by position into a forward map and a
 * reverse map. Number parsing errors are handled the same way as missing keys.
 */
package cn.mitavo.jhf.gws.ms.common;

import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.ms.MSService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Static holder for the gateway settings, loaded once when the class is first used. Any failure in
 * the loader ends the service and fails class loading.
 */
public class MSProperty {
    /**
     * Maps each FX pair to the CP pair at the same position in the config, the reverse of
     * cpCurrencyPairs; getFxPairs hands out this instance itself.
     */
    private static HashMap<String, String> fxCurrencyPairs = new HashMap<String, String>();
    /**
     * Maps each CP pair to its FX pair; being a Hashtable, each single call on it is synchronized.
     */
    private static Hashtable<String, String> cpCurrencyPairs = new Hashtable<String, String>();

    /**
     * The lists keep config order and any duplicates, while the maps keep only the last mapping
     * for a repeated key, so a map can be smaller than its list.
     */
    private static List<String> cpPairList = new ArrayList<String>();
    private static List<String> fxPairList = new ArrayList<String>();

    public static String COUNTERPARTY_ID = null;
    public static String STREAM_SENDER_ID = null;
    public static String TRADE_SENDER_ID = null;

    /**
     * -1 means not loaded yet; after a successful load it holds the parsed value.
     */
    public static int TRADE_COUNT = -1;
    public static String BugRatePropertiesFile = null;
    public static String CustomerId = null;
    public static String Account = null;
    public static int initSendNum = 0;

    static {

        Properties props = null;

        try {
            props = PropertiesLoader.getProperties("GwMSFixConfig.properties");
            if (props == null) {
                throw new Exception("Property file is null.");
            }

            BugRatePropertiesFile = props.getProperty("BugRatePropertiesFile");
            if (BugRatePropertiesFile == null) {
                throw new Exception("Property BugRatePropertiesFile is null.");
            }

            Account = props.getProperty("Account");
            if (Account == null) {
                throw new Exception("Property Account is null.");
            }

            CustomerId = props.getProperty("CustomerId");
            if (CustomerId == null) {
                throw new Exception("Property CustomerId is null.");
            }

            COUNTERPARTY_ID = props.getProperty("COUNTERPARTY_ID");
            if (COUNTERPARTY_ID == null) {
                throw new Exception("Property COUNTERPARTY_ID is null.");
            }

            STREAM_SENDER_ID = props.getProperty("StreamSenderCompID");
            if (STREAM_SENDER_ID == null) {
                throw new Exception("Property STREAM_SENDER_ID is null.");
            }

            TRADE_SENDER_ID = props.getProperty("TradeSenderCompID");
            if (TRADE_SENDER_ID == null) {
                throw new Exception("Property TRADE_SENDER_ID is null.");
            }

            // Integer.parseInt throws NumberFormatException when the key is missing or not
            // numeric, and the catch treats that like a missing string key; the -1 check only
            // rejects a literal -1.
            TRADE_COUNT = Integer.parseInt(props.getProperty("TRADE_COUNT"));
            if (TRADE_COUNT == -1) {
                throw new Exception("Property TRADE_COUNT is null.");
            }

            initSendNum = Integer.parseInt(props.getProperty("initSendNum"));
            if (initSendNum == -1) {
                throw new Exception("Property initSendNum is null.");
            }

            // A missing CP_PAIR makes the StringTokenizer constructor throw NullPointerException;
            // empty tokens are skipped and blanks are trimmed, so "P1, ,P2" and "P1,,P2" both give
            // P1 and P2.
            String CP_CurrencyPairStringValues = props.getProperty("CP_PAIR");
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

            String FX_CurrencyPairStringValues = props.getProperty("FX_PAIR");
            st = new StringTokenizer(FX_CurrencyPairStringValues, ",");
            size = st.countTokens();
            String[] fxCurrencyPair = null;
            if (size > 0) {
                fxCurrencyPair = new String[size];
                for (int i = 0; i < size; i++) {
                    String element = st.nextToken().trim();
                    fxCurrencyPair[i] = element;
                }
            }

            // Both keys must list their pairs in matching order, since entries are joined by index
            // over the FX token count: CP_PAIR "P1,P2" with FX_PAIR "Q1,Q2" gives cpCurrencyPairs
            // {P1=Q1, P2=Q2} and fxCurrencyPairs {Q1=P1, Q2=P2}.
            for (int i = 0; i < size; i++) {
                cpPairList.add(cpCurrencyPair[i]);
                fxPairList.add(fxCurrencyPair[i]);
                cpCurrencyPairs.put(cpCurrencyPair[i], fxCurrencyPair[i]);
                fxCurrencyPairs.put(fxCurrencyPair[i], cpCurrencyPair[i]);
            }

            // An FX_PAIR with no tokens skips the loop and leaves all four collections empty, so
            // these checks end the load.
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
            // The service is ended and the class fails to load.
            e.printStackTrace();
            MSService.getInstance().endService();
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Returns the live map, not a copy, so any change a caller makes is seen by every other
     * reader.
     */
    public static Map<String, String> getFxPairs() {
        return fxCurrencyPairs;
    }

    /**
     * Also the live table; callers share it with the rest of the gateway.
     */
    public static Hashtable<String, String> getCpCurrencyPairs() {
        return cpCurrencyPairs;
    }

}
