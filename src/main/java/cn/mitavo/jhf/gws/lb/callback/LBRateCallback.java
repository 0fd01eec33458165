/*
 * Turns counterparty FIX Quote messages into internal rate objects and RFQ responses. Streaming
 * quotes come in through dealItem. It maps the FIX symbol to an internal pair, builds one ask band
 * and one bid band via turnToCpSpotRateInfo, and rejects non-positive or crossed prices. It can
 * also screen band 0 through the bug rate checker before handing the rate to the rate sender. RFQ
 * answers go through handleRFQResponse, which matches the quote to a stored request in the shared
 * LBMessageKeeper, builds a priced or an error response with genQuoteResponse and sends it;
 * failures along both paths are logged rather than thrown to the caller.
 */
package cn.mitavo.jhf.gws.lb.callback;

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
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.IdGenerateFacade;
import cn.mitavo.jhf.gws.common.util.Round;
import cn.mitavo.jhf.gws.lb.LBService;
import cn.mitavo.jhf.gws.lb.common.GwErrorCodeHelper;
import cn.mitavo.jhf.gws.lb.common.LBMessageKeeper;
import cn.mitavo.jhf.gws.lb.common.LBProperty;
import cn.mitavo.jhf.gws.lb.common.MailUtil;
import cn.mitavo.jhf.ratecheck.bugrate.bean.CpBaseBean;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.fix44.Quote;

public class LBRateCallback extends AsynchCallback {

    /**
     * Shared keeper from LBService that holds the outstanding RFQ requests, looked up by
     * QuoteReqID in handleRFQResponse.
     */
    private LBMessageKeeper messageKeeper = null;
    private static Log log = LogUtil.getLog(LBRateCallback.class);
    private GWDataLogger logger;
    private GWDataLogger requestLog;

    /**
     * threadCount is passed to AsynchCallback, which later hands each queued item to dealItem;
     * LBService must already be initialised because the keeper is fetched from it here.
     */
    public LBRateCallback(int threadCount) {
        super(threadCount);
        this.logger = GWDataLogger.getInstance("CpRate");
        this.requestLog = GWDataLogger.getInstance("CpTQResponse");
        this.messageKeeper = LBService.getInstance().getLBControl();
    }

    @Override
    public void dealItem(Object item) {
        log.debug("==LBRateCallback#dealItem Begin...==");
        try {
            // The item must be a FIX 4.4 Quote; any other type throws ClassCastException, which
            // the last catch logs as GAL0005.
            Quote quote = (Quote) item;
            logger.write(quote.toString());

            String CPCurrencyPair = quote.getSymbol().getValue(); // currency pair
            // Maps the counterparty symbol to the internal pair name; a symbol absent from the
            // configured map gives null, and the quote is dropped after a warning.
            String FXCurrencyPair = (String) LBProperty.getCpCurrencyPairs().get(CPCurrencyPair);
            if (FXCurrencyPair == null) {
                log.warn("Unknown Currency Pair Quotes Received! <===> " + CPCurrencyPair);
                return;
            }

            // convert quote to a price object
            CpSpotRateInfo rateInfo = turnToCpSpotRateInfo(quote, FXCurrencyPair);
            // rate verify;
            if (rateInfo != null) {
                for (int i = 0; i < rateInfo.getAskBandInfoList().size(); i++) {
                    // A band is rejected when ask or bid is zero or negative (compareTo is not 1),
                    // or when ask is below bid, for example ask 1.2340 with bid 1.2345; equal ask
                    // and bid pass. The thrown FXMessageException is logged as GAL0006 and nothing
                    // is sent.
                    if (rateInfo.getAskBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1
                            || rateInfo.getBidBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1
                            || rateInfo.getAskBandInfo(i).getRate().compareTo(rateInfo.getBidBandInfo(i).getRate()) == -1) {
                        log.warn("Invalid Rate Price Value( " + rateInfo.toGrossString() + " )");
                        throw new FXMessageException("Invalid Rate Price Value");
                    }
                }

                // The switch matches "true" in any case. In this branch only band 0 is copied into
                // the bean, and the rate is sent only when the bug rate check passes it.
                if (LBProperty.BugRateSwitchValue.compareToIgnoreCase("true") == 0) {
                    // Only band 0 is copied into the bean, so the check sees the top band alone;
                    // with the single band built by turnToCpSpotRateInfo that is the whole price.
                    CpBaseBean bean = new CpBaseBean();
                    bean.setBank("LB");
                    bean.setCp(rateInfo.getCurrencyPair());
                    bean.setCpSpotRateId(rateInfo.getFxPriceId());
                    bean.setMsgTime(rateInfo.getMessageTime());
                    bean.setAsk(rateInfo.getAskBandInfo(0).getRate());
                    bean.setBid(rateInfo.getBidBandInfo(0).getRate());
                    // A rate that fails the check is not sent, and nothing is logged here.
                    if (LBService.getInstance().getBugrate().check(bean)) {
                        LBService.getInstance().getRateSender().sendRate(rateInfo);
                    }
                } else {
                    // send out the price object
                    LBService.getInstance().getRateSender().sendRate(rateInfo);
                }
            }

        } catch (JMSException e) { // JMS Exception from Sender
            log.error(GwErrorCodeHelper.getMessage("GAL0005"), e);
        } catch (FXMessageException e) { // exception from quote convertor
            log.error(GwErrorCodeHelper.getMessage("GAL0006"), e);
        } catch (Exception e) { // other exception
            log.error(GwErrorCodeHelper.getMessage("GAL0005"), e);
        }
        log.debug("==LBRateCallback#dealItem End==");
    }


