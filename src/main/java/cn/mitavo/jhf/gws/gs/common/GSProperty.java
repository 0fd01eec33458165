/*
 * Loads the gateway's counterparty settings once, in the static initializer, from
 * GwGSConfig.properties into public static fields. The same block also fills SwiftMQ_Property's
 * connection fields. It parses the retry counts, heartbeat interval, validity and message
 * time-to-live as numbers, and splits the comma-separated unit, cross and pair lists. CP_PAIR and
 * FX_PAIR are paired by position into two lookup tables, one per direction, plus two ordered
 * lists. Any required value that is missing or empty aborts class initialization, so the first use
 * of GSProperty fails rather than running with partial settings. getProductCode maps an FX pair to
 * its counterparty product code.
 */
package cn.mitavo.jhf.gws.gs.common;

import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.swiftmq.SwiftMQ_Property;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * GS连接参数类
 */
public class GSProperty {
    // GS连接用参数
    private static Properties APIconfig = new Properties();

    // 报价货币对KEY为CP的报价，VALUE为FX的货币
    private static Hashtable<String, String> cpCurrencyPairs = new Hashtable<String, String>();

    // 交易货币对KEY为FX的报价，VALUE为CP的货币
    private static Hashtable<String, String> fxCurrencyPairs = new Hashtable<String, String>();

    /**
     * These lists are filled in the same loop as the two maps, so index i in each list names the
     * same pair.
     */
    private static List<String> cpPairList = new ArrayList<String>();
    private static List<String> fxPairList = new ArrayList<String>();

    /**
     * These public statics are set only by the static block.
     */
    public static String COUNTERPARTY_ID = null;// CP ID

    public static String OUR_ID = null; // 本方ID

    /**
     * -1 marks a count as not yet loaded, and the static block also rejects a configured value of
     * -1.
     */
    public static int SUB_COUNT = -1; // SubScribe重试次数

    public static int TRADE_COUNT = -1; // Trade重试次数

    public static int TQ_COUNT = -1; // TQ重试次数
    
    public static String SwiftMq_OrderQueueName = null;// 发送消息接收队列名字

    public static String SwiftMq_TradeQueueName = null;// 发送交易接收队列名字

    public static String[] ProductCode = null;// 货币对

    public static String[] QuantityUnit = null;// 报价单位

    public static String[] Cross = null;// 基准货币

    public static long HeartBeatInterval = -1;// HeartBeat间隔

    public static long Validity = -1;// 无效时间

    public static String BugRatePropertiesFile = null;

