/*
 * Looks up a fully qualified receiver class name by a string key made of a gateway prefix and a
 * kind such as DPPTrade, RFQQuote or RFQTrade. Each private constant holds one class name; the
 * static initializer puts it into classMap under a key spelled exactly like the constant, and
 * getGwClassName reads that map. The class only returns names and never loads or checks the
 * classes.
 */
package cn.mitavo.jhf.gws.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description:	gateway receiver class names by key
 * @ClassName: GwClassNameConstant
 */
public class GwClassNameConstant {
	
	/**
	 * For the DB prefix, DPPTrade and RFQTrade hold the same class name, so both keys resolve to
	 * one trade receiver; the same pairing recurs for MOCK, GS, GSFix, CSFix, BC, CT, SA, MC and
	 * DR.
	 */
	private static final String DBDPPTrade = "cn.mitavo.jhf.gws.db.DBFXTradeReceiver";
	private static final String DBRFQQuote = "cn.mitavo.jhf.gws.db.DBFXRFQQuoteReceiver";
	private static final String DBRFQTrade = "cn.mitavo.jhf.gws.db.DBFXTradeReceiver";
	
	private static final String MOCKDPPTrade = "cn.mitavo.jhf.gws.mock.MockFXTradeReceiver";
	private static final String MOCKRFQQuote = "cn.mitavo.jhf.gws.mock.MockFXRFQQuoteReceiver";
	private static final String MOCKRFQTrade = "cn.mitavo.jhf.gws.mock.MockFXTradeReceiver";
	
	private static final String GSDPPTrade = "cn.mitavo.jhf.gws.gs.GSFXTradeReceiver";
	private static final String GSRFQQuote = "cn.mitavo.jhf.gws.gs.GSFXRFQQuoteReceiver";
	private static final String GSRFQTrade = "cn.mitavo.jhf.gws.gs.GSFXTradeReceiver";
	
	/**
	 * Same simple names as the GS group but in the gsfix package, so GSDPPTrade and GSFixDPPTrade
	 * resolve to different classes.
	 */
	private static final String GSFixDPPTrade = "cn.mitavo.jhf.gws.gsfix.GSFXTradeReceiver";
	private static final String GSFixRFQQuote = "cn.mitavo.jhf.gws.gsfix.GSFXRFQQuoteReceiver";
	private static final String GSFixRFQTrade = "cn.mitavo.jhf.gws.gsfix.GSFXTradeReceiver";

	private static final String CSFixDPPTrade = "cn.mitavo.jhf.gws.cs.CSFXTradeReceiver";
	private static final String CSFixRFQQuote = "cn.mitavo.jhf.gws.cs.GSFXRFQQuoteReceiver";
	private static final String CSFixRFQTrade = "cn.mitavo.jhf.gws.cs.CSFXTradeReceiver";
	
	/**
	 * BC here is the bc package; the separate BCFix key below maps to the bcfix package instead.
	 */
	private static final String BCDPPTrade = "cn.mitavo.jhf.gws.bc.BCFXTradeReceiver";
	private static final String BCRFQQuote = "cn.mitavo.jhf.gws.bc.BCFXRFQQuoteReceiver";
	private static final String BCRFQTrade = "cn.mitavo.jhf.gws.bc.BCFXTradeReceiver";

	private static final String CTDPPTrade = "cn.mitavo.jhf.gws.ct.CTFXTradeReceiver";
	private static final String CTRFQQuote = "cn.mitavo.jhf.gws.ct.CTFXRFQQuoteReceiver";
	private static final String CTRFQTrade = "cn.mitavo.jhf.gws.ct.CTFXTradeReceiver";
	
	/**
	 * DB swap uses its own Quote and Trade keys, without the DPP or RFQ kind, and a separate swap
	 * package.
	 */
	private static final String DBSWAPQuote = "cn.mitavo.jhf.gws.db.swap.DBFXSwapQuoteReceiver";
	private static final String DBSWAPTrade = "cn.mitavo.jhf.gws.db.swap.DBFXSwapTradeReceiver";

	private static final String SADPPTrade = "cn.mitavo.jhf.gws.sa.SAFXTradeReceiver";
	private static final String SARFQQuote = "cn.mitavo.jhf.gws.sa.SAFXRFQQuoteReceiver";
	private static final String SARFQTrade = "cn.mitavo.jhf.gws.sa.SAFXTradeReceiver";
	
	private static final String MCDPPTrade = "cn.mitavo.jhf.gws.mc.MCFXTradeReceiver";
	private static final String MCRFQQuote = "cn.mitavo.jhf.gws.mc.MCFXRFQQuoteReceiver";
	private static final String MCRFQTrade = "cn.mitavo.jhf.gws.mc.MCFXTradeReceiver";
	
	/**
	 * The DR keys point into the dkib package with DKIB class names; lookups must use the DR
	 * prefix.
	 */
	private static final String DRDPPTrade = "cn.mitavo.jhf.gws.dkib.DKIBFXTradeReceiver";
	private static final String DRRFQQuote = "cn.mitavo.jhf.gws.dkib.DKIBFXRFQQuoteReceiver";
	private static final String DRRFQTrade = "cn.mitavo.jhf.gws.dkib.DKIBFXTradeReceiver";
	
	/**
	 * From here on most prefixes define only a DPPTrade entry, so their RFQQuote or RFQTrade keys
	 * return null.
	 */
	private static final String VRDPPTrade = "cn.mitavo.jhf.gws.virtual.VRFXTradeReceiver";
	