    /**
     * Sends the response for an RFQ quote whose request is still known.
     */
    public void handleRFQResponse(Quote quoteResponse) {

        // Starts as an empty response; genQuoteResponse either fills this object or returns a
        // fresh error response in its place.
        GwQuoteResponseInfo response = new GwQuoteResponseInfo();
        try {
            //************************************************************************************//
            //【The received QuoteRequestID does not collect, the Quote response will be discarded】 //
            //************************************************************************************//
            GwQuoteRequestInfo request = messageKeeper.getRFQRequests(quoteResponse.getQuoteReqID().getValue());
            // A quote whose QuoteReqID has no stored request is discarded without logging.
            if (request == null) {
                return;
            }

            response = genQuoteResponse(quoteResponse, response, request);

            FXTQSender sender = LBService.getInstance().getQuoteResponseSender();
            // Sends are serialised on the shared sender object, the same lock the subscribe
            // callback takes before sending.
            synchronized (sender) {
                sender.sendTQ(response);
            }
        } catch (FieldNotFound e) {
            log.error(GwErrorCodeHelper.getMessage("GAL0011"), e);
        } catch (CoreException e) {
            log.error(GwErrorCodeHelper.getMessage("GAL0005"), e);
        } catch (FXMessageException e) {
            log.error(GwErrorCodeHelper.getMessage("GAL0005"), e);
        } catch (JMSException e) {
            log.error(GwErrorCodeHelper.getMessage("GAL0005"), e);
        }

    }