    static {
        // Any failure is printed and stops the load at that point, and the class fails to load.
        try {
            // A null result from PropertiesLoader is turned into an exception and so into a failed
            // class load.
            Properties p = PropertiesLoader.getProperties("GwGSConfig.properties");
            if (p == null) {
                throw new Exception("Property file is null.");
            }

            BugRatePropertiesFile = p.getProperty("BugRatePropertiesFile");
            if(BugRatePropertiesFile==null)
            {
                throw new Exception("Property BugRatePropertiesFile is null.");
            }
            
            OUR_ID = p.getProperty("OUR_ID");
            if (OUR_ID == null) {
                throw new Exception("Property OUR_ID is null.");
            }

            COUNTERPARTY_ID = p.getProperty("COUNTERPARTY_ID");
            if (COUNTERPARTY_ID == null) {
                throw new Exception("Property COUNTERPARTY_ID is null.");
            }

            // Integer.parseInt throws NumberFormatException when the key is absent or not numeric.
            // The -1 check therefore fires only when the file holds -1 itself. Both paths end in
            // ExceptionInInitializerError.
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

            // These assignments go into SwiftMQ_Property's static fields, so loading GSProperty is
            // what sets that class's connection settings.
            SwiftMQ_Property.SwiftMq_ProviderUrl = p.getProperty("SwiftMq_ProviderUrl");
            if (SwiftMQ_Property.SwiftMq_ProviderUrl == null) {
                throw new Exception("Property SwiftMq_ProviderUrl is null.");
            }

            SwiftMQ_Property.SwiftMq_ContextFactoryClass = p.getProperty("SwiftMq_ContextFactoryClass");
            if (SwiftMQ_Property.SwiftMq_ContextFactoryClass == null) {
                throw new Exception("Property SwiftMq_ContextFactoryClass is null.");
            }

            SwiftMQ_Property.SwiftMq_ConnFactoryJNDIName = p.getProperty("SwiftMq_ConnFactoryJNDIName");
            if (SwiftMQ_Property.SwiftMq_ConnFactoryJNDIName == null) {
                throw new Exception("Property SwiftMq_ConnFactoryJNDIName is null.");
            }

            SwiftMq_OrderQueueName = p.getProperty("SwiftMq_OrderQueueName");
            if (SwiftMq_OrderQueueName == null) {
                throw new Exception("Property SwiftMq_OrderQueueName is null.");
            }

            SwiftMq_TradeQueueName = p.getProperty("SwiftMq_TradeQueueName");
            if (SwiftMq_TradeQueueName == null) {
                throw new Exception("Property SwiftMq_TradeQueueName is null.");
            }

            SwiftMQ_Property.SwiftMq_UserName = p.getProperty("SwiftMq_UserName");
            if (SwiftMQ_Property.SwiftMq_UserName == null) {
                throw new Exception("Property SwiftMq_UserName is null.");
            }

            SwiftMQ_Property.SwiftMq_PassWord = p.getProperty("SwiftMq_PassWord");
            if (SwiftMQ_Property.SwiftMq_PassWord == null) {
                throw new Exception("Property SwiftMq_PassWord is null.");
            }

            SwiftMQ_Property.SwiftMq_Message_Time_To_Live = Integer.parseInt(p.getProperty("SwiftMq_Message_Time_To_Live"));
            if (SwiftMQ_Property.SwiftMq_Message_Time_To_Live == -1) {
                throw new Exception("Property SwiftMq_Message_Time_To_Live is null.");
            }

            // Long.parseLong behaves like the integer parses above: a missing or non-numeric value
            // throws before the -1 check is reached.
            HeartBeatInterval = Long.parseLong(p.getProperty("HeartBeatInterval"));
            if (HeartBeatInterval == -1) {
                throw new Exception("Property HeartBeatInterval is null.");
            }

            Validity = Long.parseLong(p.getProperty("Validity"));
            if (Validity == -1) {
                throw new Exception("Property Validity is null.");
            }

            // 读取报价单位
            String CP_CurrencyQuantityUnitStringValues = p.getProperty("QuantityUnit");
            // StringTokenizer throws NullPointerException when the key is missing. Runs of commas
            // count as one delimiter and each token is trimmed, so "A, ,B" and "A,,B" both give A
            // and B.
            StringTokenizer st = new StringTokenizer(CP_CurrencyQuantityUnitStringValues, ",");
            int size = st.countTokens();
            // With zero tokens the array stays null, and the length check further down then fails
            // the load.
            if (size > 0) {
                QuantityUnit = new String[size];
                for (int i = 0; i < size; i++) {
                    String element = st.nextToken().trim();
                    QuantityUnit[i] = element;
                }
            }

            // 读取基准货币
            String CP_CurrencyCrossStringValues = p.getProperty("Cross");
            st = new StringTokenizer(CP_CurrencyCrossStringValues, ",");
            size = st.countTokens();
            if (size > 0) {
                Cross = new String[size];
                for (int i = 0; i < size; i++) {
                    String element = st.nextToken().trim();
                    Cross[i] = element;
                }
            }

            // 读取CP货币对Symbol
            String CP_CurrencyPairStringValues = p.getProperty("CP_PAIR");
            st = new StringTokenizer(CP_CurrencyPairStringValues, ",");
            size = st.countTokens();
            String[] cpCurrencyPair = null;
            if (size > 0) {
                cpCurrencyPair = new String[size];
                for (int i = 0; i < size; i++) {
                    String element = st.nextToken().trim();
                    cpCurrencyPair[i] = element;
                }
            }
            // ProductCode is the CP pair array itself, kept in file order.
            ProductCode = cpCurrencyPair;

            // 读取FX货币对Symbol
            String FX_CurrencyPairStringValues = p.getProperty("FX_PAIR");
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
            // Pairs are matched by index, and the FX_PAIR count bounds the loop. For example,
            // CP_PAIR "C1,C2" with FX_PAIR "F1,F2" gives C1->F1 and C2->F2 in one map, and F1->C1
            // and F2->C2 in the other. CP_PAIR must have at least as many entries as FX_PAIR, or
            // the index runs past the CP array. A repeated pair overwrites its earlier map entry
            // but appears twice in the lists.
            for (int i = 0; i < size; i++) {
                cpPairList.add(cpCurrencyPair[i]);
                fxPairList.add(fxCurrencyPair[i]);
                // 生成KEY为CP的货币，VALUE为FX的货币的Map
                cpCurrencyPairs.put(cpCurrencyPair[i], fxCurrencyPair[i]);
                // 生成KEY为FX的货币，VALUE为CP的货币的Map
                fxCurrencyPairs.put(fxCurrencyPair[i], cpCurrencyPair[i]);
            }

            // 判断报价货币对是否为空
            if (ProductCode.length < 1) {
                throw new Exception("Property ProductCode is null.");
            }

            // 判断基准货币是否为空
            if (Cross.length < 1) {
                throw new Exception("Property Cross is null.");
            }
            // 判断报价单位是否为空
            if (QuantityUnit.length < 1) {
                throw new Exception("Property QuantityUnit is null.");
            }

            // The lists and maps are filled in the same loop, so all four are empty exactly when
            // FX_PAIR had no tokens.
            if (cpPairList.size() < 1) {
                throw new Exception("Property cpPairList is null.");
            }

            if (fxPairList.size() < 1) {
                throw new Exception("Property fxPairList is null.");
            }

            // 报价货币对KEY为CP的报价，VALUE为FX的货币
            if (cpCurrencyPairs.size() < 1) {
                throw new Exception("Property cpCurrencyPairs is null.");
            }

            // 交易货币对KEY为FX的报价，VALUE为CP的货币
            if (fxCurrencyPairs.size() < 1) {
                throw new Exception("Property fxCurrencyPairs is null.");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Because the exception is wrapped in ExceptionInInitializerError, every later access
            // to this class in the same class loader gets NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The getters return the live static collections, so a change made through any one of them is
     * seen across the whole process.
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

    /**
     * 返回GS的产品代码
     * @param fxPair
     * @return
     */
    public static String getProductCode(String fxPair) {

        // The lookup uses fxCurrencyPairs, so an unknown FX pair returns null. A null argument
        // makes Hashtable throw NullPointerException.
        return fxCurrencyPairs.get(fxPair);
    }

}
