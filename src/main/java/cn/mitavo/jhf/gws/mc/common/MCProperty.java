/*
 * Loads the gateway's quote configuration once, in a static initializer. Values go into public
 * static fields and into lookup tables that link each CP_PAIR symbol to the FX_PAIR symbol at the
 * same position. Required keys are checked in a fixed order, and the first missing or rejected
 * value stops loading, calls endService on the MCService instance and fails class initialization.
 * The pair lists and the two mirror maps are filled only here. The upper-amount table starts empty
 * and is filled from the product service only when setUpperAmounts is called. The getters return
 * the live static collections themselves, not copies.
 */
package cn.mitavo.jhf.gws.mc.common;

import cn.mitavo.jhf.core.bo.bean.ProductInfo;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.service.exception.ProductServiceException;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.mc.MCService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class MCProperty
{
    /** SYMBOL List */
    private static Hashtable<String, String> cpCurrencyPairs = new Hashtable<String, String>();
    private static Hashtable<String, String> fxCurrencyPairs = new Hashtable<String, String>();
    /**
     * Maps a currency pair to its maximum quantity held as a string; it stays empty until
     * setUpperAmounts runs.
     */
    private static Hashtable<String, String> upperAmounts = new Hashtable<String, String>();
    /**
     * The lists keep configuration order and any repeated token, while in the maps a repeated key
     * keeps only its last partner.
     */
    private static List<String> cpPairList = new ArrayList<String>();
    private static List<String> fxPairList = new ArrayList<String>();
    /** Fix Session ID */
    public static String COUNTERPARTY_ID = null;
    public static String OUR_ID = null;
    /** Count For Cp Send State */
    public static int CONN_COUNT = -1;
    public static int SUB_COUNT = -1;
    public static int TRADE_COUNT = -1;
    public static int TQ_COUNT = -1;
    public static int ADMIN_COUNT = -1;
    public static int QUOTESLIST_LIMIT = -1;
    public static double UPPER_AMOUNT = -1;
    /** SYMBOL Send Interval */
    public static String CronExpression_WIN = null;
    public static String CronExpression_SUM = null;
    /** Rate Check Time */
    public static int RateCheckInterval = -1;
    /** Connect Interval */
    public static int CONN_INTERVAL = -1;
    /** CP User */
    public static String CustomerId = null;
    public static String UserId = null;
    public static String Account = null;
    public static String QUOTE_TargetCompID = null;
    public static String TRADE_TargetCompID = null;
    public static String Password = null;
    /** Error RateID */
    public static String BugRatePropertiesFile = null;
    /** Error keep time */
    public static int TradeExipriedTime;

    /**
     * Properties are read in this order. The first missing or bad one jumps to the catch, which
     * fails class initialization.
     */
    static
    {
        try
        {
            // A null result is turned into an exception so that it fails initialization like any
            // other missing key.
            Properties p = PropertiesLoader.getProperties("GwMCQuoteConfig.properties");

            if (p == null)
            {
                throw new Exception("Property file is null.");
            }

            BugRatePropertiesFile = p.getProperty("BugRatePropertiesFile");
            if (BugRatePropertiesFile == null)
                throw new Exception("Property BugRatePropertiesFile is null.");
            // Integer.parseInt throws NumberFormatException on a missing or non-numeric value,
            // which lands in the catch; the -1 test additionally rejects an explicit -1.
            TradeExipriedTime = Integer.parseInt(p.getProperty("TradeExipriedTime"));
            if (TradeExipriedTime == -1)
                throw new Exception("Property TradeExipriedTime is null.");

            /** Fix Session ID */
            OUR_ID = p.getProperty("OUR_ID");
            if (OUR_ID == null)
                throw new Exception("Property OUR_ID is null.");
            QUOTE_TargetCompID = p.getProperty("QUOTE_TargetCompID");
            if (QUOTE_TargetCompID == null)
                throw new Exception("Property QUOTE_TargetCompID is null.");
            TRADE_TargetCompID = p.getProperty("TRADE_TargetCompID");
            if (TRADE_TargetCompID == null)
                throw new Exception("Property TRADE_TargetCompID is null.");

            /** CP User */
            CustomerId = p.getProperty("CustomerId");
            if (CustomerId == null)
                throw new Exception("Property CustomerId is null.");
            Password = p.getProperty("Password");
            if (Password == null)
                throw new Exception("Property Password is null.");
            UserId = p.getProperty("UserId");
            if (UserId == null)
                throw new Exception("Property UserId is null.");
            Account = p.getProperty("Account");
            if (Account == null)
                throw new Exception("Property Account is null.");

            /** SYMBOL Send Interval */
            CronExpression_WIN = p.getProperty("CronExpression_WIN");
            if (CronExpression_WIN == null)
                throw new Exception("Property CronExpression_WIN is null.");
            CronExpression_SUM = p.getProperty("CronExpression_SUM");
            if (CronExpression_SUM == null)
                throw new Exception("Property CronExpression_SUM is null.");

            /** Rate Check Time */
            RateCheckInterval = Integer.parseInt(p.getProperty("RateCheckInterval"));
            if (RateCheckInterval == -1)
                throw new Exception("Property RateCheckInterval is null.");

            /** Connect Interval */
            CONN_INTERVAL = Integer.parseInt(p.getProperty("CONN_INTERVAL"));
            if (CONN_INTERVAL == -1)
                throw new Exception("Property CONN_INTERVAL is null.");

            /** Fix Session ID */
            COUNTERPARTY_ID = p.getProperty("COUNTERPARTY_ID");
            if (COUNTERPARTY_ID == null)
                throw new Exception("Property COUNTERPARTY_ID is null.");

            /** Count For Cp Send State */
            CONN_COUNT = Integer.parseInt(p.getProperty("CONNECTRETRY_TIMES"));
            if (CONN_COUNT == -1)
                throw new Exception("Property CONNECTRETRY_TIMES is null.");
            SUB_COUNT = Integer.parseInt(p.getProperty("SUBSCRIBERETRY_TIMES"));
            if (SUB_COUNT == -1)
                throw new Exception("Property SUBSCRIBERETRY_TIMES is null.");
            TRADE_COUNT = Integer.parseInt(p.getProperty("TRADE_COUNT"));
            if (TRADE_COUNT == -1)
                throw new Exception("Property TRADE_COUNT is null.");
            TQ_COUNT = Integer.parseInt(p.getProperty("TQ_COUNT"));
            if (TQ_COUNT == -1)
                throw new Exception("Property TQ_COUNT is null.");
            ADMIN_COUNT = Integer.parseInt(p.getProperty("ADMIN_COUNT"));
            if (ADMIN_COUNT == -1)
                throw new Exception("Property ADMIN_COUNT is null.");

            QUOTESLIST_LIMIT = Integer.parseInt(p.getProperty("QUOTESLIST_LIMIT"));
            if (QUOTESLIST_LIMIT == -1)
                throw new Exception("Property QUOTESLIST_LIMIT is null.");

            String upperAmount = p.getProperty("UPPER_AMOUNT");
            if (upperAmount == null)
                throw new Exception("Property UPPER_AMOUNT is null.");
            // Double.valueOf throws NumberFormatException on text that is not a number, which also
            // ends in the catch.
            UPPER_AMOUNT = Double.valueOf(upperAmount);

            String CP_CurrencyPairStringValues = p.getProperty("CP_PAIR");
            // Tokens are split on commas and trimmed, so "A, B" gives A and B, and StringTokenizer
            // skips empty tokens between adjacent commas; a missing CP_PAIR key makes this
            // constructor throw NullPointerException.
            StringTokenizer st = new StringTokenizer(CP_CurrencyPairStringValues, ",");
            int size = st.countTokens();
            // Stays null when the property yields no tokens.
            String cpCurrencyPair[] = null;
            if (size > 0)
            {
                cpCurrencyPair = new String[size];
                for (int i = 0; i < size; i++)
                {
                    String element = st.nextToken().trim();
                    cpCurrencyPair[i] = element;
                }
            }

            String FX_CurrencyPairStringValues = p.getProperty("FX_PAIR");
            st = new StringTokenizer(FX_CurrencyPairStringValues, ",");
            size = st.countTokens();
            String fxCurrencyPair[] = null;
            if (size > 0)
            {
                fxCurrencyPair = new String[size];
                for (int i = 0; i < size; i++)
                {
                    String element = st.nextToken().trim();
                    fxCurrencyPair[i] = element;
                }
            }

            // size now holds the FX_PAIR token count, so FX_PAIR drives the pairing. With CP_PAIR
            // "A,B" and FX_PAIR "X,Y", the loop stores A→X and B→Y in cpCurrencyPairs and X→A and
            // Y→B in fxCurrencyPairs. If CP_PAIR has fewer tokens, indexing cpCurrencyPair throws
            // and loading fails.
            for (int i = 0; i < size; i++)
            {
                cpPairList.add(cpCurrencyPair[i]);
                fxPairList.add(fxCurrencyPair[i]);
                cpCurrencyPairs.put(cpCurrencyPair[i], fxCurrencyPair[i]);
                fxCurrencyPairs.put(fxCurrencyPair[i], cpCurrencyPair[i]);
            }

            // The lists can only be empty here when FX_PAIR had no tokens, because then the loop
            // never ran; this check turns that case into a load failure.
            if (cpPairList.size() < 1)
            {
                throw new Exception("Property cpPairList is null.");
            }

            if (fxPairList.size() < 1)
            {
                throw new Exception("Property fxPairList is null.");
            }

            if (cpCurrencyPairs.size() < 1)
            {
                throw new Exception("Property cpCurrencyPairs is null.");
            }

            if (fxCurrencyPairs.size() < 1)
            {
                throw new Exception("Property fxCurrencyPairs is null.");
            }

        }
        catch (Exception e)
        {
            // endService is asked to stop the service and class initialization fails.
            e.printStackTrace();
            // endService runs before the error is rethrown. Any later use of MCProperty in the
            // same class loader then gets NoClassDefFoundError instead of rerunning this block.
            MCService.getInstance().endService();
            throw new ExceptionInInitializerError(e);
        }

    }

    public static List<String> getCpPairList()
    {
        return cpPairList;
    }

    public static List<String> getFxPairList()
    {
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

    public static Hashtable<String, String> getUpperAmounts()
    {
        return upperAmounts;
    }

    public static void setUpperAmounts() throws ProductServiceException
    {
        // Entries are put over the existing table without clearing it, so a pair absent from the
        // new product list keeps its earlier value, and a pair listed twice keeps the later
        // quantity. Hashtable locks each put separately, so a concurrent reader can see a partly
        // refreshed table. A ProductServiceException from obtainProducts propagates before
        // anything is written.
        List<ProductInfo> lstUpper = ServiceFactory.getProductService().obtainProducts();
        for (ProductInfo element : lstUpper)
        {
            upperAmounts.put(element.getCurrencyPair(), element.getMaxQuantity().toString());
        }
    }

}