    /**
     * Generate Quote response information.
     *
     * @param quoteResponse
     * @param response
     * @param request
     * @return
     * @throws FieldNotFound
     * @throws CoreException
     */
    private GwQuoteResponseInfo genQuoteResponse(Quote quoteResponse, GwQuoteResponseInfo response, GwQuoteRequestInfo request)
            throws FieldNotFound, CoreException {

        // The request side decides which legs are built: buy fills only the ask, sell only the
        // bid, and any other value fills both, so a two-way request fails if either leg is
        // missing.
        String side = null;
        if (request.getSide() == SideEnum.SIDE_BUY.getValue())
            side = "BUY";
        else if (request.getSide() == SideEnum.SIDE_SELL.getValue())
            side = "SELL";
        else
            side = "BS";

        //******************************
        //************Ask***************
        //******************************
        if (!side.equalsIgnoreCase("SELL")) {
            // TQ is error
            if (quoteResponse.getOfferSize().getValue() == 0d || quoteResponse.getOfferPx() == null) {
                // A zero offer size or an absent offer price turns the whole answer into a 1013
                // error response, which is mailed and returned at once, so no bid leg is built.
                response = generateErrorResponseInfo(request, "1013", GwCPErrorConstant.getErrorMsg("1013"));
                MailUtil.sendRFQResponseSysMail("GW-LB1407", response);
                return response;
            } else {
                response.setAskPriceId(quoteResponse.getQuoteID().getValue());
                // Going through String.valueOf keeps the double's short decimal form, so 1.2345
                // becomes BigDecimal 1.2345 rather than its exact binary expansion.
                BigDecimal price = new BigDecimal(String.valueOf(quoteResponse.getOfferPx().getValue()));
                response.setAskRate(price);
                // Counter amount is the rate times the requested amount, for example 1.2345 ×
                // 100000 = 123450.
                response.setCounterAmountAsk(price.multiply(request.getAmount()));
                response.setAskTradable(true);
                // ValueDate
                response.setValueDate(quoteResponse.getSettlDate().getValue());
            }

        }

        //******************************
        //************Bid***************
        //******************************
        if (!side.equalsIgnoreCase("BUY")) {
            // TQ is error
            if (quoteResponse.getBidSize().getValue() == 0d || quoteResponse.getBidPx() == null) {
                // Same rule for the bid leg; for a two-way request, an ask already set on the
                // response is dropped because a fresh error response replaces it.
                response = generateErrorResponseInfo(request, "1013", GwCPErrorConstant.getErrorMsg("1013"));
                MailUtil.sendRFQResponseSysMail("GW-LB1407", response);
                return response;
            } else {
                response.setBidPriceId(quoteResponse.getQuoteID().getValue());
                BigDecimal price = new BigDecimal(String.valueOf(quoteResponse.getBidPx().getValue()));
                response.setBidRate(price);
                response.setCounterAmountBid(price.multiply(request.getAmount()));
                response.setBidTradable(true);
                // ValueDate
                response.setValueDate(quoteResponse.getSettlDate().getValue());
            }
        }

        // *************************************
        // *********The above generated*********
        // *************************************

        response.setTimeQuoteId(request.getTimeQuoteId());
        // The identifying fields are copied from the stored request so that the response matches
        // it; these are set only on the success path.
        response.setCounterpartyId(request.getCounterpartyId());
        response.setCurrencyPair(request.getCurrencyPair());
        response.setSide(request.getSide());
        response.setAmount(request.getAmount());
        response.setSuccessFlag(true);
        // Trade date comes from the core service's front date, and message time is today's date.
        response.setTradeDate(ServiceFactory.getCoreService().getFrontDate());
        response.setMessageTime(DateHelper.getTodaysDate());

        return response;
    }

    /**
     * generate an error merge request quote information
     *
     * @param request FXRFQ object
     * @return an error merge request quote information object
     */
    private GwQuoteResponseInfo generateErrorResponseInfo(GwQuoteRequestInfo request,
                                                          String errorCode, String errorMsg) {
        // Builds a failure response that carries the request's identifying fields together with
        // the given error code and message.
        GwQuoteResponseInfo response = new GwQuoteResponseInfo();

        try {
            // key information remains in line with a request quote
            // error can be verified based on this information has been sent separately quote response
            response.setTimeQuoteId(request.getTimeQuoteId());
            response.setCounterpartyId(request.getCounterpartyId());
            response.setCurrencyPair(request.getCurrencyPair());
            response.setSide(request.getSide());
            response.setAmount(request.getAmount());
            // response signs identify
            response.setSuccessFlag(false);
            // response error code and error message
            response.setErrorCode(errorCode);
            response.setErrorMsg(errorMsg);
            // service time
            response.setMessageTime(DateHelper.getTodaysDate());

        } catch (Exception e) {
            log.error(GwErrorCodeHelper.getMessage("GAL0015"), e);
            // Any failure, such as a null request, yields null instead of a partial response, so
            // callers then hold null.
            response = null;
        }
        return response;
    }

