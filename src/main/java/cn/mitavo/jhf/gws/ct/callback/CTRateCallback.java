/*
 * Turns streamed CP quotes into CpSpotRateInfo rates for FX, and separately answers RFQ requests
 * from quotes that reply to them. dealItem logs the raw quote and maps the CP symbol to an FX pair
 * through CTProperty. It then converts the quote into one ask band and one bid band via
 * turnToCpSpotRateInfo and warns about non-positive or crossed rates. The rate is sent through
 * CTService's rate sender when CheckPrice.bugRateCheck accepts it. handleRFQResponse matches a
 * quote to a pending request in CTMessageKeeper by QuoteReqID and sends the result through the
 * shared FXTQSender. Quotes for unknown pairs and failed conversions are dropped after logging.
 */
package cn.mitavo.jhf.gws.ct.callback;

import cn.mitavo.jhf.core.bo.enums.SideEnum;
import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.service.exception.CoreException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTQSender;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.IdGenerateFacade;
import cn.mitavo.jhf.gws.common.util.Round;
import cn.mitavo.jhf.gws.ct.CTService;
import cn.mitavo.jhf.gws.ct.common.CTMessageKeeper;
import cn.mitavo.jhf.gws.ct.common.CTProperty;
import cn.mitavo.jhf.gws.ct.common.MailUtil;

import java.math.BigDecimal;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.fix44.Quote;

/**
 * Description: turn the CP quotes into rates and send them to FX  <br>
 *
 */
public class CTRateCallback extends AsynchCallback {

    private CTMessageKeeper messageKeeper = null;

    private static Log log = LogUtil.getLog(CTRateCallback.class);
    /**
     * Data logger that receives the text of every incoming quote before any check, including
     * quotes that are later dropped.
     */
    private GWDataLogger logger = GWDataLogger.getInstance("CpRate");

    public CTRateCallback(int capacity) {
        super(capacity);
        // Requested only for the side effect of getInstance; the returned logger is not kept.
        GWDataLogger.getInstance("CpTQResponse");
        messageKeeper = CTService.getInstance().getCTControl();
    }

    @Override
    public void dealItem(Object workItem) {
        log.debug("==CTRateCallback#dealItem Begin...==");
        try {
            Quote quote = (Quote) workItem;

            logger.write(quote.toString());
            String CPCurrencyPair = quote.getSymbol().getValue();
            // The map translates CP symbols to FX pair names. A symbol without an entry drops the
            // quote with only a warning.
            String FXCurrencyPair = (String) CTProperty.getCpCurrencyPairs().get(CPCurrencyPair);
            if (FXCurrencyPair == null) {
                log.warn("Unknown Currency Pair Quotes Received! <===> " + CPCurrencyPair);
                return;
            }
            // Null here means the conversion failed or the quote had no prices, and nothing is
            // sent.
            CpSpotRateInfo cpSpotRate = turnToCpSpotRateInfo(quote, FXCurrencyPair);
            if (cpSpotRate != null) {
                // check the rate
                for (int i = 0; i < cpSpotRate.getAskBandInfoList().size(); i++) {
                    // BigDecimal.compareTo returns -1, 0 or 1. So "!= 1" flags a rate of zero or
                    // below, and "== -1" flags an ask below the bid, e.g. ask 1.2340 against bid
                    // 1.2345. The loop walks the ask list and indexes the bid list with the same
                    // i. It only warns; the rate still goes on to bugRateCheck.
                    if (cpSpotRate.getAskBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1
                            || cpSpotRate.getBidBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1
                            || cpSpotRate.getAskBandInfo(i).getRate().compareTo(cpSpotRate.getBidBandInfo(i).getRate())
                            == -1) {
                        log.warn("Invalid Rate Price Value( " + cpSpotRate.toGrossString() + " )");
                    }
                }
                // Check the price
                if (CheckPrice.bugRateCheck(cpSpotRate)) {
                    CTService.getInstance().getRateSender().sendRate(cpSpotRate);
                }
            }

        } catch (JMSException e) {
            log.error("JMS Message send Exception", e);
        } catch (FXMessageException e) {
            log.error("MessageFormat Error", e);
        } catch (Exception e) {
            // Any other exception, including a ClassCastException for a work item that is not a
            // Quote, is logged here, so dealItem does not pass exceptions on.
            log.error("JMS Message send Exception", e);
        }


        log.debug("==CTRateCallback#dealItem End==");

    }

