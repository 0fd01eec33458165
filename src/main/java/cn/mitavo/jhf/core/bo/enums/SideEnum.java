package cn.mitavo.jhf.core.bo.enums;

import org.apache.commons.lang.enums.ValuedEnum;

/**
 * Commons Lang ValuedEnum of the deal side: BUY is 1, SELL is -1.
 */
public final class SideEnum extends ValuedEnum {

	private static final long serialVersionUID = 1L;

	public static final SideEnum SIDE_BUY = new SideEnum("BUY", 1);
	public static final SideEnum SIDE_SELL = new SideEnum("SELL", -1);

	protected SideEnum(String name, int value) {
		super(name, value);
	}

	/**
	 * Lookup by value, e.g. -1 gives SIDE_SELL. An unknown value returns null.
	 */
	public static SideEnum getEnum(int side) {
		return (SideEnum) getEnum(SideEnum.class, side);
	}
}
