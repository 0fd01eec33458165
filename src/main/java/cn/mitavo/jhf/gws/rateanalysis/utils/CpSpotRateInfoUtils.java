/*
 * Turns a fixed-length rate record into a CpSpotRateInfo. isValid first checks the record against
 * its ten xor check bytes. The text fields are then cut out at fixed offsets, and toLong reads the
 * message time as a big-endian long. getRateBandInfo builds one ask band and one bid band, and
 * both share a value date fetched from CoreService.
 */
package cn.mitavo.jhf.gws.rateanalysis.utils;

import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.service.CoreService;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.util.Round;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;

/**
 * 负责搜集和对行情处理的util
 * 
 */
public final class CpSpotRateInfoUtils {

	private static final Log LOGGER = LogUtil
			.getLog(CpSpotRateInfoUtils.class);

	/**
	 * 97 bytes of fields followed by 10 check bytes.
	 */
	public static final int INPUT_LENGTH = 107;

	public static final int INT_MASK = 0xFF;

	public static final long LONG_MASK = 0xFFL;

	/**
	 * 生成行情
	 * 
	 * @param data
	 * @return
	 */
	public static CpSpotRateInfo getCpSpotRateInfo(byte[] data) {
		// A bad checksum gives null. Any other failure is logged and also gives null, for example
		// a non-numeric bid or ask, an array that is too short, or a currency pair under seven
		// characters.
		try {
			if (!isValid(data)) {
				LOGGER.error("invalid check sum: " + ArrayUtils.toString(data));
				return null;
			}
			// 报价ID
			String fxPriceId = new String(data, 0, 60).trim();
			String cp = new String(data, 60, 6).trim();
			String ccy = new String(data, 66, 7).trim();
			BigDecimal bid = new BigDecimal(new String(data, 73, 8).trim());
			BigDecimal ask = new BigDecimal(new String(data, 81, 8).trim());
			long messageTime = CpSpotRateInfoUtils.toLong(data, 89);
			// 通过 CoreService 获取 起息日
			CoreService cs = ServiceFactory.getCoreService();
			String valueDate = cs.getCpSettleDate(ccy, cs.getFrontDate());
			CpSpotRateInfo rate = new CpSpotRateInfo();
			rate.setUsualable(true);
			rate.setFxPriceId(fxPriceId);
			rate.setCounterPartyId(cp);
			rate.setCurrencyPair(ccy);
			rate.setMessageTime(new Date(messageTime));
			rate.setAskBandInfoList(getRateBandInfo(ccy, ask, valueDate));
			rate.setBidBandInfoList(getRateBandInfo(ccy, bid, valueDate));

			return rate;
		} catch (Exception e) {
			LOGGER.error("unhandled exception when generating rate from data: "
					+ ArrayUtils.toString(data), e);
		}
		return null;
	}

	/**
	 * 根据币种和数额获取价格明细的方法
	 * 
	 * @param ccy
	 * @param price
	 * @param valueDate
	 * @return
	 * @throws Exception
	 */
	private static RateBandInfo getRateBandInfo(String ccy, BigDecimal price,
			String valueDate) throws Exception {
		// Each band covers 0 to 1,000,000 of the contract currency. The counter upper amount is
		// that amount times the price, passed through Round.floor at scale 0; a price of 1.23456
		// gives 1234560.
		BigDecimal contractUppperAmount = new BigDecimal("1000000");
		// 进行向下取整操作，设置精度
		BigDecimal counterUpperAmount = Round.floor(price
				.multiply(contractUppperAmount), 0);
		// 将获取到价格数额，币种分别进行设置
		RateBandInfo rbi = new RateBandInfo();
		rbi.setRate(price);
		rbi.setTradable(true);
		rbi.setValueDate(valueDate);
		rbi.setPriceId(UUID.randomUUID().toString());
		// Assumes a pair written like EUR/USD: characters 0-2 are the contract currency and
		// characters 4-6 the counter currency.
		rbi.setContractCurrency(ccy.substring(0, 3));
		rbi.setContractLowerAmount("0");
		rbi.setContractUpperAmount(contractUppperAmount);
		rbi.setCounterCurrency(ccy.substring(4, 7));
		rbi.setCounterLowerAmount("0");
		rbi.setCounterUpperAmount(counterUpperAmount);
		return rbi;
	}

	/**
	 * 校验数据的校验和
	 * 
	 * @param data
	 * @return
	 */
	public static boolean isValid(byte[] data) {
		boolean ret = true;
		int checkkeyOffset = 9 * 10 + 7;
		// For check byte i, the loop xors bytes i, i+10, i+20 and so on below offset 97. For i = 6
		// it takes ten bytes, up to byte 96; for i = 7 it stops after byte 87 and takes nine.
		for (int i = 0; i < 10; i++) {
			int sum = 0;
			for (int j = 0; j < 10; j++) {
				int index = j * 10 + i;
				if (index >= checkkeyOffset) {
					break;
				}
				sum ^= data[index] & INT_MASK;
			}
			int key = (data[checkkeyOffset + i] & INT_MASK);
			if (sum != key) {
				ret = false;
				break;
			}
		}
		return ret;
	}

	/**
	 * 把从offset开始的8个字节（高位在前）转换为long
	 * 
	 * @param data
	 * @param offset
	 * @return
	 */
	public static long toLong(byte[] data, int offset) {
		long result = 0;
		for (int i = 0; i < 8; i++) {
			// The byte at offset+7 lands in the lowest 8 bits and the byte at offset in the
			// highest. LONG_MASK keeps a negative byte from sign-extending over the higher bits,
			// so a record whose eight bytes end in 01 00 gives 256.
			result |= ((data[offset + (7 - i)] & LONG_MASK) << (i * 8));
		}
		return result;
	}
}
