/*
 * Turns counterparty FIX 4.2 Quote messages into CpSpotRateInfo rates and passes them to the MS
 * rate sender. dealItem takes one Quote and maps its symbol to an internal currency pair. It
 * stores the quote in the shared MSMessageKeeper bid map, ask map or both, and once both sides of
 * a pair are cached it builds a rate with turnToCpSpotRateInfo. Rates that pass
 * CheckPrice.bugRateCheck are sent. For USD/JPY, a static counter on MSService also triggers a
 * fixed buy order request through sendRequestInfo2MS each time the counter passes
 * MSProperty.initSendNum.
 */
package cn.mitavo.jhf.gws.ms.callback;

import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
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
import cn.mitavo.jhf.gws.ms.MSService;
import cn.mitavo.jhf.gws.ms.common.MSMessageKeeper;
import cn.mitavo.jhf.gws.ms.common.MSProperty;

import java.math.BigDecimal;
import java.util.UUID;

import org.apache.commons.logging.Log;

import quickfix.field.BidPx;
import quickfix.field.OfferPx;
import quickfix.fix42.Quote;

/**
 * Description: ms_gw_stream_callback
 */
public class MSRateCallback extends AsynchCallback {

    /**
     * Shared keeper from MSService that holds the latest bid and ask Quote per pair, so a quote
     * from an earlier call can pair with the current one.
     */
    private MSMessageKeeper messageKeeper = null;
    private static Log log = LogUtil.getLog(MSRateCallback.class);

    /* Gross Rate Price logger */
    private GWDataLogger logger = GWDataLogger.getInstance("CpRate");

    /**
     * The keeper is fetched from MSService when the callback is built, so MSService must be ready
     * before this constructor runs; queueSize goes to AsynchCallback unchanged.
     */
    public MSRateCallback(int queueSize) {
        super(queueSize);
        messageKeeper = MSService.getInstance().getMSControl();
    }

