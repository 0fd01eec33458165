/*
 * Loads the gateway's settings once, in a static initializer, from GwCTTSConfig.properties into
 * public static fields that other classes read directly. Required keys abort loading when absent,
 * and optional keys override the defaults declared here. The market open and close times are
 * turned into a millisecond wait. Any failure, including a number that does not parse, asks the
 * service to end and raises ExceptionInInitializerError, so the class cannot be used afterwards.
 */
package cn.mitavo.jhf.gws.ctts.common;

import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.ctts.CTTSService;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class CTTSProperty {
    public static String SOCKET_ACCEPT_ADDRESS = "203.0.113.10";

    public static int PRICE_SOCKET_PORT = 13501;

    public static int ORDER_SOCKET_PORT = 12501;

    public static String ASPID = "ASP_ID_PLACEHOLDER";

    public static String PRICEAWGID = "PBASE.51";

    public static String ORDERAWGID = "OBASE.51";

    public static int RATE_CHECK_INTERVAL = 18000;

    public static String COUNTERPARTY_ID = null;

    public static String UPPER_AMOUNT = "10000000";
    public static int RECONNECT_INTERVAL = 2000;

    public static String TIME_ZONE = "JST";
    /**
     * This value is not read from the file, so the limit on reconnects after server interruptions
     * stays at 10 unless code assigns it.
     */
    public static int MAX_RECONNECT_TIMES = 10;

    public static String MARKET_OPEN_TIME = "18:00:30";

    public static String MARKET_CLOSE_TIME = "18:00:00";

    /**
     * This value is derived rather than configured; with the defaults it is 30000 ms.
     */
    public static long MARKET_WAIT_TIME;
    public static int TRADE_COUNT;

    public static String BugRatePropertiesFile = null;

    public static int FETCH_INTERVAL = 10000;

    public static boolean FETCH_RESEND_ALL = false;

    private static HashMap<String, String> fxCurrencyPairs = new HashMap<String, String>();

    /**
     * Returns the field itself, so callers share the map that the initializer filled.
     */
    public static Map<String, String> getFxPairs() {
        return fxCurrencyPairs;
    }


    static {
        try {

            Properties p = PropertiesLoader.getProperties("GwCTTSConfig.properties");
            if (p == null) throw new Exception("Property file is null.");

            BugRatePropertiesFile = p.getProperty("BugRatePropertiesFile");
            if (BugRatePropertiesFile == null)
                throw new Exception("Property BugRatePropertiesFile is null.");
            COUNTERPARTY_ID = p.getProperty("COUNTERPARTY_ID");
            if (COUNTERPARTY_ID == null) throw new Exception("Property COUNTERPARTY_ID is null.");
            SOCKET_ACCEPT_ADDRESS = p.getProperty("SOCKET_ACCEPT_ADDRESS");
            if (SOCKET_ACCEPT_ADDRESS == null) throw new Exception("Property SOCKET_ACCEPT_ADDRESS is null.");
            String temp = p.getProperty("PRICE_SOCKET_PORT");
            if (temp != null) PRICE_SOCKET_PORT = Integer.parseInt(temp);
            temp = p.getProperty("ORDER_SOCKET_PORT");
            if (temp != null) ORDER_SOCKET_PORT = Integer.parseInt(temp);
            ASPID = p.getProperty("ASPID");
            if (ASPID == null) throw new Exception("Property ASPID is null.");
            PRICEAWGID = p.getProperty("PRICEAWGID");
            if (PRICEAWGID == null) throw new Exception("Property PRICEAWGID is null.");
            ORDERAWGID = p.getProperty("ORDERAWGID");
            if (ORDERAWGID == null) throw new Exception("Property ORDERAWGID is null.");
            temp = p.getProperty("TIME_ZONE");
            if (temp != null) TIME_ZONE = temp;
            temp = p.getProperty("RATE_CHECK_INTERVAL");
            if (temp != null) RATE_CHECK_INTERVAL = Integer.parseInt(temp);
            temp = p.getProperty("RECONNECT_INTERVAL");
            if (temp != null) RECONNECT_INTERVAL = Integer.parseInt(temp);
            temp = p.getProperty("FETCH_INTERVAL");
            if (temp != null) FETCH_INTERVAL = Integer.parseInt(temp);
            temp = p.getProperty("FETCH_RESEND_ALL");
            // Any value other than YES, in any letter case, leaves the flag false.
            if (temp != null && temp.equalsIgnoreCase("YES")) FETCH_RESEND_ALL = true;
            temp = p.getProperty("TRADE_COUNT");
            if (temp != null) TRADE_COUNT = Integer.parseInt(temp);
            temp = p.getProperty("UPPER_AMOUNT");
            if (temp != null) UPPER_AMOUNT = temp;
            temp = p.getProperty("MARKET_OPEN_TIME");
            if (temp != null) MARKET_OPEN_TIME = temp;
            temp = p.getProperty("MARKET_CLOSE_TIME");
            if (temp != null) MARKET_CLOSE_TIME = temp;
            // wait time = (open time - close time) in milliseconds, times given as h:m:s
            long sum = 0;
            // Each field is weighted by 60 to the power of the number of fields after it, so
            // "18:00:30" gives 18*3600 + 0*60 + 30 = 64830 seconds; a two-field "m:s" value also
            // works.
            String[] s = MARKET_OPEN_TIME.split(":");
            int j = s.length;
            for (int i = 0; i < s.length; i++) {
                long l = Integer.valueOf(s[i]);
                j--;
                sum += l * (long) Math.pow(60, j);
            }
            MARKET_WAIT_TIME = sum;

            sum = 0;
            s = MARKET_CLOSE_TIME.split(":");
            j = s.length;
             for (int i = 0; i < s.length; i++) {
                long l = Integer.valueOf(s[i]);
                j--;
                sum += l * (long) Math.pow(60, j);
            }
            // With the defaults, 64830 minus 64800 for "18:00:00" is 30 seconds, stored as 30000
            // ms.
            MARKET_WAIT_TIME = (MARKET_WAIT_TIME-sum)*1000;
            String FX_CurrencyPairStringValues =  p.getProperty("FX_PAIR");
            // A missing FX_PAIR makes StringTokenizer throw NullPointerException, which the catch
            // below turns into a failed load.
            StringTokenizer st = new StringTokenizer(FX_CurrencyPairStringValues, ",");
            int size = st.countTokens();
            String[] fxCurrencyPair = null;
            if(size>0){
                fxCurrencyPair = new String[size];
                for (int i = 0; i < size; i++) {
                    // Tokens are trimmed, so "USDJPY, EURUSD" yields USDJPY and EURUSD.
                    String element = (st.nextToken()).trim();
                    fxCurrencyPair[i] = element;
                }
            }

            for (int i = 0; i < size; i++) {
                // Each pair maps to itself, so duplicates collapse into one entry.
                fxCurrencyPairs.put(fxCurrencyPair[i],fxCurrencyPair[i]);
            }

            // An empty or all-comma FX_PAIR gives zero tokens and fails this check.
            if (fxCurrencyPairs.size()<1) throw new Exception("Property fxPairList is null.");

        } catch (Exception e) {
            e.printStackTrace();
            // The service is asked to end before the error is rethrown, so a bad configuration
            // reaches the service as well as this class.
            CTTSService.getInstance().endService();
            throw new ExceptionInInitializerError(e);

        }

    }

    /**
     * Reading the field forces the static initializer to run, which gives a quick check of the
     * computed wait.
     */
    public static void main(String[] args) {
        System.out.println(MARKET_WAIT_TIME);
    }
}
