/*
 * Turns each incoming quote into a counterparty rate, stores it per currency pair and sends it on.
 * dealItem accepts either a rate map from the rate agent, whose first entry is converted by
 * turnToCpSpotRateInfo, or a ready CpSpotRateInfo; other types are logged and dropped. Pairs
 * outside VRProperty.FX_CCYS stop after the data log. setupRate stamps counterparty, time and a
 * generated price ID. The result goes into the pair's CountLimitCache in the shared
 * VRDataContainer rate map, which the trade callback reads, and is then sent through
 * VirtualService's rate sender.
 */
package cn.mitavo.jhf.gws.virtual.callback;

import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.FxSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.FxSpotRateInfoMap;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.service.CoreService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.virtual.VirtualService;
import cn.mitavo.jhf.gws.virtual.common.VRDataContainer;
import cn.mitavo.jhf.gws.virtual.common.VRProperty;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Iterator;

import org.apache.commons.logging.Log;

public class AgentRateCallback extends AsynchCallback {

	private static Log log = LogUtil.getLog(AgentRateCallback.class);

	// used to record all the quoted rate
	private GWDataLogger logger = GWDataLogger.getInstance("CpRate");

	/**
	 * Supplies the front date and counterparty settle date for the converted bands.
	 */
	private CoreService coreService;


	public AgentRateCallback(int count) {
		super(count);
		coreService = new CoreService();
	}

	/**
	 * -- log -- add priceID to fxSpotRate info -- record to cache
	 * 
	 * @see cn.mitavo.jhf.gws.common.callback.AsynchCallback#dealItem(java.lang.Object)
	 */
	@Override
	public void dealItem(Object msg) {
		try {
			log.info("Quote Recieved");
			
			if (msg == null) {
				return;
			}
			
			CpSpotRateInfo rate = null;

			if (msg instanceof FxSpotRateInfoMap) {
				FxSpotRateInfoMap map = (FxSpotRateInfoMap) msg;
				Iterator<FxSpotRateInfo> iter = map.values().iterator();
				// Only the first value is used; an empty map makes next throw, which the outer
				// catch logs as an error.
				Object obj = iter.next();
				if (obj instanceof FxSpotRateInfo) {
					FxSpotRateInfo spotRate = (FxSpotRateInfo) obj;
					log.info("Recieve rate from RateAgent:" + spotRate);
					// A null result from a failed conversion makes the call on rate below throw,
					// so the quote is logged by the outer catch and neither cached nor sent.
					rate = turnToCpSpotRateInfo(spotRate);
				} else {
					log.info("message is not instance of FxSpotRateInfo!");
					return;
				}
			} else if (msg instanceof CpSpotRateInfo) {
				rate = (CpSpotRateInfo) msg;
				log
						.info("Recieve rate from panta whielabe:"
								+ rate
								+ " use time from cp :"
								+ (System.currentTimeMillis() - rate
										.getMessageTime().getTime()));
			} else {
				log.error("Unknown Message Type : " + msg);
				return;
			}

			logger.write(rate.toGrossString());
			
			String ccy = rate.getCurrencyPair();
			// Matching uses the upper-cased pair, e.g. "usd/jpy" passes when FX_CCYS holds
			// "USD/JPY", while the cache key below keeps the pair as received.
			if (!VRProperty.FX_CCYS.contains(ccy.toUpperCase())) {
				return;
			}
			
			CpSpotRateInfo rateInfo = setupRate(rate);
			String CPPair = rateInfo.getCurrencyPair();
			CountLimitCache cache = (CountLimitCache) VRDataContainer
					.getInstance().getRateMap().get(CPPair);
			// The first quote for a pair creates its cache, sized with
			// VRProperty.QUOTE_CACHED_COUNT.
			if (cache == null) {
				cache = new CountLimitCache(VRProperty.QUOTE_CACHED_COUNT);
				VRDataContainer.getInstance().getRateMap().put(CPPair, cache);
			}
			// add it to container
			cache.put(rateInfo.getFxPriceId(), rateInfo);
	
			// send the rate to the white label
			VirtualService.getInstance().getRateSender().sendRate(rateInfo);
		} catch (IllegalArgumentException e) {
			// IllegalArgumentException is logged as a warning; any other failure, including a null
			// from setupRate, is logged as an error and drops the quote.
			log.warn("JMS Message send Exception", e);
		} catch (Exception e) {
			log.error("JMS Message send Exception", e);
		}

	}

	/**
	 * @param rate
	 * @return the converted rate, or null on failure
	 */
	private CpSpotRateInfo turnToCpSpotRateInfo(FxSpotRateInfo rate) {
		CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();
		String tradeDate;
		String valueDate;
		BigDecimal upperAmount;

		RateBandInfo askRateBandInfo;
		RateBandInfo bidRateBandInfo;
		
		try {

			tradeDate = coreService.getFrontDate();
			valueDate = coreService.getCpSettleDate(rate.getCurrencyPair(),
					tradeDate);

			// For example, if UPPER_AMOUNT is 1000000 and the ask rate is 110.25, the ask band's
			// counter upper amount becomes 110250000.00.
			upperAmount = new BigDecimal(VRProperty.UPPER_AMOUNT);

			askRateBandInfo = new RateBandInfo();
			bidRateBandInfo = new RateBandInfo();

			// prepare for send of priceID
			cpSpotRate.setUsualable(rate.isUsualable());

			cpSpotRate.setCurrencyPair(rate.getCurrencyPair());

			cpSpotRate.setMessageTime(DateHelper.getTodaysDate());

			// Expects a pair such as "USD/JPY": characters 0–2 give "USD" and 4–6 give "JPY",
			// skipping index 3; a shorter pair throws, so the method returns null.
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

			// setupRate later replaces this price ID with a generated one, while both bands keep
			// the agent's ID.
			cpSpotRate.setFxPriceId(rate.getPriceId());
			return cpSpotRate;
		} catch (Exception e) {
			log.error("Unknown Exception", e);
			return null;
		}
	}



	/**
	 * @param cpSpotRate
	 * @return the rate with counterparty, message time and priceID set, or
	 *         null on failure
	 */
	private CpSpotRateInfo setupRate(CpSpotRateInfo cpSpotRate) {

		// generate the fxPriceID for the rate converted
		try {

			// set counterparty
			cpSpotRate.setCounterPartyId(VRProperty.COUNTERPARTY_ID);

			// set the message time
			cpSpotRate.setMessageTime(DateHelper.getTodaysDate());

			// generate the priceID through the configured static method
			Class clz = Class.forName(VRProperty.ID_GEN_CLASS);
			// The configured method must take no arguments and be static, since invoke passes null
			// as its target; a non-String result leaves the quote without a price ID and the
			// method returns null.
			Method m = clz.getDeclaredMethod(VRProperty.ID_GEN_METHOD,
					new Class[] {});
			Object id = m.invoke(null, new Object[] {});
			if (id instanceof String) {
				cpSpotRate.setFxPriceId((String) id);
				return cpSpotRate;
			} else {
				throw new Exception("generate rate priceid error.");
			}
		} catch (IdGenerateException e) {
			log.error("Quotes turn to cpSpotRateInfo faild.", e);
		} catch (Exception e) {
			log.error("Unknown Exception", e);
		}
		return null;
	}

}
