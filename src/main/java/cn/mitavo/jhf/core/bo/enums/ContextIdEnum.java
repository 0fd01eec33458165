/*
 * A closed set of id-context constants, each pairing a four-letter name with a distinct integer
 * from 1 to 20. Commons Lang registers each constant when its static field is initialized, so the
 * whole set exists as soon as the class is loaded.
 */
package cn.mitavo.jhf.core.bo.enums;

import org.apache.commons.lang.enums.ValuedEnum;

/**
 * Commons Lang ValuedEnum of id contexts. The name is the prefix a generated id carries after its
 * date, telling which source made it.
 */
public final class ContextIdEnum extends ValuedEnum {

	private static final long serialVersionUID = 1L;

	/**
	 * The values run from 1 to 20 with no gaps. A lookup by value returns the first constant that
	 * has that value, so a new constant needs an unused value. Commons Lang also rejects a name
	 * that another constant of this class already uses.
	 */
	public static final ContextIdEnum DB_PRICE_ID_ENUM = new ContextIdEnum("DBPD", 1);
	public static final ContextIdEnum FX_PRICE_ID_FOR_LB_ENUM = new ContextIdEnum("LBPD", 2);
	public static final ContextIdEnum FX_PRICE_ID_FOR_BC_ENUM = new ContextIdEnum("BCPD", 3);
	public static final ContextIdEnum FX_PRICE_ID_FOR_DKIB_ENUM = new ContextIdEnum("DRPD", 4);
	public static final ContextIdEnum GS_PRICE_ID_ENUM = new ContextIdEnum("GSPD", 5);
	public static final ContextIdEnum FX_PRICE_ID_FOR_CITI_ENUM = new ContextIdEnum("CTPD", 6);
	public static final ContextIdEnum SA_PRICE_ID_ENUM = new ContextIdEnum("SAPD", 7);
	public static final ContextIdEnum MC_PRICE_ID_ENUM = new ContextIdEnum("MCPD", 8);
	public static final ContextIdEnum PANTA_PRICE_ID_ENUM = new ContextIdEnum("PAPD", 9);
	public static final ContextIdEnum VIR_PRICE_ID_ENUM = new ContextIdEnum("VRPD", 10);
	public static final ContextIdEnum PTBST_PRICE_ID_ENUM = new ContextIdEnum("PBPD", 11);
	public static final ContextIdEnum CX_PRICE_ID_ENUM = new ContextIdEnum("CXPD", 12);
	public static final ContextIdEnum OCBC_PRICE_ID_ENUM = new ContextIdEnum("OCPD", 13);
	public static final ContextIdEnum FXCM_PRICE_ID_ENUM = new ContextIdEnum("FMPD", 14);
	public static final ContextIdEnum NE_PRICE_ID_ENUM = new ContextIdEnum("NEPD", 15);
	public static final ContextIdEnum MS_PRICE_ID_ENUM = new ContextIdEnum("MSPD", 16);
	public static final ContextIdEnum GKGOH_PRICE_ID_ENUM = new ContextIdEnum("GKPD", 17);
	public static final ContextIdEnum CSG_PRICE_ID_ENUM = new ContextIdEnum("CGPD", 18);
	public static final ContextIdEnum CTTS_PRICE_ID_ENUM = new ContextIdEnum("TTPD", 19);
	public static final ContextIdEnum CS_PRICE_ID_ENUM = new ContextIdEnum("CSPD", 20);

	/**
	 * The class is final and this constructor is protected, so the constants above are the only
	 * instances. The super call registers the name and value with Commons Lang.
	 */
	protected ContextIdEnum(String name, int value) {
		super(name, value);
	}
}
