/*
 * Turns FIX 4.2 incremental market-data refreshes into spot-rate messages. dealItem resolves each
 * refresh's currency pair from its request ID. It keeps the newest bid and offer entry per pair in
 * the shared message keeper; a delete action flags the cached entry in place rather than removing
 * it. Once both sides are cached, turnToCpSpotRateInfo builds a CpSpotRateInfo, and dealItem
 * passes it to the rate sender only when CheckPrice.bugRateCheck accepts it. Exceptions are logged
 * inside dealItem and not rethrown.
 */
package cn.mitavo.jhf.gws.gkgoh.callback;

import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.CheckUpperAmount;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.IdGenerateFacade;
import cn.mitavo.jhf.gws.common.util.Round;
import cn.mitavo.jhf.gws.gkgoh.GKGOHService;
import cn.mitavo.jhf.gws.gkgoh.common.GKGOHMessageKeeper;
import cn.mitavo.jhf.gws.gkgoh.common.GKGOHProperty;

import java.math.BigDecimal;

import org.apache.commons.logging.Log;

import quickfix.field.SendingTime;
import quickfix.fix42.MarketDataIncrementalRefresh;
import quickfix.fix42.MarketDataIncrementalRefresh.NoMDEntries;

public class GKGOHRateCallback extends AsynchCallback {
	private GKGOHMessageKeeper messageKeeper = null;
	private static Log log = LogUtil.getLog(GKGOHRateCallback.class);

	private GWDataLogger logger = GWDataLogger.getInstance("CpRate");

	public GKGOHRateCallback(int count) {
		super(count);
		messageKeeper = GKGOHService.getInstance().getGKGOHControl();
	}

	public void dealItem(Object workItem) {
		try {

			MarketDataIncrementalRefresh msg = (MarketDataIncrementalRefresh) workItem;
			logger.write(msg.toString());
			// Delay check
			java.util.Date sendTime = msg.getHeader().getField(new SendingTime()).getValue();
			java.util.Date nowTime = new java.util.Date();

			// The delay is the current time minus the header SendingTime, in milliseconds,
			// compared with RateCheckInterval. For example, a message sent 1500 ms ago with an
			// interval of 1000 only logs a warning and is still processed.
			if ((nowTime.getTime() - sendTime.getTime()) > GKGOHProperty.RateCheckInterval) {
				log
				.warn(new StringBuilder("QuoteMessage's dealy time is over")
				.append(msg).toString());
			}
			// Tag 262 is the MDReqID. FixUtil.genMarketDataRequest sets it to the pair itself, and
			// the pairs map stores each pair as both key and value, so this lookup yields the pair
			// name. An unknown ID drops the whole message.
			String mDReqID = msg.getString(262);
			String currencyPair = (String) GKGOHProperty.getFxPairs().get(mDReqID);
			if (currencyPair == null) {
				log
				.warn(new StringBuilder(
				"Unknown Currency Pair Quotes Received! <===> ")
				.append(mDReqID).toString());
				return;
			}

			int noMDEntries = msg.getInt(268);
			// QuickFIX numbers repeating groups from 1, so the loop runs from 1 to the count in
			// tag 268.
			for (int i = 1; i <= noMDEntries; i++) {
				NoMDEntries group = new NoMDEntries();
				msg.getGroup(i, group);

				// Tag 279 is the update action and tag 269 the entry type, where '0' is bid and
				// '1' is offer. Only new ('0') and delete ('2') actions are handled; other actions
				// leave the caches unchanged.
				char mDUpdateAction = group.getChar(279);
				char mDEntryType = group.getChar(269);

				if (mDUpdateAction == '2') {
					MarketDataIncrementalRefresh.NoMDEntries oldgroup = null;
					if (mDEntryType == '0') {
						oldgroup = messageKeeper.getRateBidMap().get(
								currencyPair);
					} else if (mDEntryType == '1') {
						oldgroup = messageKeeper.getRateAskMap().get(
								currencyPair);
					}
					String mDEntryID = group.getString(278);
					// A delete only applies when its entry ID (tag 278) matches the cached entry.
					// The cached group is flagged with action '2' in place, so the pair keeps a
					// price but turnToCpSpotRateInfo marks that side not tradable.
					if (oldgroup != null && oldgroup.getMDEntryID().getValue().equals(mDEntryID)) {
						oldgroup.setChar(279, '2');
					}
					log.info("MarketDataIncrementalRefresh delete MDEntryID:" + mDEntryID);
				}
				// A new entry replaces the cached side, so the cache holds the most recent new
				// entry per pair and side.
				if (mDUpdateAction == '0') {
					if (mDEntryType == '0') {
						messageKeeper.getRateBidMap().put(currencyPair, group);
					} else if (mDEntryType == '1') {
						messageKeeper.getRateAskMap().put(currencyPair, group);
					}
				}
			}

			NoMDEntries bidrate = messageKeeper.getRateBidMap().get(
					currencyPair);
			NoMDEntries offerrate = messageKeeper.getRateAskMap()
					.get(currencyPair);
			// A rate is built only when both sides are cached; after the keeper's maps are
			// cleared, nothing is sent for a pair until a new bid and a new offer arrive.
			if ((bidrate != null) && (offerrate != null)) {
				log.info("MDIR " + currencyPair + " [bid:"
						+ bidrate.getMDEntryPx() + ",ask:"
						+ offerrate.getMDEntryPx() + "] bidPriceId:"
						+ bidrate.getMDEntryID() + ",askPriceId:"
						+ offerrate.getMDEntryID());

				CpSpotRateInfo rateInfo = turnToCpSpotRateInfo(bidrate,offerrate, currencyPair);

				if (rateInfo != null) {
					// compareTo != 1 means a rate is not above zero. This check also flags an ask
					// below its bid, but it only logs; the send decision rests on bugRateCheck
					// alone.
					for (int i = 0; i < rateInfo.getAskBandInfoList().size(); i++) {
						if (rateInfo.getAskBandInfo(i).getRate()
								.compareTo(new BigDecimal(0)) != 1
								|| rateInfo.getBidBandInfo(i).getRate()
								.compareTo(new BigDecimal(0)) != 1
								|| rateInfo
								.getAskBandInfo(i)
								.getRate()
								.compareTo(
										rateInfo.getBidBandInfo(i)
										.getRate()) == -1) {
							log
							.info(new StringBuilder(
							"Invalid Rate Price Value( ")
							.append(rateInfo.toGrossString())
							.append(" )").toString());
						}
					}
					if (CheckPrice.bugRateCheck(rateInfo)) {						
						GKGOHService.getInstance().getRateSender().sendRate(rateInfo);
					}
				}
			} else {
				log
				.info("No Reversed Rate matched or Exceptions occured");
			}

		} catch (JMSException e) {
			log.error("JMS Message send Exception", e);
		} catch (FXMessageException e) {
			log.error("MessageFormat Error", e);
		} catch (Exception e) {
			log.error("JMS Message send Exception", e);
		}
		log.debug("==SARateCallback#dealItem End==");
	}

