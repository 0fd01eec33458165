/*
 * Answers RFQ quote requests from FX with the CP quote held for the requested currency pair.
 * dealItem takes a GwQuoteRequestInfo and produces one of two responses. It builds an error
 * response when the link is down, the quote is missing or expired, or a needed side has no price
 * or a zero size; otherwise genQuoteResponse builds a priced response. Either response goes out
 * through the FXTQSender shared via CTService. Quotes are read from the CTMessageKeeper quote map,
 * and a quote that yields a successful response is stored in the keeper's RFQ map under its
 * QuoteID. Each error response also triggers a system mail with code GW-CT1407.
 */
package cn.mitavo.jhf.gws.ct.callback;

import cn.mitavo.jhf.core.bo.enums.SideEnum;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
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
import cn.mitavo.jhf.gws.ct.CTService;
import cn.mitavo.jhf.gws.ct.common.CTMessageKeeper;
import cn.mitavo.jhf.gws.ct.common.MailUtil;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.fix44.Quote;

/**
 * Description: answer the RFQ quote requests from FX with the latest CP quote  <br>
 *
 */
public class CTFXRFQQuoteCallback extends AsynchCallback {

    /**
     * Shared connection flag and message caches, fetched from CTService once in the constructor.
     * This class reads the connect flag and the per-pair quote map from it, and writes to the RFQ
     * map.
     */
    private CTMessageKeeper messageKeeper = null;

    private static Log log = LogUtil.getLog(CTFXRFQQuoteCallback.class);

    public CTFXRFQQuoteCallback(int capacity) {
        super(capacity);
        messageKeeper = CTService.getInstance().getCTControl();
        // Both data loggers are requested only for the side effect of getInstance; the returned
        // instances are not kept by this class.
        GWDataLogger.getInstance("CpTQRequest");
        GWDataLogger.getInstance("CpTQResponse");

    }

    @Override
    public void dealItem(Object workItem) {
        log.debug("==CTFXRFQQuoteCallback#dealItem Begin...==");
        try {
            GwQuoteRequestInfo quoteRequest = (GwQuoteRequestInfo) workItem;

            GwQuoteResponseInfo quoteResponse = null;

            // While the CP link is down, the request is answered at once with error 1001 and a
            // mail, without looking at any quote.
            if (!messageKeeper.isConnectOn()) {
                //create Error Response
                quoteResponse = generateErrorResponseInfo(quoteRequest, "1001",
                        GwCPErrorConstant.getErrorMsg("1001"));

                MailUtil.sendRFQResponseSysMail("GW-CT1407", quoteResponse);
            } else {
                // Quotes are keyed by the request's currency pair. A pair with no entry gives
                // null, which genQuoteResponse turns into error 1003.
                quoteResponse = genQuoteResponse((Quote) messageKeeper.getQuoteMap()
                        .get(quoteRequest.getCurrencyPair()), quoteRequest);
            }
            // send Quote to FX
            FXTQSender sender = CTService.getInstance().getQuoteResponseSender();
            // The sender is one instance handed out by CTService, and
            // CTRateCallback.handleRFQResponse locks it the same way, so sends from both callbacks
            // are serialised on it.
            synchronized (sender) {
                sender.sendTQ(quoteResponse);
            }
        } catch (FieldNotFound fe) {
            // Each of these four failures is only logged, so the request gets no response. Other
            // exceptions, such as a ClassCastException for a work item that is not a
            // GwQuoteRequestInfo, are not caught here.
            log.error("Message from CP error", fe);
        } catch (CoreException e) {
            log.error("JMS Message send Exception", e);
        } catch (FXMessageException e) {
            log.error("JMS Message send Exception", e);
        } catch (JMSException e) {
            log.error("JMS Message send Exception", e);
        }

        log.debug("==CTFXRFQQuoteCallback#dealItem End==");

    }