    /**
     * Answers a pending RFQ from a CP quote, using the quote's QuoteReqID to select the stored
     * request in the keeper. A quote with no matching request is ignored without logging. Unlike
     * the RFQ path in CTFXRFQQuoteCallback, there is no connection or expiry check, and the quote
     * is not added to the RFQ map. Failures are only logged, which leaves the request unanswered.
     */
    public void handleRFQResponse(Quote quote) {
        GwQuoteResponseInfo quoteResponse = new GwQuoteResponseInfo();
        try {
            GwQuoteRequestInfo quoteRequest = messageKeeper.getRFQRequests(quote.getQuoteReqID().getValue());

            if (quoteRequest == null) {
                return;
            } else {
                quoteResponse = genQuoteResponse(quote, quoteResponse, quoteRequest);
            }
            // send Quote to FX
            FXTQSender sender = CTService.getInstance().getQuoteResponseSender();
            // Locks the shared sender the same way CTFXRFQQuoteCallback does, so sends from both
            // callbacks do not interleave.
            synchronized (sender) {
                sender.sendTQ(quoteResponse);
            }
        } catch (FieldNotFound fe) {
            log.error("Message from CP error", fe);
        } catch (CoreException e) {
            log.error("JMS Message send Exception", e);
        } catch (FXMessageException e) {
            log.error("JMS Message send Exception", e);
        } catch (JMSException e) {
            log.error("JMS Message send Exception", e);
        }
    }

    /**
     * Fills the passed-in empty response in place. Buy prices only the ask side, sell only the bid
     * side, and any other side value both. A priced side with a missing size or price, or a size
     * of 0, replaces the response with a 1013 error and mails it with GW-CT1407.
     */
    private GwQuoteResponseInfo genQuoteResponse(Quote quote, GwQuoteResponseInfo response, GwQuoteRequestInfo request)
            throws FieldNotFound, CoreException {

        String side = null;
        if (request.getSide() == SideEnum.SIDE_BUY.getValue()) {
            side = "BUY";
        } else if (request.getSide() == SideEnum.SIDE_SELL.getValue()) {
            side = "SELL";
        } else {
            side = "BS";
        }

        if (!side.equalsIgnoreCase("SELL")) {
            if (!quote.isSetOfferSize() || !quote.isSetOfferPx() || quote.getOfferSize().getValue() == 0) {
                //create RFQ error message
                response = generateErrorResponseInfo(request, "1013", GwCPErrorConstant.getErrorMsg("1013"));
                MailUtil.sendRFQResponseSysMail("GW-CT1407", response);
                return response;
            }

            response.setAskPriceId(quote.getQuoteID().getValue());

            // String.valueOf keeps the double's decimal text, so 1.2345 stays 1.2345 instead of
            // its binary expansion. The counter amount below is the rate times the requested
            // amount.
            BigDecimal price = new BigDecimal(String.valueOf(quote.getOfferPx().getValue()));
            response.setAskRate(price);

            response.setCounterAmountAsk(price.multiply(request.getAmount()));
            response.setAskTradable(true);
            response.setValueDate(quote.getSettlDate().getValue());
        }
        if (!side.equalsIgnoreCase("BUY")) {
            if (!quote.isSetBidSize() || !quote.isSetBidPx() || quote.getBidSize().getValue() == 0) {
                //create RFQ error message
                response = generateErrorResponseInfo(request, "1013", GwCPErrorConstant.getErrorMsg("1013"));
                MailUtil.sendRFQResponseSysMail("GW-CT1407", response);
                return response;
            }

            response.setBidPriceId(quote.getQuoteID().getValue());

            BigDecimal price = new BigDecimal(String.valueOf(quote.getBidPx().getValue()));
            response.setBidRate(price);

            response.setCounterAmountBid(price.multiply(request.getAmount()));
            response.setBidTradable(true);
            response.setValueDate(quote.getSettlDate().getValue());
        }

        response.setTimeQuoteId(request.getTimeQuoteId());
        response.setCounterpartyId(request.getCounterpartyId());
        response.setCurrencyPair(request.getCurrencyPair());
        response.setSide(request.getSide());
        response.setAmount(request.getAmount());
        response.setSuccessFlag(true);
        response.setTradeDate(ServiceFactory.getCoreService().getFrontDate());
        response.setMessageTime(DateHelper.getTodaysDate());

        // Only the request's fields and the front date are added after the sides; the trade date
        // does not come from the quote.
        return response;

    }

    /**
     * Same failed-response builder as in CTFXRFQQuoteCallback: the request's identity fields plus
     * code and message, or null if building throws.
     */
    private GwQuoteResponseInfo generateErrorResponseInfo(GwQuoteRequestInfo request, String errorCode,
                                                          String errorMsg) {
        GwQuoteResponseInfo response = new GwQuoteResponseInfo();
        try {
            response.setTimeQuoteId(request.getTimeQuoteId());
            response.setCounterpartyId(request.getCounterpartyId());
            response.setCurrencyPair(request.getCurrencyPair());
            response.setSide(request.getSide());
            response.setAmount(request.getAmount());
            response.setSuccessFlag(false);
            response.setErrorCode(errorCode);
            response.setErrorMsg(errorMsg);
            response.setMessageTime(DateHelper.getTodaysDate());
        } catch (Exception e) {
            log.error("create response info error.", e);
            response = null;
        }

        return response;
    }

