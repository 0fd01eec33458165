package cn.mitavo.jhf.core.idgenerate;

import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.util.DateHelper;

import java.util.Date;
import java.util.UUID;

/**
 * Builds ids as the current date (yyyyMMdd), a prefix telling what the id is for, and a random
 * UUID, the layout of the gateways' own price ids.
 */
public class IdGenerateFacade {

	/** QuoteReqID / TradeRequestID of a BC subscription. */
	public static String getFxSubcribeIdForBC() throws IdGenerateException {
		return generate("BCSB");
	}

	/** Id of a cover deal sent to a counterparty. */
	public static String getCpCoverId() throws IdGenerateException {
		return generate("CPCV");
	}

	/** Price id of a mock rate. */
	public static String getFxPriceIdForMock() throws IdGenerateException {
		return generate("MKPD");
	}

	private static String generate(String prefix) throws IdGenerateException {
		try {
			return DateHelper.formatDate(new Date()) + prefix + UUID.randomUUID().toString();
		} catch (Exception e) {
			throw new IdGenerateException(e);
		}
	}
}