    /**
     * Builds the response from the CP quote. A null or expired quote is rejected with 1003. The
     * request side decides which quote sides are priced, and a priced side whose price or size is
     * missing, or whose size is 0, is rejected with 1013. Otherwise rates, counter amounts and
     * value date are filled before the request's identity fields are copied. FieldNotFound from
     * reading quote fields propagates to dealItem.
     */
    private GwQuoteResponseInfo genQuoteResponse(Quote quote, GwQuoteRequestInfo request)
            throws FieldNotFound, CoreException {

        // Starts empty; every error branch discards it and returns a fresh error response instead.
        GwQuoteResponseInfo response = new GwQuoteResponseInfo();
        if (quote == null) {
            //create RFQ error message
            response = generateErrorResponseInfo(request, "1003", GwCPErrorConstant.getErrorMsg("1003"));
            MailUtil.sendRFQResponseSysMail("GW-CT1407", response);
            return response;
        } else {
            // A quote counts as expired unless its ValidUntilTime is strictly after now, so a time
            // equal to the current instant is already rejected.
            if (!quote.getValidUntilTime().getValue().after(new Date())) {
                //create RFQ error message :the quote has expired
                response = generateErrorResponseInfo(request, "1003", GwCPErrorConstant.getErrorMsg("1003"));
                MailUtil.sendRFQResponseSysMail("GW-CT1407", response);
                return response;
            }
        }

        // A buy request prices only the ask (offer) side and a sell request only the bid side. Any
        // other side value becomes "BS", which prices both sides because neither check below
        // excludes it.
        String side = null;
        if (request.getSide() == SideEnum.SIDE_BUY.getValue()) {
            side = "BUY";
        } else if (request.getSide() == SideEnum.SIDE_SELL.getValue()) {
            side = "SELL";
        } else {
            side = "BS";
        }

        if (!side.equalsIgnoreCase("SELL")) {
            if (!quote.isSetOfferPx() || !quote.isSetOfferSize() || quote.getOfferSize().getValue() == 0) {
                //create RFQ error message
                response = generateErrorResponseInfo(request, "1013", GwCPErrorConstant.getErrorMsg("1013"));
                MailUtil.sendRFQResponseSysMail("GW-CT1407", response);
                return response;
            }

            response.setAskPriceId(quote.getQuoteID().getValue());

            // Going through String.valueOf keeps the double's decimal text. For example, 1.2345
            // becomes BigDecimal 1.2345 rather than the long binary expansion that new
            // BigDecimal(double) would give.
            BigDecimal price = new BigDecimal(String.valueOf(quote.getOfferPx().getValue()));
            response.setAskRate(price);

            // Counter amount is the rate times the requested amount. For example, 1.2345 × 1000000
            // = 1234500.0000, because the result's scale is the sum of both scales.
            response.setCounterAmountAsk(price.multiply(request.getAmount()));
            response.setAskTradable(true);
            response.setValueDate(quote.getSettlDate().getValue());
        }
        // For a "BS" request the ask side is already filled at this point. If the bid side then
        // fails, the whole response is replaced by the 1013 error.
        if (!side.equalsIgnoreCase("BUY")) {
            if (!quote.isSetBidPx() || !quote.isSetBidSize() || quote.getBidSize().getValue() == 0) {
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
            // Both sides write the same SettlDate, so for a two-sided request this repeats the
            // value set on the ask side.
            response.setValueDate(quote.getSettlDate().getValue());
        }

        response.setTimeQuoteId(request.getTimeQuoteId());
        response.setCounterpartyId(request.getCounterpartyId());
        response.setCurrencyPair(request.getCurrencyPair());
        response.setSide(request.getSide());
        response.setAmount(request.getAmount());
        response.setSuccessFlag(true);
        // The trade date comes from the core service's front date, not from the quote.
        response.setTradeDate(ServiceFactory.getCoreService().getFrontDate());
        response.setMessageTime(DateHelper.getTodaysDate());

        // Only successful responses record the quote. Its QuoteID is the key here and is also the
        // id sent as ask and bid price id.
        messageKeeper.getQuoteRFQMap().put(quote.getQuoteID().getValue(), quote);

        return response;

    }

    /**
     * Builds a failed response that echoes the request's identity fields plus the given code and
     * message. If any getter or setter throws, it logs the exception and returns null instead.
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

}
