/*
 * Turns FIX 4.2 market data incremental refresh messages into spot rates for the rest of the
 * gateway. dealItem maps the request id to a currency pair, folds each NEW or DELETE entry into
 * the bid and ask maps of the NEMessageKeeper shared through NEService, then reads both sides
 * back. When both exist, turnToCpSpotRateInfo builds a CpSpotRateInfo with an ask band and a bid
 * band, bands with impossible prices are logged, and the rate is sent through NEService's rate
 * sender only if CheckPrice.bugRateCheck accepts it. The maps persist across messages, so one rate
 * can combine sides that arrived in different messages.
 */
package cn.mitavo.jhf.gws.ne.callback;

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
import cn.mitavo.jhf.gws.ne.NEService;
import cn.mitavo.jhf.gws.ne.common.NEMessageKeeper;
import cn.mitavo.jhf.gws.ne.common.NEProperty;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.logging.Log;

import quickfix.field.MDEntryID;
import quickfix.field.MDEntryType;
import quickfix.field.MDReqID;
import quickfix.field.MDUpdateAction;
import quickfix.field.SendingTime;
import quickfix.fix42.MarketDataIncrementalRefresh;

public class NERateCallback extends AsynchCallback {

    private NEMessageKeeper messageKeeper = null;
    private static Log log = LogUtil.getLog(NERateCallback.class);
    private GWDataLogger logger = GWDataLogger.getInstance("CpRate");

    public NERateCallback(int count) {
        super(count);
        // The keeper is read once here, so this callback has to be built after
        // NEService.startService has assigned it; every message then works on the same bid and ask
        // maps.
        messageKeeper = NEService.getInstance().getNEControl();
    }

