package cn.mitavo.jhf.core.bo.enums;

import org.apache.commons.lang.enums.ValuedEnum;

/**
 * Commons Lang ValuedEnum of the numeric flags stored in the database: YES is 1, NO is 0.
 */
public final class BoolEnum extends ValuedEnum {

	private static final long serialVersionUID = 1L;

	public static final BoolEnum BOOL_YES_ENUM = new BoolEnum("YES", 1);
	public static final BoolEnum BOOL_NO_ENUM = new BoolEnum("NO", 0);

	protected BoolEnum(String name, int value) {
		super(name, value);
	}
}
