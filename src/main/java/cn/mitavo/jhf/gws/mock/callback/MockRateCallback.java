/*
 * Receives rate snapshots (Quotes) and does two things with each: stores it in the per-pair
 * CountLimitCache held by MockAPIControlData, where the quote callback reads it, and publishes a
 * CpSpotRateInfo through the mock rate sender. The incoming pair is mapped to the internal pair
 * through MockProperty.getCpCurrencyPairs, and unmapped pairs are dropped before anything else.
 * turnToCpSpotRateInfo builds one ask band and one bid band, and when it returns null the snapshot
 * is neither cached nor sent.
 */
package cn.mitavo.jhf.gws.mock.callback;

import cn.mitavo.jhf.core.idgenerate.IdGenerateFacade;
import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;
import cn.mitavo.jhf.gws.common.util.Round;
import cn.mitavo.jhf.gws.mock.MockAPIControlData;
import cn.mitavo.jhf.gws.mock.MockProperty;
import cn.mitavo.jhf.gws.mock.MockService;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.apache.commons.logging.Log;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;

public class MockRateCallback extends SynchCallback {
	private static Log log = LogUtil.getLog(MockRateCallback.class);

	@Override
	public void dealItem(Object item) {
		try {
			Quotes quotes = (Quotes) item;

			// 参数配置文件根据非标准的货币对存在的适配数据
			String CPCurrencyPair = quotes.getCurrencyPair();

			String FXCurrencyPair = MockProperty.getCpCurrencyPairs().get(
					CPCurrencyPair);
			// A pair missing from the mapping is logged and ignored, so nothing is cached for it.
			if (FXCurrencyPair == null) {
				log.warn("Unknown Currency Pair Quotes Received! <===> "
						+ CPCurrencyPair);
				return;
			}

			// 转换
			CpSpotRateInfo rateInfo = turnToCpSpotRateInfo(quotes);

			// Returning before the cache step means a snapshot whose conversion failed or whose
			// rates aren't positive is never offered to the quote callback.
			if (rateInfo == null) {
				return;
			}

			// 保存
			CountLimitCache cache = MockAPIControlData.getInstance().getRateMap().get(
					FXCurrencyPair);
			// The first snapshot for a pair creates its cache, bounded by QUOTESLIST_LIMIT.
			if (cache == null) {
				cache = new CountLimitCache(MockProperty.QUOTESLIST_LIMIT);
				MockAPIControlData.getInstance().getRateMap().put(FXCurrencyPair,
						cache);
			}
			// Entries are keyed by the snapshot id, the same id later set as each band's price id.
			cache.put(quotes.getId(), quotes);

			// Publishing happens only when USE_TIME isn't exactly "TRUE" (case-sensitive);
			// otherwise the snapshot is cached but not sent.
			if(rateInfo != null && !MockProperty.USE_TIME.equals("TRUE")) {
				MockService.getInstance().getRateSender().sendRate(rateInfo);
			}
		} catch (JMSException e) {
			log.error("Publish rate JMS error.", e);
		} catch (FXMessageException e) {
			log.error("Publish rate Fx message error.", e);
		} catch (Exception e) {
			log.error("Publish rate error.", e);
		}
	}