	private static final String CXDPPTrade = "cn.mitavo.jhf.gws.cx.CXFXTradeReceiver";
	
	private static final String CTTSDPPTrade = "cn.mitavo.jhf.gws.ctts.CTTSFXTradeReceiver";
	
	private static final String OCBCDPPTrade = "cn.mitavo.jhf.gws.ocbc.OCBCFXTradeReceiver";
	
	private static final String FXCMDPPTrade = "cn.mitavo.jhf.gws.fxcm.FXCMFXTradeReceiver";
	
	private static final String NEDPPTrade = "cn.mitavo.jhf.gws.ne.NEFXTradeReceiver";
	
	private static final String MSDPPTrade = "cn.mitavo.jhf.gws.ms.MSFXTradeReceiver";
	
	private static final String GKGOHDPPTrade = "cn.mitavo.jhf.gws.gkgoh.GKGOHFXTradeReceiver";
	
	private static final String CSGDPPTrade = "cn.mitavo.jhf.gws.csg.CSGFXTradeReceiver";
	
	private static final String BCFixDPPTrade = "cn.mitavo.jhf.gws.bcfix.BCFIXFXTradeReceiver";
	
	/**
	 * LB has DPPTrade and RFQQuote but no RFQTrade entry, so LBRFQTrade returns null.
	 */
	private static final String LBDPPTrade = "cn.mitavo.jhf.gws.lb.LBFXTradeReceiver";
	private static final String LBRFQQuote = "cn.mitavo.jhf.gws.lb.LBFXRFQQuoteReceiver";
	
	/**
	 * Filled only by the static initializer below and never modified afterwards; a constant added
	 * above is unreachable until a matching put is added.
	 */
	private static final Map<String, String> classMap = new HashMap<String, String>();
	static {
		// Keys are case-sensitive strings; a repeated put with the same key would replace the
		// earlier class name.
		classMap.put("DBDPPTrade",DBDPPTrade);
		classMap.put("DBRFQQuote", DBRFQQuote);
		classMap.put("DBRFQTrade", DBRFQTrade);
		classMap.put("MOCKDPPTrade",MOCKDPPTrade);
		classMap.put("MOCKRFQQuote", MOCKRFQQuote);
		classMap.put("MOCKRFQTrade", MOCKRFQTrade);
		classMap.put("GSDPPTrade",GSDPPTrade);
		classMap.put("GSRFQQuote", GSRFQQuote);
		classMap.put("GSRFQTrade", GSRFQTrade);
		classMap.put("GSFixDPPTrade",GSFixDPPTrade);
		classMap.put("GSFixRFQQuote", GSFixRFQQuote);
		classMap.put("GSFixRFQTrade", GSFixRFQTrade);
		classMap.put("CSFixDPPTrade",CSFixDPPTrade);
		classMap.put("CSFixRFQQuote", CSFixRFQQuote);
		classMap.put("CSFixRFQTrade", CSFixRFQTrade);
		// Put order does not matter for lookups, so BC's RFQTrade before RFQQuote and MSDPPTrade
		// after BCFixDPPTrade change nothing.
		classMap.put("BCDPPTrade", BCDPPTrade);
		classMap.put("BCRFQTrade", BCRFQTrade);
		classMap.put("BCRFQQuote", BCRFQQuote);
		classMap.put("CTDPPTrade", CTDPPTrade);
		classMap.put("CTRFQQuote", CTRFQQuote);
		classMap.put("CTRFQTrade", CTRFQTrade);
		classMap.put("DBSWAPQuote", DBSWAPQuote);
		classMap.put("DBSWAPTrade", DBSWAPTrade);
		classMap.put("SADPPTrade",SADPPTrade);
		classMap.put("SARFQQuote", SARFQQuote);
		classMap.put("SARFQTrade", SARFQTrade);
		classMap.put("MCDPPTrade",MCDPPTrade);
		classMap.put("MCRFQQuote", MCRFQQuote);
		classMap.put("MCRFQTrade", MCRFQTrade);
		classMap.put("DRDPPTrade",DRDPPTrade);
		classMap.put("DRRFQQuote", DRRFQQuote);
		classMap.put("DRRFQTrade", DRRFQTrade);
		classMap.put("VRDPPTrade",VRDPPTrade);
		classMap.put("CXDPPTrade",CXDPPTrade);
		classMap.put("CTTSDPPTrade",CTTSDPPTrade);
		classMap.put("OCBCDPPTrade",OCBCDPPTrade);
		classMap.put("FXCMDPPTrade",FXCMDPPTrade);
		classMap.put("NEDPPTrade",NEDPPTrade);
		classMap.put("GKGOHDPPTrade",GKGOHDPPTrade);
		classMap.put("CSGDPPTrade",CSGDPPTrade);
		classMap.put("BCFixDPPTrade",BCFixDPPTrade);
		classMap.put("MSDPPTrade",MSDPPTrade);
		classMap.put("LBDPPTrade",LBDPPTrade);
		classMap.put("LBRFQQuote",LBRFQQuote);
	}
	
	/**
	 * @Description:	get gateway class name
	 * @param key
	 * @return String
	 */
	public static String getGwClassName(String key){
		// Returns null for an unknown or null key, for example "BCFIXDPPTrade", whose spelling
		// differs from "BCFixDPPTrade".
		return classMap.get(key);
	}
	



}