	/**
	 * Builds one ask band and one bid band from the cached groups, with one generated price ID
	 * shared by both upper-amount checks. Returns null if ID generation or any conversion fails,
	 * which dealItem treats as nothing to send.
	 */
	private CpSpotRateInfo turnToCpSpotRateInfo(NoMDEntries bidRate, 
			NoMDEntries askRate, String fxCurrencyPair) {
		CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();
		try {

			boolean bidTradeble = true;
			boolean askTradeble = true;
			RateBandInfo askRateBandInfo = new RateBandInfo();
			RateBandInfo bidRateBandInfo = new RateBandInfo();
			cpSpotRate.setCounterPartyId(GKGOHProperty.COUNTERPARTY_ID);
			cpSpotRate.setUsualable(true);
			cpSpotRate.setCurrencyPair(fxCurrencyPair);
			cpSpotRate.setMessageTime(DateHelper.getTodaysDate());
			// Assumes a seven-character pair with a separator at index 3; "EUR/USD" gives EUR and
			// USD. A shorter pair throws, and the method returns null.
			String ContractCurrency = fxCurrencyPair.substring(0, 3);
			String CounterCurrency = fxCurrencyPair.substring(4, 7);
			// ask price
			cpSpotRate.setFxPriceId(IdGenerateFacade.getFxPriceIdForGKGOH());
			// Going through String.valueOf keeps the double's short decimal form, so 1.1 stays 1.1
			// rather than its full binary expansion.
			BigDecimal price = new BigDecimal(String.valueOf(askRate.getMDEntryPx().getValue()));
			BigDecimal quantity = Round.floor(new BigDecimal(String
					.valueOf(askRate.getMDEntrySize().getValue())), 0);
			askRateBandInfo.setContractCurrency(ContractCurrency);
			askRateBandInfo.setContractLowerAmount("1");
			askRateBandInfo.setContractUpperAmount(CheckUpperAmount.setUpperAmount(quantity, cpSpotRate.getFxPriceId()));
			askRateBandInfo.setCounterCurrency(CounterCurrency);
			askRateBandInfo.setCounterLowerAmount("1");
			// The counter upper amount is quantity times price: a size of 1500000 at 1.2345 gives
			// 1851750.
			askRateBandInfo.setCounterUpperAmount(quantity.multiply(price));
			askRateBandInfo.setPriceId(askRate.getMDEntryID().getValue());
			askRateBandInfo.setRate(price);
			// A side flagged deleted by dealItem, or with fewer than 10000 units, is still
			// published but marked not tradable; a size of 5000 is not tradable.
			if ((askRate.getMDUpdateAction().getValue() == '2')
					|| quantity.intValue() < 10000) {
				askTradeble = false;
			}
			askRateBandInfo.setTradable(askTradeble);
			cpSpotRate.setAskBandInfoList(askRateBandInfo);

			// bid price
			BigDecimal price1 = new BigDecimal(String.valueOf(bidRate
					.getMDEntryPx().getValue()));
			BigDecimal quantity1 = Round.floor(new BigDecimal(String.valueOf(bidRate
					.getMDEntrySize().getValue())), 0);
			bidRateBandInfo.setContractCurrency(ContractCurrency);
			bidRateBandInfo.setContractLowerAmount("1");
			bidRateBandInfo.setContractUpperAmount(CheckUpperAmount.setUpperAmount(quantity1, cpSpotRate.getFxPriceId()));
			bidRateBandInfo.setCounterCurrency(CounterCurrency);
			bidRateBandInfo.setCounterLowerAmount("1");
			bidRateBandInfo.setCounterUpperAmount(quantity1.multiply(price1));
			bidRateBandInfo.setPriceId(bidRate.getMDEntryID().getValue());
			bidRateBandInfo.setRate(price1);
			if ((bidRate.getMDUpdateAction().getValue() == '2') || quantity1.intValue() < 10000) {
				bidTradeble = false;
			}
			bidRateBandInfo.setTradable(bidTradeble);
			cpSpotRate.setBidBandInfoList(bidRateBandInfo);
			return cpSpotRate;
		} catch (IdGenerateException e) {
			log.error("SpotPriceUpdate turn to cpSpotRateInfo faild.", e);
		} catch (Exception e) {
			log.error("Unknown Exception", e);
		}
		return null;
	}
}