    /**
     * Handle one queued Quote: cache its bid/ask side and, once both sides exist,
     * convert and send the rate.
     *
     * @param data
     */
    public void dealItem(Object data) {
        log.debug("==MSRateCallback#dealItem Begin...==");
        try {
            // An item that is not a Quote throws ClassCastException here; the generic catch logs
            // it and the item is dropped.
            Quote rate1 = (Quote) data;

            // The raw quote is written to the CpRate data log before any mapping or filtering, so
            // even unknown pairs appear there.
            logger.write(rate1.toString());

            String CPCurrencyPair = rate1.getSymbol().getValue();
            // Counterparty symbols are translated through the configured pair map; a symbol
            // without an entry is dropped after a warning and nothing is cached for it.
            String FXCurrencyPair = MSProperty.getCpCurrencyPairs().get(CPCurrencyPair);
            if (FXCurrencyPair == null) {
                // Normally it will not happens, but for case...
                log.warn("Unknown Currency Pair Quotes Received! <===> " + CPCurrencyPair);
                return;
            }

            Quote rate2 = null;

            // A single Quote carrying both BidPx and OfferPx is stored as both the bid and the ask
            // side; each put replaces the previous quote for that pair.
            if (rate1.isSet(new BidPx())) {
                log.info("RateBidMap FXCurrencyPair=" + FXCurrencyPair + ",rate1=" + rate1);
                messageKeeper.getRateBidMap().put(FXCurrencyPair, rate1);
            }

            if (rate1.isSet(new OfferPx())) {
                log.info("RateAskMap FXCurrencyPair=" + FXCurrencyPair + ",rate1=" + rate1);
                messageKeeper.getRateAskMap().put(FXCurrencyPair, rate1);
            }

            // 获取对应货币对的Bid和Ask报价
            rate1 = messageKeeper.getRateBidMap().get(FXCurrencyPair);
            // rate1 has just been replaced by the cached bid quote, which may come from an earlier
            // message than the one being handled; rate2 is the cached ask quote.
            rate2 = messageKeeper.getRateAskMap().get(FXCurrencyPair);

            // 如果双方的报价都已经存在，那么转换报价并发送到MS
            if (rate1 != null && rate2 != null) {
                // Until both maps hold the pair, each message only updates the cache and ends in
                // the else branch log below.
                CpSpotRateInfo rateInfo = turnToCpSpotRateInfo(rate1, rate2, FXCurrencyPair);
                // 转换失败时不发送
                if (rateInfo != null) {

                    // 价格不大于0或ask小于bid的档位只记录日志
                    for (int i = 0; i < rateInfo.getAskBandInfoList().size(); i++) {
                        // compareTo(...) != 1 means the rate is zero or negative; for ask 110.20
                        // and bid 110.25 the third test returns -1. Such bands are only logged and
                        // still reach the bug-rate check. Bid bands are read at the same index as
                        // ask bands.
                        if (rateInfo.getAskBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1
                                || rateInfo.getBidBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1
                                || rateInfo.getAskBandInfo(i).getRate().compareTo(rateInfo.getBidBandInfo(i).getRate()) == -1) {
                            log.info("Invalid Rate Price Value( " + rateInfo.toGrossString() + " )");
                        }
                    }

                    // 行情异常值过滤
                    if (CheckPrice.bugRateCheck(rateInfo)) {
                        // Only the bugRateCheck result decides whether the rate is sent; the
                        // logging loop above blocks nothing.
                        MSService.getInstance().getRateSender().sendRate(rateInfo);
                    }

                    //返回行情超过initSendNum次后,Client端发起一个Order
                    if ("USD/JPY".equals(rate1.getSymbol().getValue())) {
                        // The symbol tested above is the counterparty symbol of the cached bid
                        // quote, not FXCurrencyPair, and the counter is a static field on
                        // MSService.
                        MSService.sentRequestFlg++;
                        log.info(rate1.getSymbol().getValue() + ",sentRequestFlg=" + MSService.sentRequestFlg);
                        // With initSendNum = 5, the sixth counted update sends an order and resets
                        // the counter to 0, so an order follows every sixth update.
                        if (MSService.sentRequestFlg > MSProperty.initSendNum) {
                            MSService.sentRequestFlg = 0;
                            // rate2 is the cached ask-side quote here. Its OfferPx and QuoteID are
                            // used for the order request.
                            sendRequestInfo2MS(String.valueOf(rate2.getOfferPx().getValue()), rate2.getQuoteID().getValue());
                        }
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
            // Any other exception, such as a missing field thrown by a quickfix getter, is logged
            // here; dealItem never rethrows.
            log.error("JMS Message send Exception", e);
        }
        log.debug("==MSRateCallback#dealItem End==");
    }

    /**
     * 转换quickfix.fix42.Quote 为 CpSpotRateInfo
     *
     * @param bidRate 买入行情
     * @param askRate 卖出行情
     * @return
     */
    private CpSpotRateInfo turnToCpSpotRateInfo(Quote bidRate, Quote askRate, String fxCurrencyPair) {

        // Builds one ask band from askRate and one bid band from bidRate, splitting the pair by
        // position: "USD/JPY" gives contract "USD" from 0–3 and counter "JPY" from 4–7. Any
        // exception, including a missing quote field or an id generation failure, is logged and
        // null is returned, which dealItem treats as nothing to send.
        CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();

        try {
            // Both sides start tradable and are switched off only when the quoted size is exactly
            // zero.
            boolean bidTradeble = true;
            boolean askTradeble = true;

            // 卖方报价
            RateBandInfo askRateBandInfo = new RateBandInfo();
            // 买方报价
            RateBandInfo bidRateBandInfo = new RateBandInfo();

            // CP ID
            cpSpotRate.setCounterPartyId(MSProperty.COUNTERPARTY_ID);

            //是否有效报价
            cpSpotRate.setUsualable(true);

            // 通貨ペア(XXX/YYY)
            cpSpotRate.setCurrencyPair(fxCurrencyPair);

            // 報価時刻
            cpSpotRate.setMessageTime(DateHelper.getTodaysDate());

            // 通貨コード
            String ContractCurrency = fxCurrencyPair.substring(0, 3);
            // カウンター通貨コード
            String CounterCurrency = fxCurrencyPair.substring(4, 7);

            // 为报价做一个ID
            cpSpotRate.setFxPriceId(IdGenerateFacade.getFxPriceIdForMS());

            /*ASK PRICE*/
            // 価格(Ask)
            BigDecimal price = new BigDecimal(String.valueOf(askRate.getOfferPx().getValue()));
            // 売り注文1単位の通貨量
            BigDecimal quantity = Round.floor(new BigDecimal(String.valueOf(askRate.getOfferSize().getValue())), 0);

            //通貨コード
            askRateBandInfo.setContractCurrency(ContractCurrency);
            //下限通貨量
            askRateBandInfo.setContractLowerAmount("0");
            //上限通貨量
            askRateBandInfo.setContractUpperAmount(CheckUpperAmount.setUpperAmount(quantity, cpSpotRate.getFxPriceId()));
            //	リファレンスレートの通貨コード
            askRateBandInfo.setCounterCurrency(CounterCurrency);
            //下限リファレンスレート
            askRateBandInfo.setCounterLowerAmount("0");
            //上限リファレンスレート
            askRateBandInfo.setCounterUpperAmount(quantity.multiply(price));
            //プライスID
            askRateBandInfo.setPriceId(askRate.getQuoteID().getValue());
            //	レート
            askRateBandInfo.setRate(price);
            //	取引可能 true：取引可能 false：取引不可能
            if (askRate.getOfferSize().getValue() == 0) {
                // A zero offer size marks the ask band untradable, but the band is still built,
                // and its upper amounts come from a zero quantity.
                askTradeble = false;
            }
            askRateBandInfo.setTradable(askTradeble);
            // 約定後の決済日
            askRateBandInfo.setValueDate(askRate.getFutSettDate().getValue());

            // Prices are built from String.valueOf(double), so the BigDecimal keeps the printed
            // decimal such as 110.25 rather than the binary expansion. The counter upper amount is
            // quantity times price, e.g. 1000000 × 110.25 = 110250000.00.
            cpSpotRate.setAskBandInfoList(askRateBandInfo);

            // Bid相关行情
            BigDecimal price1 = new BigDecimal(String.valueOf(bidRate.getBidPx().getValue()));
            // 買い注文1単位の通貨量
            BigDecimal quantity1 = Round.floor(new BigDecimal(String.valueOf(bidRate.getBidSize().getValue())), 0);

            //	通貨コード
            bidRateBandInfo.setContractCurrency(ContractCurrency);
            //下限通貨量
            bidRateBandInfo.setContractLowerAmount("0");
            //上限通貨量
            bidRateBandInfo.setContractUpperAmount(CheckUpperAmount.setUpperAmount(quantity1, cpSpotRate.getFxPriceId()));
            //	リファレンスレートの通貨コード
            bidRateBandInfo.setCounterCurrency(CounterCurrency);
            //下限リファレンスレート
            bidRateBandInfo.setCounterLowerAmount("0");
            //上限リファレンスレート
            bidRateBandInfo.setCounterUpperAmount(quantity1.multiply(price1));
            //プライスID
            bidRateBandInfo.setPriceId(bidRate.getQuoteID().getValue());
            //	レート
            bidRateBandInfo.setRate(price1);
            //	取引可能 true：取引可能 false：取引不可能
            if (bidRate.getBidSize().getValue() == 0) {
                // Same zero-size rule for the bid side, tested on BidSize.
                bidTradeble = false;
            }

            bidRateBandInfo.setTradable(bidTradeble);
            // 約定後の決済日
            bidRateBandInfo.setValueDate(bidRate.getFutSettDate().getValue());

            // Both bands share the FxPriceId generated earlier, which is also passed to
            // CheckUpperAmount for each side.
            cpSpotRate.setBidBandInfoList(bidRateBandInfo);

            return cpSpotRate;

        } catch (IdGenerateException e) {
            log.error("SpotPriceUpdate turn to cpSpotRateInfo faild.", e);
        } catch (Exception e) {
            log.error("Unknown Exception", e);
        }

        // Reached only after one of the catches above has logged the failure.
        return null;
    }

    /**
     * Send Request To MS
     */
    private void sendRequestInfo2MS(String newRate, String quoteID) {
        try {
            // The sender for the order request queue is looked up on every call.
            SimpleSender sender = SimpleSender.getInstance("queue/gwMSOrderRequestQueue");

            GwCpTradeRequestInfo tradeRequest = new GwCpTradeRequestInfo();

            // The request reuses the cached ask quote's QuoteID and OfferPx. Side 1 is what
            // FixUtil.genNewOrder turns into Side.BUY, and a fresh UUID becomes the cover id.
            tradeRequest.setPriceId(quoteID);
            tradeRequest.setCpCoverId(UUID.randomUUID().toString());
            tradeRequest.setCurrencyPair("USD/JPY");
            tradeRequest.setSide(1);
            // Amount and pair are fixed: 10000 of USD/JPY on each triggered request.
            tradeRequest.setAmount("10000");
            tradeRequest.setRate(newRate);

            sender.sendMessage(tradeRequest);
            log.info("tradeRequest=" + tradeRequest);
        } catch (JMSException e) {
            // The error is logged, and nothing is rethrown.
            log.error("Order Request JMS Message send Exception", e);
        }
    }

}
