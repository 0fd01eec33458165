/*
 * Turns counterparty Quote messages into CpSpotRateInfo rates and forwards them through
 * CSService's rate sender. Each quote is logged raw, checked for delay against its SendingTime,
 * and mapped from the counterparty symbol to an FX pair. It is then cached in the keeper's bid or
 * ask map by the side it carries. A rate is built only once both sides exist, pairing the latest
 * cached bid quote with the latest cached ask quote. The rate is logged if a band looks
 * non-positive or inverted, and sent only if CheckPrice.bugRateCheck accepts it.
 */
package cn.mitavo.jhf.gws.cs.callback;

import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.IdGenerateFacade;
import cn.mitavo.jhf.gws.common.util.Round;
import cn.mitavo.jhf.gws.cs.CSService;
import cn.mitavo.jhf.gws.cs.common.CSMessageKeeper;
import cn.mitavo.jhf.gws.cs.common.CSProperty;
import cn.mitavo.jhf.gws.cs.common.FixUtil;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.logging.Log;

import quickfix.field.BidPx;
import quickfix.field.OfferPx;
import quickfix.field.QuoteID;
import quickfix.field.QuoteReqID;
import quickfix.field.QuoteStatus;
import quickfix.field.SendingTime;
import quickfix.fix42.Quote;
import quickfix.fix42.QuoteAcknowledgement;

/**
 * <p>
 * Description:处理CS报价消息<br>
 * 读取从CS发送的报价信息，经过处理后发送给MBG<br>
 */

public class CSRateCallback extends AsynchCallback {

    private CSMessageKeeper messageKeeper = null;
    private static Log log = LogUtil.getLog(CSRateCallback.class);
    private AckOperate ackOperate;
    /**
     * Every raw quote is written to the "CpRate" data log before any filtering, so stale quotes
     * and unknown pairs are still recorded.
     */
    private GWDataLogger logger=GWDataLogger.getInstance("CpRate");

    public CSRateCallback(int threads) {
        super(threads);
        ackOperate = new AckOperate();
        messageKeeper = CSService.getInstance().getCSControl();
    }

