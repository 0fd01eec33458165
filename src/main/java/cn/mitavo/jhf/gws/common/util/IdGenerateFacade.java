/*
 * Builds price ID strings, one static method per prefix. Each method joins the current date as
 * formatted by DateHelper, a middle segment and a fresh random UUID, in that order. All but one
 * take the middle segment from a ContextIdEnum entry's name; getFxPriceIdForTRSBST uses a fixed
 * literal. The only shared state is the logger, so the methods can be called from any thread in
 * any order. The random UUID makes each ID unique, while the date and middle segment group IDs by
 * day and source. Most methods log a failure and rethrow it wrapped in IdGenerateException, so
 * callers handle one checked exception type.
 */
package cn.mitavo.jhf.gws.common.util;

import cn.mitavo.jhf.core.bo.enums.ContextIdEnum;
import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;

import java.util.Date;
import java.util.UUID;

import org.apache.commons.logging.Log;

public class IdGenerateFacade {
	/**
	 * Shared by every method that has a try block; only error-level messages are written, just
	 * before the wrapping exception is thrown.
	 */
	private static Log log = LogUtil.getLog(IdGenerateFacade.class);

	/**
	 * Returns the date, then the DB_PRICE_ID_ENUM name, then a UUID. The value is built fresh on
	 * each call and never cached, so two calls in the same millisecond still differ in their UUID
	 * part.
	 */
	public static String getFxPriceIdForDB() throws IdGenerateException {
		String sFxPriceIdForDB = null;
		try {
			// Seeding the builder with the date makes it the leading segment; the two appends that
			// follow put the name second and the UUID last.
			StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date()))
);
			// UUID.toString yields 36 characters (32 hex digits and 4 hyphens), so the ID is
			// always 36 characters longer than its date-plus-name prefix.
			sFxPriceIdForDB = sb.append(ContextIdEnum.DB_PRICE_ID_ENUM.getName()).append(UUID.randomUUID().toString())
					.toString();
		} catch (Exception ex) {
			// Only the exception's toString is logged here; the stack trace survives as the cause
			// inside the IdGenerateException.
			log.error("getFxPriceIdForDB Error: " + ex);
			// Any exception, checked or runtime, is converted, so this method lets out only
			// IdGenerateException.
			throw new IdGenerateException(ex);
		}
		// Reached only when the try block completed, so the returned value is never null.
		return sFxPriceIdForDB;
	}

	/**
	 * Same three-part layout, with FX_PRICE_ID_FOR_LB_ENUM as the middle segment; only that
	 * segment tells these IDs apart from the other methods' output.
	 */
	public static String getFxPriceIdForLB() throws IdGenerateException {
		String sFxPriceIdForLB = null;
		try {
			StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date())));
			sFxPriceIdForLB = sb.append(ContextIdEnum.FX_PRICE_ID_FOR_LB_ENUM.getName())
					.append(UUID.randomUUID().toString()).toString();
		} catch (Exception ex) {
			log.error("getFxPriceIdForLB Error: " + ex);
			throw new IdGenerateException(ex);
		}
		return sFxPriceIdForLB;
	}

	/**
	 * Same layout, with FX_PRICE_ID_FOR_BC_ENUM in the middle; the failure handling matches
	 * getFxPriceIdForDB.
	 */
	public static String getFxPriceIdForBC() throws IdGenerateException {
		String sFxPriceIdForBC = null;
		try {
			StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date())));
			sFxPriceIdForBC = sb.append(ContextIdEnum.FX_PRICE_ID_FOR_BC_ENUM.getName())
					.append(UUID.randomUUID().toString()).toString();
		} catch (Exception ex) {
			log.error("getFxPriceIdForBC Error: " + ex);
			throw new IdGenerateException(ex);
		}
		return sFxPriceIdForBC;
	}

	/**
	 * FX_PRICE_ID_FOR_DKIB_ENUM supplies the middle segment; date and UUID are built the same way
	 * as in every other method here.
	 */
	public static String getFxPriceIdForDKIB() throws IdGenerateException {
		String sFxPriceIdForDKIB = null;
		try {
			StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date())));
			sFxPriceIdForDKIB = sb.append(ContextIdEnum.FX_PRICE_ID_FOR_DKIB_ENUM.getName())
					.append(UUID.randomUUID().toString()).toString();
		} catch (Exception ex) {
			log.error("getFxPriceIdForDKIB Error: " + ex);
			throw new IdGenerateException(ex);
		}
		return sFxPriceIdForDKIB;
	}

	/**
	 * GS_PRICE_ID_ENUM supplies the middle segment.
	 */
	public static String getFxPriceIdForGS() throws IdGenerateException {
		String sFxPriceIdForGS = null;
		try {
			StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date()))
);
			sFxPriceIdForGS = sb.append(ContextIdEnum.GS_PRICE_ID_ENUM.getName()).append(UUID.randomUUID().toString())
					.toString();
		} catch (Exception ex) {
			log.error("getFxPriceIdForGS Error: " + ex);
			throw new IdGenerateException(ex);
		}
		return sFxPriceIdForGS;
	}

	/**
	 * The middle segment comes from FX_PRICE_ID_FOR_CITI_ENUM.
	 */
	public static String getFxPriceIdForCT() throws IdGenerateException {
		String sFxPriceIdForCT = null;
		try {
			StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date())));
			sFxPriceIdForCT = sb.append(ContextIdEnum.FX_PRICE_ID_FOR_CITI_ENUM.getName())
					.append(UUID.randomUUID().toString()).toString();
		} catch (Exception ex) {
			log.error("getFxPriceIdForCT Error: " + ex);
			throw new IdGenerateException(ex);
		}
		return sFxPriceIdForCT;
	}

	/**
	 * SA_PRICE_ID_ENUM supplies the middle segment.
	 */
	public static String getFxPriceIdForSAXO() throws IdGenerateException {
		String sFxPriceIdForSAXO = null;
		try {
			StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date()))
);
			sFxPriceIdForSAXO = sb.append(ContextIdEnum.SA_PRICE_ID_ENUM.getName()).append(UUID.randomUUID().toString())
					.toString();
		} catch (Exception ex) {
			log.error("getFxPriceIdForSAXO Error: " + ex);
			throw new IdGenerateException(ex);
		}
		return sFxPriceIdForSAXO;
	}

	/**
	 * MC_PRICE_ID_ENUM supplies the middle segment; errors are logged and wrapped as in the other
	 * methods.
	 */
	public static String getFxPriceIdForMC() throws IdGenerateException {
		String sFxPriceIdForMC = null;
		try {
			StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date()))
);
			sFxPriceIdForMC = sb.append(ContextIdEnum.MC_PRICE_ID_ENUM.getName()).append(UUID.randomUUID().toString())
					.toString();
		} catch (Exception ex) {
			log.error("getFxPriceIdForGS Error: " + ex);
			throw new IdGenerateException(ex);
		}
		return sFxPriceIdForMC;
	}

	/**
	 * PANTA_PRICE_ID_ENUM supplies the middle segment.
	 */
	public static String getFxPriceIdForPANTA() throws IdGenerateException {
		String sFxPriceIdForMC = null;
		try {
			StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date()))
);
			sFxPriceIdForMC = sb.append(ContextIdEnum.PANTA_PRICE_ID_ENUM.getName()).append(UUID.randomUUID().toString())
					.toString();
		} catch (Exception ex) {
			log.error("getFxPriceIdForGS Error: " + ex);
			throw new IdGenerateException(ex);
		}
		return sFxPriceIdForMC;
	}

	/**
	 * VIR_PRICE_ID_ENUM supplies the middle segment.
	 */
	public static String getFxPriceIdForVIR() throws IdGenerateException {
		String sFxPriceIdForVR = null;
		try {
			StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date()))
);
			sFxPriceIdForVR = sb.append(ContextIdEnum.VIR_PRICE_ID_ENUM.getName()).append(UUID.randomUUID().toString())
					.toString();
		} catch (Exception ex) {
			log.error("getFxPriceIdForVIR Error: " + ex);
			throw new IdGenerateException(ex);
		}
		return sFxPriceIdForVR;
	}

	/**
	 * PTBST_PRICE_ID_ENUM supplies the middle segment.
	 */
	public static String getFxPriceIdForPTBST() throws IdGenerateException {
		String sFxPriceIdForPT = null;
		try {
			StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date()))
);
			sFxPriceIdForPT = sb.append(ContextIdEnum.PTBST_PRICE_ID_ENUM.getName())
					.append(UUID.randomUUID().toString()).toString();
		} catch (Exception ex) {
			log.error("getFxPriceIdForVIR Error: " + ex);
			throw new IdGenerateException(ex);
		}
		return sFxPriceIdForPT;
	}

	/**
	 * CX_PRICE_ID_ENUM supplies the middle segment.
	 */
	public static String getFxPriceIdForCX() throws IdGenerateException {
		String sFxPriceIdForPT = null;
		try {
			StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date()))
);
			sFxPriceIdForPT = sb.append(ContextIdEnum.CX_PRICE_ID_ENUM.getName())
					.append(UUID.randomUUID().toString()).toString();
		} catch (Exception ex) {
			log.error("getFxPriceIdForVIR Error: " + ex);
			throw new IdGenerateException(ex);
		}
		return sFxPriceIdForPT;
	}
	
	/**
	 * OCBC_PRICE_ID_ENUM supplies the middle segment.
	 */
	public static String getFxPriceIdForOCBC() throws IdGenerateException {
		String sFxPriceIdForPT = null;
		try {
			StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date()))
);
			sFxPriceIdForPT = sb.append(ContextIdEnum.OCBC_PRICE_ID_ENUM.getName())
					.append(UUID.randomUUID().toString()).toString();
		} catch (Exception ex) {
			log.error("getFxPriceIdForVIR Error: " + ex);
			throw new IdGenerateException(ex);
		}
		return sFxPriceIdForPT;
	}
	
	/**
	 * FXCM_PRICE_ID_ENUM supplies the middle segment.
	 */
	public static String getFxPriceIdForFXCM() throws IdGenerateException {
		String sFxPriceIdForPT = null;
		try {
			StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date()))
);
			sFxPriceIdForPT = sb.append(ContextIdEnum.FXCM_PRICE_ID_ENUM.getName())
					.append(UUID.randomUUID().toString()).toString();
		} catch (Exception ex) {
			log.error("getFxPriceIdForVIR Error: " + ex);
			throw new IdGenerateException(ex);
		}
		return sFxPriceIdForPT;
	}
	
	/**
	 * NE_PRICE_ID_ENUM supplies the middle segment.
	 */
	public static String getFxPriceIdForNE() throws IdGenerateException {
		String sFxPriceIdForPT = null;
		try {
			StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date()))
);
			sFxPriceIdForPT = sb.append(ContextIdEnum.NE_PRICE_ID_ENUM.getName())
					.append(UUID.randomUUID().toString()).toString();
		} catch (Exception ex) {
			log.error("getFxPriceIdForVIR Error: " + ex);
			throw new IdGenerateException(ex);
		}
		return sFxPriceIdForPT;
	}
	
	/**
	 * MS_PRICE_ID_ENUM supplies the middle segment.
	 */
	public static String getFxPriceIdForMS() throws IdGenerateException {
		String sFxPriceIdForPT = null;
		try {
			StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date()))
);
			sFxPriceIdForPT = sb.append(ContextIdEnum.MS_PRICE_ID_ENUM.getName())
					.append(UUID.randomUUID().toString()).toString();
		} catch (Exception ex) {
			log.error("getFxPriceIdForVIR Error: " + ex);
			throw new IdGenerateException(ex);
		}
		return sFxPriceIdForPT;
	}

	/**
	 * GKGOH_PRICE_ID_ENUM supplies the middle segment.
	 */
	public static String getFxPriceIdForGKGOH() throws IdGenerateException {
		String sFxPriceIdForPT = null;
		try {
			StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date()))
);
			sFxPriceIdForPT = sb.append(ContextIdEnum.GKGOH_PRICE_ID_ENUM.getName())
					.append(UUID.randomUUID().toString()).toString();
		} catch (Exception ex) {
			log.error("getFxPriceIdForGKGOH Error: " + ex);
			throw new IdGenerateException(ex);
		}
		return sFxPriceIdForPT;
	}

	/**
	 * CSG_PRICE_ID_ENUM supplies the middle segment.
	 */
	public static String getFxPriceIdForCSG() throws IdGenerateException {
		String sFxPriceIdForPT = null;
		try {
			StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date()))
);
			sFxPriceIdForPT = sb.append(ContextIdEnum.CSG_PRICE_ID_ENUM.getName())
					.append(UUID.randomUUID().toString()).toString();
		} catch (Exception ex) {
			log.error("getFxPriceIdForCSG Error: " + ex);
			throw new IdGenerateException(ex);
		}
		return sFxPriceIdForPT;
	}
	
	/**
	 * CTTS_PRICE_ID_ENUM supplies the middle segment. There is no try block and no throws clause,
	 * so a runtime failure reaches the caller unwrapped and unlogged.
	 */
	public static String getFxPriceIdForCTTS()  {
		String sFxPriceIdForPT = null;
		StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date())));
		sFxPriceIdForPT = sb.append(ContextIdEnum.CTTS_PRICE_ID_ENUM.getName())
				.append(UUID.randomUUID().toString()).toString();	
		return sFxPriceIdForPT;
	}
	
	public static String getFxPriceIdForTRSBST() throws IdGenerateException {
		String sFxPriceIdForPT = null;
		StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date())));
		// The middle segment is the fixed literal "TSPD" rather than a ContextIdEnum name. As in
		// getFxPriceIdForCTTS, nothing here is caught, logged or wrapped.
		sFxPriceIdForPT = sb.append("TSPD")
				.append(UUID.randomUUID().toString()).toString();	
		return sFxPriceIdForPT;
	}
	
	/**
	 * CS_PRICE_ID_ENUM supplies the middle segment.
	 */
	public static String getFxPriceIdForCS() throws IdGenerateException {
		String sFxPriceIdForCS = null;
		try {
			StringBuilder sb = new StringBuilder(String.valueOf(DateHelper.formatDate(new Date()))
);
			sFxPriceIdForCS = sb.append(ContextIdEnum.CS_PRICE_ID_ENUM.getName()).append(UUID.randomUUID().toString())
					.toString();
		} catch (Exception ex) {
			log.error("getFxPriceIdForGS Error: " + ex);
			throw new IdGenerateException(ex);
		}
		return sFxPriceIdForCS;
	}
}
