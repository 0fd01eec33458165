/*
 * Maps numeric error-code strings to fixed English messages for gateway errors. The private map is
 * filled once in the static initializer and read through getErrorMsg; the private constructor
 * keeps the class from being instantiated, and the public ERROR_CODE constants give callers the
 * same strings used as keys.
 */
package cn.mitavo.jhf.gws.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: GwCPErrorConstant
 */
public class GwCPErrorConstant {

    /**
     * Never changed after class initialization; only getErrorMsg reads it.
     */
    private static final Map<String, String> errors = new HashMap<String, String>();

    /**
     * Each constant's value equals its map key, so getErrorMsg(ERROR_CODE_1008) returns the same
     * text as the literal "1008" lookup in MailUtil.
     */
    public static final String ERROR_CODE_1001 = "1001";
    public static final String ERROR_CODE_1002 = "1002";
    public static final String ERROR_CODE_1003 = "1003";
    public static final String ERROR_CODE_1004 = "1004";
    public static final String ERROR_CODE_1005 = "1005";
    public static final String ERROR_CODE_1006 = "1006";
    public static final String ERROR_CODE_1007 = "1007";
    public static final String ERROR_CODE_1008 = "1008";
    public static final String ERROR_CODE_1009 = "1009";
    public static final String ERROR_CODE_1010 = "1010";
    public static final String ERROR_CODE_1011 = "1011";
    public static final String ERROR_CODE_1012 = "1012";
    public static final String ERROR_CODE_1013 = "1013";

    static {
        errors.put("1001", "Trade while market is NG");
        errors.put("1002", "The Message is unlogistic");
        errors.put("1003", "The Quotes is expired,or not found");
        errors.put("1004", "Fetch Quote error");
        errors.put("1005", "Unknown Error");
        errors.put("1006", "The Quote is invalid");
        errors.put("1007", "No Quotes Received from Bank");
        errors.put("1008", "NO Match TradeRequest");
        errors.put("1009", "The BC Order is timeout, no response received from bank");
        errors.put("1010", "The BC Quote is timeout, no response received from bank");
        errors.put("1011", "The Quote cancel");
        errors.put("1012", "The RFQ Reject");
        errors.put("1013", "The RFQ Faild");

    }

    private GwCPErrorConstant() {
    }

    /**
     * @return String
     * @Description: the message for the given error code
     * @param: errorCode
     */
    public static String getErrorMsg(String errorCode) {
        // Codes outside 1001 to 1013, or null, return null, e.g. "1014" gives null.
        return errors.get(errorCode);
    }

    /**
     * @return String
     * @Description: always returns null
     * @param: errorCode
     */
    public static String getErrorMsg(String errorCode, String[] arg) {
        return null;
    }
}