    /**
     * Converts a quote into a spot rate; null when it has no prices or conversion fails.
     * @param quote
     * @param fxCurrencyPair
     * @return
     */
    private CpSpotRateInfo turnToCpSpotRateInfo(Quote quote, String fxCurrencyPair) {
        // Builds one ask band and one bid band, each running from zero up to the quote's order
        // quantity.
        CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();
        try {
            // TradingStatus = (Tradable or StaleQuote)
            boolean askTradeble = true;
            boolean bidTradeble = true;
            // ASK
            RateBandInfo askRateBandInfo = new RateBandInfo();
            // BID
            RateBandInfo bidRateBandInfo = new RateBandInfo();
            // level 1:CurrencyPair, CounterpartyID, Usualable, AskBandinfo, BidBandinfo
            cpSpotRate.setCounterPartyId(LBProperty.COUNTERPARTY_ID);
            cpSpotRate.setUsualable(true);
            cpSpotRate.setCurrencyPair(fxCurrencyPair);
            cpSpotRate.setMessageTime(DateHelper.getTodaysDate());
            // The pair is split by position, so it must have at least seven characters with the
            // currencies at 0–3 and 4–7; for example, USD/JPY gives USD and JPY. A shorter name
            // throws, and the method returns null.
            String ContractCurrency = fxCurrencyPair.substring(0, 3);
            String CounterCurrency = fxCurrencyPair.substring(4, 7);

            // With either price absent no rate is produced, and dealItem then sends nothing.
            if (quote.getOfferPx() == null || quote.getBidPx() == null) {
                log.error("Quote Price is null!");
                return null;
            }

            // judge Expiration Time
            if (!quote.getValidUntilTime().getValue().after(new Date())) {
                // A quote whose ValidUntilTime is not after now marks both sides untradable, but
                // it is still converted and returned.
                bidTradeble = false;
                askTradeble = false;
            }
            // ASK
            BigDecimal price = new BigDecimal(String.valueOf(quote.getOfferPx().getValue()));
            // Order quantity is floored to whole units, for example 1000000.7 becomes 1000000; it
            // bounds both the contract amount and the counter amount.
            BigDecimal quantity = Round.floor(new BigDecimal(String.valueOf(quote.getOrderQty().getValue())), 0);
            // level 2:
            askRateBandInfo.setContractCurrency(ContractCurrency);
            askRateBandInfo.setContractLowerAmount("0");
            askRateBandInfo.setContractUpperAmount(quantity);
            askRateBandInfo.setCounterCurrency(CounterCurrency);
            askRateBandInfo.setCounterLowerAmount("0");
            // Counter upper amount is quantity times rate, for example 1000000 × 1.2345 = 1234500.
            askRateBandInfo.setCounterUpperAmount(quantity.multiply(price));
            askRateBandInfo.setPriceId(quote.getQuoteID().getValue());
            askRateBandInfo.setRate(price);
            // A zero offer size makes only the ask side untradable; the bid side is judged by its
            // own size further down.
            if (quote.getOfferSize().getValue() == 0d) {
                askTradeble = false;
            }
            askRateBandInfo.setTradable(askTradeble);
            askRateBandInfo.setValueDate(quote.getSettlDate().getValue());
            cpSpotRate.setAskBandInfoList(askRateBandInfo);

            // BID
            BigDecimal price1 = new BigDecimal(String.valueOf(quote.getBidPx().getValue()));
            BigDecimal quantity1 = Round.floor(new BigDecimal(String.valueOf(quote.getOrderQty().getValue())), 0);
            // level 2:
            bidRateBandInfo.setContractCurrency(ContractCurrency);
            bidRateBandInfo.setContractLowerAmount("0");
            bidRateBandInfo.setContractUpperAmount(quantity1);
            bidRateBandInfo.setCounterCurrency(CounterCurrency);
            bidRateBandInfo.setCounterLowerAmount("0");
            bidRateBandInfo.setCounterUpperAmount(quantity1.multiply(price1));
            bidRateBandInfo.setPriceId(quote.getQuoteID().getValue());
            bidRateBandInfo.setRate(price1);
            if (quote.getBidSize().getValue() == 0d) {
                bidTradeble = false;
            }
            bidRateBandInfo.setTradable(bidTradeble);
            bidRateBandInfo.setValueDate(quote.getSettlDate().getValue());
            cpSpotRate.setBidBandInfoList(bidRateBandInfo);

            // FXPriceID, Must be the last check
            String fxPriceId = IdGenerateFacade.getFxPriceIdForLB();
            // The price id is fetched after every other field, so a quote that fails conversion
            // earlier uses up no id.
            cpSpotRate.setFxPriceId(fxPriceId);
        } catch (IdGenerateException e) {
            log.error(GwErrorCodeHelper.getMessage("GLB0003"), e);
            // An id generation failure is logged as GLB0003 and any other failure as GAL0002; both
            // make the method return null.
            cpSpotRate = null;
        } catch (Exception e) {
            log.error(GwErrorCodeHelper.getMessage("GAL0002"), e);
            cpSpotRate = null;
        }
        return cpSpotRate;
    }
}