    @Override
    public void dealItem(Object workItem) {
        log.debug("==CSRateCallback#dealItem Begin...==");

        try {

            Quote rate2 = null;
            Quote rate1 = (Quote) workItem;
            logger.write(rate1.toString());
            
            Date sendTime = rate1.getHeader().getField(new SendingTime())
                    .getValue();
            Date nowTime = new Date();
            // Delay is local clock minus the counterparty's SendingTime in milliseconds, so clock
            // skew between hosts shifts it. For example, a quote processed 1500 ms after sending
            // warns only if RateCheckInterval is below 1500, and processing continues either way.
            if (nowTime.getTime() - sendTime.getTime() > CSProperty.RateCheckInterval) {
                log.warn("QuoteMessage's dealy time is over" + rate1);
            }

            // 获取Symbol及对应的交易货币品种
            String CPCurrencyPair = rate1.getSymbol().getValue();
            // A symbol absent from the counterparty-to-FX table returns before touching the
            // caches.
            String FXCurrencyPair = (String) CSProperty.getCpCurrencyPairs().get(
                    CPCurrencyPair);

            if (FXCurrencyPair == null) {
                log.warn("Unknown Currency Pair Quotes Received! <===> "
                        + CPCurrencyPair);
                return;
            }

            // A two-sided quote fills both caches at once, while a one-sided quote replaces only
            // its side and leaves the other side's last quote in place.
            if (rate1.isSet(new BidPx())) {
                messageKeeper.getRateBidMap().put(FXCurrencyPair, rate1);
            }
            if (rate1.isSet(new OfferPx())) {
                messageKeeper.getRateAskMap().put(FXCurrencyPair, rate1);
            }
            // Both sides are reread from the caches, so this quote is paired with the newest
            // opposite-side quote, which may be older and carry a different QuoteID.
            rate1 = (Quote) messageKeeper.getRateBidMap().get(FXCurrencyPair);
            rate2 = (Quote) messageKeeper.getRateAskMap().get(FXCurrencyPair);

            // Nothing is sent for a pair until both sides have arrived; after the status callback
            // clears the cache, this waits again.
            if (rate1 != null && rate2 != null) {
                /*
                 * 有买入、卖出，
                 */
                CpSpotRateInfo rateInfo = turnToCpSpotRateInfo(rate1, rate2,
                        FXCurrencyPair);
                if (rateInfo != null) {
                    //报价错误检查
                	for(int i=0;i<rateInfo.getAskBandInfoList().size();i++){
                        // compareTo != 1 catches a zero or negative rate, and compareTo == -1
                        // catches ask below bid, e.g. ask 1.1000 with bid 1.1002. This only logs,
                        // and bid band i is read by the ask index.
                        if (rateInfo.getAskBandInfo(i).getRate()
                                .compareTo(new BigDecimal(0)) != 1
                                || rateInfo.getBidBandInfo(i).getRate()
                                        .compareTo(new BigDecimal(0)) != 1
                                || rateInfo
                                        .getAskBandInfo(i).getRate()
                                        .compareTo(
                                                rateInfo
                                                        .getBidBandInfo(i).getRate()) == -1) {
                            log.info("Invalid Rate Price Value( "
                                    + rateInfo.toGrossString() + " )");
                        }
                	}
                    // The only gate on sending; a rate that failed the checks above is still sent
                    // if this accepts it.
                    if (CheckPrice.bugRateCheck(rateInfo)) {
                        CSService.getInstance().getRateSender().sendRate(
                                rateInfo);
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
        log.debug("==CSRateCallback#dealItem End==");
    }

    /**
     * Builds the ask band from the ask quote's offer fields and the bid band from the bid quote's
     * bid fields. It returns null on any exception, including a missing field or an ID generation
     * failure, and dealItem then skips sending.
     */
    private CpSpotRateInfo turnToCpSpotRateInfo(Quote bidRate,
            Quote askRate, String fxCurrencyPair) {
        CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();
        try {
            boolean bidTradeble = true;
            boolean askTradeble = true;
            RateBandInfo askRateBandInfo = new RateBandInfo();
            RateBandInfo bidRateBandInfo = new RateBandInfo();

            cpSpotRate.setCounterPartyId(CSProperty.COUNTERPARTY_ID);
            cpSpotRate.setUsualable(true);
            cpSpotRate.setCurrencyPair(fxCurrencyPair);
            cpSpotRate.setMessageTime(DateHelper.getTodaysDate());

            // Expects a seven-character pair with a separator at index 3, such as EUR/USD giving
            // EUR and USD; a shorter string throws and yields null.
            String ContractCurrency = fxCurrencyPair.substring(0, 3);
            String CounterCurrency = fxCurrencyPair.substring(4, 7);

            // 买入
            BigDecimal price = new BigDecimal(
                    String.valueOf(askRate.getOfferPx().getValue()));
            BigDecimal quantity = Round.floor(new BigDecimal(
                    String.valueOf(askRate.getOfferSize().getValue())),
                    0);

            askRateBandInfo.setContractCurrency(ContractCurrency);
            askRateBandInfo.setContractLowerAmount("0");
            // 交易量等于报价量
            askRateBandInfo.setContractUpperAmount(quantity);
            askRateBandInfo.setCounterCurrency(CounterCurrency);
            askRateBandInfo.setCounterLowerAmount("0");
            // The counter-currency limit is size times price, e.g. 1000000 at 1.1 gives 1100000.
            askRateBandInfo.setCounterUpperAmount(quantity.multiply(price));
            // Each band takes its own quote's QuoteID, so the two bands can carry different IDs
            // when the sides came from separate quotes.
            askRateBandInfo.setPriceId(askRate.getQuoteID().getValue());
            askRateBandInfo.setRate(price);
            // A zero size marks the band untradable, but it is still priced and passed on.
            if (askRate.getOfferSize().getValue() == 0) {
                askTradeble = false;
            }
            askRateBandInfo.setTradable(askTradeble);
            askRateBandInfo.setValueDate(askRate.getFutSettDate().getValue());

            cpSpotRate.setAskBandInfoList(askRateBandInfo);

            // 卖出
            BigDecimal price1 = new BigDecimal(
                    String.valueOf(bidRate.getBidPx().getValue()));
            BigDecimal quantity1 = Round.floor(new BigDecimal(
                    String.valueOf(bidRate.getBidSize().getValue())),
                    0);

            bidRateBandInfo.setContractCurrency(ContractCurrency);
            bidRateBandInfo.setContractLowerAmount("0");
            // 交易量等于报价量
            bidRateBandInfo.setContractUpperAmount(quantity1);
            bidRateBandInfo.setCounterCurrency(CounterCurrency);
            bidRateBandInfo.setCounterLowerAmount("0");
            bidRateBandInfo.setCounterUpperAmount(quantity1.multiply(price1));
            bidRateBandInfo.setPriceId(bidRate.getQuoteID().getValue());
            bidRateBandInfo.setRate(price1);
            if (bidRate.getBidSize().getValue() == 0) {
                bidTradeble = false;
            }
            bidRateBandInfo.setTradable(bidTradeble);
            bidRateBandInfo.setValueDate(bidRate.getFutSettDate().getValue());

            cpSpotRate.setBidBandInfoList(bidRateBandInfo);
            // The FX price ID is generated last, after both bands are set; its failure discards
            // the whole rate.
            cpSpotRate.setFxPriceId(IdGenerateFacade.getFxPriceIdForCS());
        } catch (IdGenerateException e) {
            cpSpotRate = null;
            log.error("SpotPriceUpdate turn to cpSpotRateInfo faild.", e);
        } catch (Exception e) {
            cpSpotRate = null;
            log.error("Unknown Exception", e);
        }
        return cpSpotRate;
    }

    /**
     * Sends a QuoteAcknowledgement echoing a quote's QuoteReqID and QuoteID with QuoteStatus 0.
     * Null items are ignored and send failures are only logged; its worker count comes from
     * CSProperty.TRADE_COUNT.
     */
    private static class AckOperate extends AsynchCallback {

        public AckOperate() {
            super(CSProperty.TRADE_COUNT);
        }

        public void dealItem(Object msg) {
            if (msg != null) {
                try {
                    Quote rate = (Quote) msg;
                    QuoteAcknowledgement ac = new QuoteAcknowledgement();
                    ac.setField(new QuoteReqID(rate.getQuoteReqID().getValue()));
                    ac.setField(new QuoteID(rate.getQuoteID().getValue()));
                    ac.setField(new QuoteStatus(0));
                    FixUtil.sendQuoteMessage(ac);
                    log.info("Price Ackonwledge:" + ac.toString());
                } catch (Exception e) {
                    log.error("JMS Message send Exception", e);
                }
            }
        }
    }
}
