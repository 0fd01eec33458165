/*
 * Defines five deal statuses as a commons-lang ValuedEnum, pairing each name with an int value
 * from 1 to 5. Lookups by name or by value, and the map, list and iterator views, all delegate to
 * the ValuedEnum statics keyed on this class.
 */
package cn.mitavo.jhf.gws.dkib.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.enums.ValuedEnum;

public final class DealStatusesEnum extends ValuedEnum {

	private static final long serialVersionUID = -845860065701470487L;
	public static final int DealStatuses_1_VALUE = 1;
	public static final int DealStatuses_2_VALUE = 2;
	public static final int DealStatuses_3_VALUE = 3;
	public static final int DealStatuses_4_VALUE = 4;
	public static final int DealStatuses_5_VALUE = 5;
	
	/**
	 * Each constant registers itself with ValuedEnum when the class loads, which is what lets the
	 * getEnum lookups find it, so names must stay unique.
	 */
	public static final DealStatusesEnum DealStatuses_1 = new DealStatusesEnum("EXECUTED", DealStatuses_1_VALUE);
	public static final DealStatusesEnum DealStatuses_2 = new DealStatusesEnum("RATE_EXPIRED", DealStatuses_2_VALUE);
	public static final DealStatusesEnum DealStatuses_3 = new DealStatusesEnum("INVALID", DealStatuses_3_VALUE);
	public static final DealStatusesEnum DealStatuses_4 = new DealStatusesEnum("FAILED", DealStatuses_4_VALUE);
	public static final DealStatusesEnum DealStatuses_5 = new DealStatusesEnum("CC_FAILED", DealStatuses_5_VALUE);
	
	protected DealStatusesEnum(String name, int value) {
		super(name, value);
	}
	
	/**
	 * Returns null when no constant has the given name; the match is case-sensitive, so "executed"
	 * finds nothing.
	 */
	public static DealStatusesEnum getEnum(String DealStatuses) {
		return (DealStatusesEnum) getEnum(DealStatusesEnum.class, DealStatuses);
	}

	/**
	 * Returns null for any int outside 1 to 5.
	 */
	public static DealStatusesEnum getEnum(int DealStatuses) {
		return (DealStatusesEnum) getEnum(DealStatusesEnum.class, DealStatuses);
	}
		
	@SuppressWarnings("rawtypes")
	public static Map getEnumMap() {
		return getEnumMap(DealStatusesEnum.class);
	}
	@SuppressWarnings("rawtypes")
	public static List getEnumList() {
		return getEnumList(DealStatusesEnum.class);
	}
	@SuppressWarnings("rawtypes")
	public static Iterator iterator() {
		return iterator(DealStatusesEnum.class);
	}
}