    /**
     * Every exception is caught and logged below, so a bad message ends only its own processing
     * and nothing is thrown to the caller.
     */
    @Override
    public void dealItem(Object workItem) {
        try {
            MarketDataIncrementalRefresh msg = (MarketDataIncrementalRefresh) workItem;
            logger.write(msg.toString());

            Date dateObj = msg.getHeader().getField(new SendingTime()).getValue();

            Date nowTime = new Date();

            // The delay check only warns: a message sent 1500 ms ago, against an interval of 1000,
            // is logged as late but still processed in full.
            if (nowTime.getTime() - dateObj.getTime() > NEProperty.RateCheckInterval) {
                log.warn(
                        new StringBuilder(
                        "QuoteMessage's dealy time is over").append(msg).toString());
            }

            String mDReqID = msg.getString(MDReqID.FIELD);
            // An MDReqID with no configured pair stops the message here, before either map is
            // touched.
            String currencyPair = (String) NEProperty.getFxPairs().get(mDReqID);

            if (currencyPair == null) {
                log.warn("Unknown Currency Pair Quotes Received! <===> " + mDReqID);
                return;
            }
            int noMDEntries = msg.getInt(quickfix.field.NoMDEntries.FIELD);
            // QuickFIX/J numbers repeating groups from 1, so entries 1 to noMDEntries are read; a
            // count of 0 skips the loop and only re-evaluates the stored sides.
            for (int i = 1; i <= noMDEntries; i++) {
                MarketDataIncrementalRefresh.NoMDEntries group = new MarketDataIncrementalRefresh.NoMDEntries();
                msg.getGroup(i, group);
                char mDUpdateAction = group.getChar(MDUpdateAction.FIELD);
                char mDEntryType = group.getChar(MDEntryType.FIELD);
                // A DELETE does not remove the stored entry; it marks it as DELETE, and only when
                // its MDEntryID equals the deleted one, so deleting an older ID leaves the current
                // quote untouched.
                if (mDUpdateAction == MDUpdateAction.DELETE) {
                    MarketDataIncrementalRefresh.NoMDEntries oldgroup = null;
                    if (mDEntryType == MDEntryType.BID) {
                        oldgroup = (MarketDataIncrementalRefresh.NoMDEntries) messageKeeper.getRateBidMap().get(currencyPair);
                    } else if (mDEntryType == MDEntryType.OFFER) {
                        oldgroup = (MarketDataIncrementalRefresh.NoMDEntries) messageKeeper.getRateAskMap().get(currencyPair);
                    }

                    String mDEntryID = group.getString(MDEntryID.FIELD);
                    if (oldgroup != null && oldgroup.getMDEntryID().getValue().equals(mDEntryID)) {
                        // This changes the group object held in the keeper's map, so later
                        // messages for this pair see the mark, and turnToCpSpotRateInfo makes that
                        // side non-tradable.
                        oldgroup.setChar(MDUpdateAction.FIELD, MDUpdateAction.DELETE);
                    }

                    log.info("MarketDataIncrementalRefresh delete MDEntryID:" + mDEntryID);
                }

                // A NEW entry replaces the stored group for its side; entries with any other
                // action or entry type are not stored.
                if (mDUpdateAction == MDUpdateAction.NEW) {
                    if (mDEntryType == MDEntryType.BID) {
                        messageKeeper.getRateBidMap().put(currencyPair, group);
                    } else if (mDEntryType == MDEntryType.OFFER) {
                        messageKeeper.getRateAskMap().put(currencyPair, group);
                    }
                }
            }

            MarketDataIncrementalRefresh.NoMDEntries bidrate =
                    (MarketDataIncrementalRefresh.NoMDEntries) messageKeeper.getRateBidMap().get(currencyPair);
            MarketDataIncrementalRefresh.NoMDEntries offerrate =
                    (MarketDataIncrementalRefresh.NoMDEntries) messageKeeper.getRateAskMap().get(currencyPair);

            // A pair that has so far received only one side produces no rate until the other side
            // arrives.
            if (bidrate != null && offerrate != null) {
                log.info("MDIR " + currencyPair + " [bid:" + bidrate.getMDEntryPx() + ",ask:" + offerrate.getMDEntryPx()
                        + "] " + "bidPriceId:" + bidrate.getMDEntryID() + ",askPriceId:" + offerrate.getMDEntryID());

                CpSpotRateInfo rateInfo = turnToCpSpotRateInfo(bidrate, offerrate, currencyPair);
                if (rateInfo != null) {
                    // Band i is reported when the ask or bid is not above zero or the ask is below
                    // the bid, e.g. ask 1.1050 against bid 1.1052; the rate is only logged and
                    // still goes on to the bug-rate check. The bid list is read at the ask list's
                    // positions.
                    for (int i = 0; i < rateInfo.getAskBandInfoList().size(); i++) {
                        if (rateInfo.getAskBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1
                                || rateInfo.getBidBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1
                                || rateInfo.getAskBandInfo(i).getRate().compareTo(rateInfo.getBidBandInfo(i).getRate()) == -1) {
                            log.info("Invalid Rate Price Value( "
                                    + rateInfo.toGrossString() + " )");
                        }
                    }
                    // A rate the bug-rate check rejects is dropped without a log line here.
                    if (CheckPrice.bugRateCheck(rateInfo)) {
                        NEService.getInstance().getRateSender().sendRate(rateInfo);
                    }
                }
            } else {
                log.info("No Reversed Rate matched or Exceptions occured");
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
     * Returns null when building fails, for example when no price id can be generated; dealItem
     * then sends nothing.
     */
    private CpSpotRateInfo turnToCpSpotRateInfo(
            MarketDataIncrementalRefresh.NoMDEntries bidRate,
            MarketDataIncrementalRefresh.NoMDEntries askRate,
            String fxCurrencyPair) {
        CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();
        try {
            boolean bidTradeble = true, askTradeble = true;
            RateBandInfo askRateBandInfo = new RateBandInfo();
            RateBandInfo bidRateBandInfo = new RateBandInfo();
            cpSpotRate.setCounterPartyId(NEProperty.COUNTERPARTY_ID);
            cpSpotRate.setUsualable(true);
            cpSpotRate.setCurrencyPair(fxCurrencyPair);
            cpSpotRate.setMessageTime(DateHelper.getTodaysDate());
            // The pair is read as two three-letter codes around one separator: "EUR/USD" gives EUR
            // and USD. A shorter string throws, is caught below and yields null.
            String ContractCurrency = fxCurrencyPair.substring(0, 3);
            String CounterCurrency = fxCurrencyPair.substring(4, 7);

            // One price id is generated per built rate and is passed to CheckUpperAmount for both
            // bands.
            cpSpotRate.setFxPriceId(IdGenerateFacade.getFxPriceIdForNE());

            // Going through String.valueOf keeps the double's printed decimal form, not its exact
            // binary value, and the size is floored to whole units, so 250000.7 becomes 250000.
            BigDecimal price = new BigDecimal(String.valueOf(askRate.getMDEntryPx().getValue())), quantity = Round.floor(new BigDecimal(String.valueOf(askRate.getMDEntrySize().getValue())), 0);

            askRateBandInfo.setContractCurrency(ContractCurrency);
            askRateBandInfo.setContractLowerAmount("1");
            askRateBandInfo.setContractUpperAmount(CheckUpperAmount.setUpperAmount(quantity, cpSpotRate.getFxPriceId()));
            askRateBandInfo.setCounterCurrency(CounterCurrency);
            askRateBandInfo.setCounterLowerAmount("1");
            // The counter-currency limit is size times price, e.g. 1000000 at 1.105 gives 1105000.
            askRateBandInfo.setCounterUpperAmount(quantity.multiply(price));
            askRateBandInfo.setPriceId(askRate.getMDEntryID().getValue());
            askRateBandInfo.setRate(price);
            // The side is not tradable when dealItem marked its entry DELETE or its floored size
            // is under 10000: 9999 is not tradable, 10000 is.
            if (askRate.getMDUpdateAction().getValue() == MDUpdateAction.DELETE
                    || quantity.intValue() < 10000) {
                askTradeble = false;
            }
            askRateBandInfo.setTradable(askTradeble);

            cpSpotRate.setAskBandInfoList(askRateBandInfo);

            // The bid band repeats the ask band's steps with the bid entry and the same price id.
            BigDecimal price1 = new BigDecimal(String.valueOf(bidRate.getMDEntryPx().getValue())), quantity1 = Round.floor(new BigDecimal(String.valueOf(bidRate.getMDEntrySize().getValue())), 0);

            bidRateBandInfo.setContractCurrency(ContractCurrency);
            bidRateBandInfo.setContractLowerAmount("1");
            bidRateBandInfo.setContractUpperAmount(CheckUpperAmount.setUpperAmount(quantity1, cpSpotRate.getFxPriceId()));
            bidRateBandInfo.setCounterCurrency(CounterCurrency);
            bidRateBandInfo.setCounterLowerAmount("1");
            bidRateBandInfo.setCounterUpperAmount(quantity1.multiply(price1));
            bidRateBandInfo.setPriceId(bidRate.getMDEntryID().getValue());
            bidRateBandInfo.setRate(price1);
            if (bidRate.getMDUpdateAction().getValue() == MDUpdateAction.DELETE
                    || quantity1.intValue() < 10000) {
                bidTradeble = false;
            }
            bidRateBandInfo.setTradable(bidTradeble);
            cpSpotRate.setBidBandInfoList(bidRateBandInfo);
            return cpSpotRate;
        } catch (IdGenerateException ide) {
            log.error("SpotPriceUpdate turn to cpSpotRateInfo faild.", ide);
        } catch (Exception e) {
            log.error("Unknown Exception", e);
        }
        return null;
    }
}