    /**
     * Builds a rate with exactly one ask band and one bid band from the quote's offer and bid
     * fields. Both bands have lower amounts of "0", and the rate gets a generated FX price id.
     * Returns null when prices are absent or id generation fails. It also returns null when a
     * quote field is missing, because quickfix getters raise FieldNotFound, which the catch-all
     * turns into null.
     */
    private CpSpotRateInfo turnToCpSpotRateInfo(Quote quote, String fxCurrencyPair) {
        CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();
        try {
            boolean askTradeble = true, bidTradeble = true;
            RateBandInfo askRateBandInfo = new RateBandInfo(), bidRateBandInfo = new RateBandInfo();

            cpSpotRate.setCounterPartyId(CTProperty.COUNTERPARTY_ID);
            cpSpotRate.setUsualable(true);
            cpSpotRate.setCurrencyPair(fxCurrencyPair);
            cpSpotRate.setMessageTime(DateHelper.getTodaysDate());
            // Assumes a fixed layout with currencies at positions 0-2 and 4-6, so "EUR/USD" gives
            // EUR and USD. A shorter name throws, and the method returns null.
            String ContractCurrency = fxCurrencyPair.substring(0, 3);
            String CounterCurrency = fxCurrencyPair.substring(4, 7);

            // QuoteType 0 is an indicative quote in FIX 4.4, so both bands are still built but
            // marked non-tradable.
            if (quote.getQuoteType().getValue() == 0) {
                bidTradeble = false;
                askTradeble = false;
            }
            if (quote.getOfferPx() != null && quote.getBidPx() != null) {
                BigDecimal price = new BigDecimal(String.valueOf(quote.getOfferPx().getValue()));
                // The offer size goes through Round.floor with argument 0 to form the band's upper
                // amount. The counter upper amount is that quantity times the rate, e.g. quantity
                // 1000000 and rate 1.2345 give 1234500.0000.
                BigDecimal quantity = Round.floor(new BigDecimal(String.valueOf(quote.getOfferSize().getValue())), 0);

                askRateBandInfo.setContractCurrency(ContractCurrency);
                askRateBandInfo.setContractLowerAmount("0");
                askRateBandInfo.setContractUpperAmount(quantity);
                askRateBandInfo.setCounterCurrency(CounterCurrency);

                askRateBandInfo.setCounterLowerAmount("0");
                askRateBandInfo.setCounterUpperAmount(quantity.multiply(price));
                askRateBandInfo.setPriceId(quote.getQuoteID().getValue());
                askRateBandInfo.setRate(price);
                // A zero offer size makes only the ask band non-tradable; the bid size is checked
                // the same way below.
                if (quote.getOfferSize().getValue() == 0)
                    askTradeble = false;
                askRateBandInfo.setTradable(askTradeble);
                askRateBandInfo.setValueDate(quote.getSettlDate().getValue());
                cpSpotRate.setAskBandInfoList(askRateBandInfo);


                BigDecimal price1 = new BigDecimal(String.valueOf(quote.getBidPx().getValue()));
                BigDecimal quantity1 = Round.floor(new BigDecimal(String.valueOf(quote.getBidSize().getValue())), 0);

                bidRateBandInfo.setContractCurrency(ContractCurrency);
                bidRateBandInfo.setContractLowerAmount("0");
                bidRateBandInfo.setContractUpperAmount(quantity1);
                bidRateBandInfo.setCounterCurrency(CounterCurrency);

                bidRateBandInfo.setCounterLowerAmount("0");
                bidRateBandInfo.setCounterUpperAmount(quantity1.multiply(price1));
                bidRateBandInfo.setPriceId(quote.getQuoteID().getValue());
                bidRateBandInfo.setRate(price1);
                if (quote.getBidSize().getValue() == 0)
                    bidTradeble = false;
                bidRateBandInfo.setTradable(bidTradeble);
                bidRateBandInfo.setValueDate(quote.getSettlDate().getValue());
                cpSpotRate.setBidBandInfoList(bidRateBandInfo);
                // The FX price id is generated only after both bands are set, so an
                // IdGenerateException discards the whole rate.
                cpSpotRate.setFxPriceId(IdGenerateFacade.getFxPriceIdForCT());

            } else {
                log.warn("Quote Price is null!");
                return null;
            }
            return cpSpotRate;
        } catch (IdGenerateException e) {
            log.error("Quote turn to cpSpotRateInfo faild.", e);
        } catch (Exception e) {
            log.error("Unknown Exception", e);
        }
        // Reached only after one of the exceptions above has been caught and logged.
        return null;
    }

}
