/*
 * Reads the gateway's settings from GwCSGConfig.properties once, when the class is first loaded,
 * and exposes them through static getters. The static block assigns the raw Properties object
 * first, because both pair parsers read from it, then copies single values into private fields and
 * builds the two currency-pair maps. Scalar keys fall back to defaults when absent, while
 * BugRatePropertiesFile, CP_PAIR and FX_PAIR must be present. Other classes read raw keys such as
 * USER through getProperties().
 */
package cn.mitavo.jhf.gws.csg.common;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.csg.CSGService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;

public class CSGProperty {
    /**********************************
     * Log
     **********************************/
    private static final Log LOG = LogUtil.getLog(CSGProperty.class);

    /**********************************
     * Properties from Property File
     **********************************/

    // Property Values
    private static String counterpartyId = null;
    private static String timezone = null;
    private static int rateCheckInterval = -1;
    private static int tradeCount = -1;
    private static int rateCount = -1;
    private static int fxRequestCount = -1;
    private static Map<String, String> cppairs = null;
    private static Map<String, String> fxpairs = null;

    /**
     * Required key: unlike the other single values, a null here aborts initialisation instead of
     * taking a default.
     */
    public static String BugRatePropertiesFile = null;
    
    /**
     * setCpPair and setFxPair read this field directly, so it must be loaded before they run.
     */
    public static Properties p = null;
    public static int RateCheckInterval = -1;

    static {
        // Load Property File
        try {
            // Any exception in this block, including a missing file, key or pair list, ends the
            // service and fails class loading.
            p = PropertiesLoader.getProperties("GwCSGConfig.properties");
            if (p == null) {
                throw new Exception("Property file is null.");
            }

            // BugRate
            BugRatePropertiesFile = p.getProperty("BugRatePropertiesFile");
            if (BugRatePropertiesFile == null) {
                throw new Exception("Property BugRatePropertiesFile is null.");
            }

            // Properties
            counterpartyId = PropertiesLoader.getStringProperty(p, "COUNTERPARTY_ID", "<NULL>");
            timezone = PropertiesLoader.getStringProperty(p, "CSG_TIME_ZONE", "<NULL>");
            rateCheckInterval = PropertiesLoader.getIntegerProperty(p, "RATE_CHECK_INTERVAL", -1);
            tradeCount = PropertiesLoader.getIntegerProperty(p, "TRADE_COUNT", -1);
            rateCount = PropertiesLoader.getIntegerProperty(p, "RATE_COUNT", -1);
            fxRequestCount = PropertiesLoader.getIntegerProperty(p, "FX_REQUEST_COUNT", -1);
            // Each parser throws if its key is missing, and that exception reaches the catch below
            // like any other load failure.
            cppairs = new HashMap<String, String>();
            fxpairs = new HashMap<String, String>();
            CSGProperty.setCpPair(cppairs);
            CSGProperty.setFxPair(fxpairs);
        } catch (Exception e) {
            e.printStackTrace();
            CSGService.getInstance().endService();
            throw new ExceptionInInitializerError(e);
        }
    }


    public static String getTimezone() {
        return timezone;
    }
    public static Properties getProperties(){
		return p;
    }
    public static Map<String, String> getFxPairs(){
    	return fxpairs;
    }
    /**
     * Splits on "," without trimming, so "USD/JPY, EUR/USD" stores " EUR/USD" with its leading
     * space. Each entry maps to itself, so the map works as a set and a repeated pair collapses to
     * one key.
     */
    private static void setCpPair(Map<String, String> cppairs){
		String[] cpCurrencyPair =p.getProperty("CP_PAIR").split(",");
		LOG.info("cp pairs:"+Arrays.toString(cpCurrencyPair));
		for(String ccy:cpCurrencyPair){
			cppairs.put(ccy, ccy);
		}
	}
    /**
     * Same parsing as setCpPair, applied to the FX_PAIR list.
     */
    private static void setFxPair(Map<String, String> fxpairs){
		String[] fxCurrencyPair =p.getProperty("FX_PAIR").split(",");
		LOG.info("fx pairs:"+Arrays.toString(fxCurrencyPair));
		for(String ccy:fxCurrencyPair){
			fxpairs.put(ccy,ccy);
		}
	}
    public static String getCounterpartyId() {
        return CSGProperty.counterpartyId;
    }

    public static int getRateCheckInterval() {
        return rateCheckInterval;
    }

    public static int getTradeCount() {
        return tradeCount;
    }

    public static int getRateCount() {
        return rateCount;
    }
    
    public static int getFxRequestCount() {
        return fxRequestCount;
    }

    /**
     * Returns the live HashMap rather than a copy, so a change made by one caller is seen by every
     * other caller.
     */
    public static Map<String, String> getCpPairs() {
        return CSGProperty.cppairs;
    }


}
