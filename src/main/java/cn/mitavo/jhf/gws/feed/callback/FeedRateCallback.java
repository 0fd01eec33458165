/*
 * Filters incoming rate messages by currency pair and forwards each accepted rate through the
 * FXRateSender. The constructor loads GwFeedConfig.properties and builds the pair pattern, so the
 * filter and the send2who setting stay fixed for the life of the callback. When feed.send2who is
 * CFD, the rate goes out as a pipe-delimited string. Otherwise it is rebuilt as a CpSpotRateInfo
 * with one ask band and one bid band.
 */
package cn.mitavo.jhf.gws.feed.callback;

import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.FxSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.FxSpotRateInfoMap;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.service.CoreService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.fxtrans.FXRateSender;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.logging.Log;

public class FeedRateCallback extends AsynchCallback {
	private FXRateSender sender = null;

	private static final Log log = LogUtil.getLog(FeedRateCallback.class);

	/**
	 * Shared by all instances; it supplies the front trade date and the settlement date that each
	 * band uses as its value date.
	 */
	private static final CoreService coreService = new CoreService();

	private Properties m_prop = null;

	/**
	 * The pattern that a currency pair must match in full; it is set during construction and read
	 * on every dealItem call.
	 */
	private String filterRegex = null;
	
	/**
	 * Null when the key is absent, and null selects the CpSpotRateInfo path, because only CFD (in
	 * any case) picks the string form.
	 */
	private String send2whoFlg = null;

	/**
	 * A failed load is logged and rethrown with its cause, so the callback is not created.
	 */
	public FeedRateCallback(int count, FXRateSender sender) {
		super(count);
		this.sender = sender;
		try {
			m_prop = PropertiesLoader.getProperties("GwFeedConfig.properties");
			send2whoFlg = m_prop.getProperty("feed.send2who");
			// Must run before any dealItem call, because a null filterRegex would make the match
			// call there throw.
			initCcyByProperties(m_prop);
		} catch (Exception e) {
			log
					.error("[FeedRateCallback] load GwFeedConfig.properties error ,can't start Feed!", e);
			throw new IllegalStateException("[FeedRateCallback] load GwFeedConfig.properties error ,can't start Feed!", e);
		}
	}

	@Override
	public void dealItem(Object msg) {
		try {
			FxSpotRateInfoMap map = (FxSpotRateInfoMap) msg;
			// Only the first value of the map is read; an empty map makes next throw, and the
			// generic catch logs that and drops the message.
			Iterator<FxSpotRateInfo> iter = map.values().iterator();
			Object obj = iter.next();
			if (obj instanceof FxSpotRateInfo) {
				FxSpotRateInfo rate = (FxSpotRateInfo) obj;
				// matches must cover the whole pair, so with the default pattern [A-Z]{3}.[A-Z]{3}
				// a pair such as USD/JPY passes and other shapes are silently skipped.
				if (!rate.getCurrencyPair().matches(filterRegex))
					return;
				log.info(new StringBuilder("Recieve rate from RateAgent:")
						.append(rate).toString());
				if ("CFD".equalsIgnoreCase(send2whoFlg)) {
					String rateInfo = turnToString(rate);
					if (rateInfo != null) {
						sender.sendRate(rateInfo);
						log.info(new StringBuilder("CpSpotRateInfo2CFD:")
								.append(rateInfo).toString());
					}
				} else {
					CpSpotRateInfo rateInfo = turnToCpSpotRateInfo(rate);
					if (rateInfo != null) {
						sender.sendRate(rateInfo);
						log.info(new StringBuilder("CpSpotRateInfo2FX:")
								.append(rateInfo).toString());
					}
				}
			} else {
				log.info("message is not instance of FxSpotRateInfo!");
			}
		} catch (IllegalArgumentException e) {
			log.warn("JMS Message send Exception", e);
		} catch (Exception e) {
			log.error("JMS Message send Exception", e);
		}
	}

	/**
	 * Builds a string such as ccp=USD/JPY|ask=110.25|bid=110.20|id=42.
	 */
	private String turnToString(FxSpotRateInfo rate) {
		StringBuffer sb = new StringBuffer(100);
		sb.append(new StringBuilder("ccp=").append(rate.getCurrencyPair())
				.append("|").toString());
		sb.append(new StringBuilder("ask=").append(rate.getAskRate()).append(
				"|").toString());
		sb.append(new StringBuilder("bid=").append(rate.getBidRate()).append(
				"|").toString());
		sb.append(new StringBuilder("id=").append(rate.getPriceId()).toString());
		return sb.toString();
	}

