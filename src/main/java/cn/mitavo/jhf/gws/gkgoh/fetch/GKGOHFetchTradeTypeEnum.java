/*
 * Defines three fixed trade type constants, SP, SW and OR, on the commons-lang ValuedEnum base,
 * which registers each instance by class so it can be looked up by name or by integer value. The
 * isSp, isSw and isOr helpers compare a raw int against the private codes directly, with no
 * lookup.
 */
package cn.mitavo.jhf.gws.gkgoh.fetch;

import org.apache.commons.lang.enums.ValuedEnum;

public final class GKGOHFetchTradeTypeEnum extends ValuedEnum {

	private static final long serialVersionUID = -1060849897132780627L;

	private GKGOHFetchTradeTypeEnum(String name, int value) {
		super(name, value);
	}

	/**
	 * The codes are not contiguous (1, 2 and 5), so getEnum(3) or getEnum(4) matches no constant
	 * and returns null.
	 */
	private static final int SP = 1;
	private static final int SW = 2;
	private static final int OR = 5;

	public static final GKGOHFetchTradeTypeEnum TYPE_SP = new GKGOHFetchTradeTypeEnum(
			"SP", SP);

	public static final GKGOHFetchTradeTypeEnum TYPE_SW = new GKGOHFetchTradeTypeEnum(
			"SW", SW);

	public static final GKGOHFetchTradeTypeEnum TYPE_OR = new GKGOHFetchTradeTypeEnum(
			"OR", OR);

	public static GKGOHFetchTradeTypeEnum getEnum(String type) {
		return (GKGOHFetchTradeTypeEnum) getEnum(GKGOHFetchTradeTypeEnum.class, type);
	}
	
	public static GKGOHFetchTradeTypeEnum getEnum(int type) {
		return (GKGOHFetchTradeTypeEnum) getEnum(GKGOHFetchTradeTypeEnum.class, type);
	}

	/**
	 * Each helper returns true only for its own code; for example, isSw(2) is true and isSw(5) is
	 * false.
	 */
	public static boolean isSp(int v) {
        if((SP) == v){
            return true;
         }
		
		return false;
	}

	public static boolean isSw(int v) {
        if((SW) == v){
            return true;
         }
		
		return false;
	}

	public static boolean isOr(int v) {
        if((OR) == v){
            return true;
         }
		
		return false;
	}

}