	/**
	 * Builds the spot rate message from one snapshot and returns null on any exception or when
	 * either band rate is not above zero.
	 */
	private CpSpotRateInfo turnToCpSpotRateInfo(Quotes quotes) {
		CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();

		try {
			Quote quote = null;
			// Spot dates arrive as "yyyy-MM-dd" and are rewritten as "yyyyMMdd"; the formats are
			// built per call.
			SimpleDateFormat source = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat result = new SimpleDateFormat("yyyyMMdd");

			RateBandInfo askRateBandInfo = new RateBandInfo();
			RateBandInfo bidRateBandInfo = new RateBandInfo();

			cpSpotRate.setCounterPartyId(MockProperty.COUNTERPARTY_ID);
			cpSpotRate.setUsualable(true);
			String currencyPair = quotes.getCurrencyPair();
			cpSpotRate.setCurrencyPair(MockProperty.getCpCurrencyPairs().get(
					currencyPair));
			cpSpotRate.setMessageTime(DateHelper.getTodaysDate());

			// The ask band's upper limit is the "B" side max tradable in the base currency, passed
			// to Round.floor with zero decimals, and the quote is fetched at that amount so the
			// band's rate matches its upper limit.
			double upperAmount = Round.floor(quotes.getMaxTradable("B", "SPOT",
					currencyPair.substring(0, 3)), 0);
			quote = quotes.getQuote("B", "SPOT",
					currencyPair.substring(0, 3), upperAmount);
			// The counter upper amount is price times upper amount through Round.floor at zero
			// decimals, e.g. 1.2345 × 500000.0 = 617250.00000, giving 617250.
			String price = String.valueOf(Round.floor(quote.getSpotRate(),
					quotes.getSpotPriceDecimals()));
			String tempUpperAmount = String.valueOf(upperAmount);
			BigDecimal counterAmount = Round.floor(new BigDecimal(price)
					.multiply(new BigDecimal(tempUpperAmount)), 0);

			// The substrings assume a six-letter pair such as "EURUSD"; a shorter one throws, the
			// general handler logs it and null is returned.
			askRateBandInfo.setContractCurrency(currencyPair.substring(0, 3));
			askRateBandInfo.setContractLowerAmount("0");
			askRateBandInfo.setContractUpperAmount(new BigDecimal(
					tempUpperAmount));
			askRateBandInfo.setCounterCurrency(currencyPair.substring(3, 6));
			askRateBandInfo.setCounterLowerAmount("0");
			askRateBandInfo.setCounterUpperAmount(counterAmount);
			askRateBandInfo.setPriceId(quotes.getId());
			askRateBandInfo.setRate(price);
			askRateBandInfo.setTradable(true);

			// 日期需要转换
			askRateBandInfo.setValueDate(result.format(source.parse(quote
					.getSpotDate())));
			quote = null;

			cpSpotRate.setAskBandInfoList(askRateBandInfo);

			// The bid band repeats the same steps on the "S" side.
			upperAmount = Round.floor(quotes.getMaxTradable("S",
					"SPOT", currencyPair.substring(0, 3)), 0);
			quote = quotes.getQuote("S", "SPOT",
					currencyPair.substring(0, 3), upperAmount);
			price = String.valueOf(Round.floor(quote.getSpotRate(),
					quotes.getSpotPriceDecimals()));
			String tempUpperAmount1 = String.valueOf(upperAmount);
			counterAmount = Round.floor(new BigDecimal(price).multiply(new BigDecimal(
					tempUpperAmount1)), 0);

			bidRateBandInfo.setContractCurrency(currencyPair.substring(0, 3));
			bidRateBandInfo.setContractLowerAmount("0");
			bidRateBandInfo.setContractUpperAmount(new BigDecimal(
					tempUpperAmount1));
			bidRateBandInfo.setCounterCurrency(currencyPair.substring(3, 6));
			bidRateBandInfo.setCounterLowerAmount("0");
			bidRateBandInfo.setCounterUpperAmount(counterAmount);
			bidRateBandInfo.setPriceId(quotes.getId());
			bidRateBandInfo.setRate(String.valueOf(price));
			bidRateBandInfo.setTradable(true);

			// 日期需要转换
			bidRateBandInfo.setValueDate(result.format(source.parse(quote
					.getSpotDate())));
			quote = null;

			cpSpotRate.setBidBandInfoList(bidRateBandInfo);

			// compareTo returns 1 only for a rate above zero, so a zero or negative rate on either
			// side drops the snapshot, and a price id is generated only for kept ones.
			if (cpSpotRate.getAskBandInfo(0).getRate().compareTo(new BigDecimal(0)) == 1
					&& cpSpotRate.getBidBandInfo(0).getRate().compareTo(new BigDecimal(0)) == 1) {
				cpSpotRate.setFxPriceId(IdGenerateFacade.getFxPriceIdForMock());
				return cpSpotRate;
			} else {
				return null;
			}
		} catch (FxApiException e) {
			log.error("Quotes turn to cpSpotRateInfo faild.", e);
		} catch (IdGenerateException e) {
			log.error("Quotes turn to cpSpotRateInfo faild.", e);
		} catch (Exception e) {
			log.error("Unknown Exception, Please Check the quotes format.", e);
		}

		return null;
	}

	@Override
	public void stop() {

	}
}