	/**
	 * Returns null instead of throwing when any step fails, such as a date lookup or a pair
	 * shorter than seven characters; dealItem then sends nothing.
	 */
	private CpSpotRateInfo turnToCpSpotRateInfo(FxSpotRateInfo rate) {
		CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();
		try {
			String tradeDate = coreService.getFrontDate();
			String valueDate = coreService.getCpSettleDate(rate
					.getCurrencyPair(), tradeDate);

			// Each band covers contract amounts from 0 to 3,000,000; the counter upper limit is
			// that amount times the band's rate, e.g. an ask of 110.25 gives 330750000.00.
			BigDecimal upperAmount = new BigDecimal("3000000");
			RateBandInfo askRateBandInfo = new RateBandInfo();
			RateBandInfo bidRateBandInfo = new RateBandInfo();

			cpSpotRate.setUsualable(rate.isUsualable());
			cpSpotRate.setCurrencyPair(rate.getCurrencyPair());
			cpSpotRate.setMessageTime(DateHelper.getTodaysDate());

			// The codes are cut at fixed positions 0-3 and 4-7, which assumes a one-character
			// separator: USD/JPY gives USD and JPY.
			askRateBandInfo.setContractCurrency(rate.getCurrencyPair()
					.substring(0, 3));
			askRateBandInfo.setContractLowerAmount("0");
			askRateBandInfo.setContractUpperAmount(upperAmount);
			askRateBandInfo.setCounterCurrency(rate.getCurrencyPair()
					.substring(4, 7));
			askRateBandInfo.setCounterLowerAmount("0");
			askRateBandInfo.setCounterUpperAmount(upperAmount.multiply(rate
					.getAskRate()));
			askRateBandInfo.setPriceId(rate.getPriceId());
			askRateBandInfo.setRate(rate.getAskRate());
			askRateBandInfo.setTradable(rate.isTradableFlag());
			askRateBandInfo.setValueDate(valueDate);
			cpSpotRate.setAskBandInfoList(askRateBandInfo);

			bidRateBandInfo.setContractCurrency(rate.getCurrencyPair()
					.substring(0, 3));
			bidRateBandInfo.setContractLowerAmount("0");
			bidRateBandInfo.setContractUpperAmount(upperAmount);
			bidRateBandInfo.setCounterCurrency(rate.getCurrencyPair()
					.substring(4, 7));
			bidRateBandInfo.setCounterLowerAmount("0");
			bidRateBandInfo.setCounterUpperAmount(upperAmount.multiply(rate
					.getBidRate()));
			bidRateBandInfo.setPriceId(rate.getPriceId());
			bidRateBandInfo.setRate(rate.getBidRate());
			bidRateBandInfo.setTradable(rate.isTradableFlag());
			bidRateBandInfo.setValueDate(valueDate);
			cpSpotRate.setBidBandInfoList(bidRateBandInfo);
			cpSpotRate.setFxPriceId(rate.getPriceId());
		} catch (Exception e) {
			log.error("Unknown Exception", e);
			return null;
		}
		return cpSpotRate;
	}

	private void initCcyByProperties(final Properties propsFromFile)
			throws IllegalArgumentException {
		String tmp = propsFromFile.getProperty("feed.currencyPairID", "all")
				.toUpperCase();
		
		// Because the value is uppercased first, "all" in any case becomes *.*, and the next step
		// turns that into [A-Z]{3}.[A-Z]{3}.
		filterRegex = tmp.replaceAll("ALL", "*.*");
		log.info(new StringBuilder("tmp------").append(tmp.toString()).toString());
		// A list such as [USD/JPY],[EUR/USD] becomes USD/JPY|EUR/USD; any * left over stands for
		// three capital letters.
		filterRegex = filterRegex.replace(",", "|").replace("[", "").replace(
				"]", "").replace("*", "[A-Z]{3}");
		// A blank setting leaves an empty pattern, so it is rejected here, and the constructor
		// reports that as an IllegalStateException.
		if (filterRegex.trim().length() == 0)
			throw new IllegalArgumentException("feed.currencyPairID err!");
		log.info("Property file loading finished.");
	}
}
