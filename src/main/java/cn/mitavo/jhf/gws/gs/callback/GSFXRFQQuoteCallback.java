/*
 * Answers a quote request for one currency pair from the cached bid and ask price layers, and
 * sends the answer on the quote-response sender. dealItem is the entry point. fetchTimeQuote
 * checks the cache's connection flag and looks up the ask and bid updates for the pair. It then
 * uses generateNormalResponseInfo for a priced answer or generateErrorResponseInfo for a failure
 * with code 1001, 1003 or 1002. A failed answer also triggers a GW-GS1207 system mail through
 * sendSysMail before it is sent back.
 */
package cn.mitavo.jhf.gws.gs.callback;

import cn.mitavo.jhf.core.bo.enums.SideEnum;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.service.exception.CoreException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTQSender;
import cn.mitavo.jhf.gws.common.util.Round;
import cn.mitavo.jhf.gws.gs.GSService;
import cn.mitavo.jhf.gws.gs.common.GSMessageKeeper;
import cn.mitavo.jhf.gws.gs.common.GSProperty;

import com.gs.ficc.ete.exchange.generic.datatypes.PriceObject;
import com.gs.ficc.ete.exchange.generic.datatypes.SpotPriceUpdate;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class GSFXRFQQuoteCallback extends AsynchCallback {
    /**
     * Singleton cache, read here only for the connection flag and the per-pair ask and bid
     * SpotPriceUpdate maps.
     */
    private GSMessageKeeper dataCache = null;
    private static Log log = LogUtil.getLog(GSFXRFQQuoteCallback.class);

    /**
     * The count goes straight to AsynchCallback. The cache reference is fetched once and kept for
     * the callback's lifetime.
     */
    public GSFXRFQQuoteCallback(int count) {
        super(count);
        dataCache = GSMessageKeeper.getInstance();
    }

    /**
     * Runs once per queued request. The answer is fully built before the send. A JMS or FXMessage
     * failure on the send is only logged, with no retry here.
     */
    @Override
    public void dealItem(Object workItem) {
        log.debug("==GSFXRFQQuoteCallback#dealItem Begin...==");
        GwQuoteRequestInfo quoteRequest = (GwQuoteRequestInfo) workItem;
        GwQuoteResponseInfo quoteResponse = fetchTimeQuote(quoteRequest);
        try {
            FXTQSender sender = GSService.getInstance().getQuoteResponseSender();
            // Locking on the sender keeps workers that obtain the same sender instance from
            // calling sendTQ on it at the same time.
            synchronized (sender) {
                sender.sendTQ(quoteResponse);
            }
        } catch (JMSException e){
            log.error("JMS Message send Exception",e);
        } catch (FXMessageException e) {
            log.error("Message from CP error",e);
        }
        log.debug("==GSFXRFQQuoteCallback#dealItem End==");
    }

    /**
     * Decides the outcome in a fixed order: no connection gives 1001 and returns at once, a
     * missing bid or ask update gives 1003, and a null from the pricing step gives 1002. For
     * example, a pair with an ask update cached but no bid update yields 1003 without any pricing
     * being tried.
     */
    private GwQuoteResponseInfo fetchTimeQuote(GwQuoteRequestInfo quoteRequest) {
        GwQuoteResponseInfo quoteResponse = new GwQuoteResponseInfo();
        String cPair = quoteRequest.getCurrencyPair();
        // The early return mails here and skips the common failure check below, so the
        // disconnected case is mailed once.
        if(!dataCache.isConnectOn()){
            quoteResponse = generateErrorResponseInfo(quoteRequest,"1001", GwCPErrorConstant.getErrorMsg("1001"));
            sendSysMail("GW-GS1207", quoteResponse);
            return quoteResponse;
        }
        
        // Lookups use the exact currency pair string from the request. Both maps must hold an
        // entry, even for a one-sided request, or the answer is 1003.
        SpotPriceUpdate askRate = (SpotPriceUpdate) dataCache.getRateAskMap().get(cPair);
        SpotPriceUpdate bidRate = (SpotPriceUpdate) dataCache.getRateBidMap().get(cPair);
        if(askRate==null||bidRate==null){
            quoteResponse = generateErrorResponseInfo(quoteRequest, "1003", GwCPErrorConstant.getErrorMsg("1003"));
        }else{
            quoteResponse = generateNormalResponseInfo(quoteRequest,askRate,bidRate);
            // generateNormalResponseInfo returns null on any exception while pricing, including a
            // CoreException from the trade-date lookup.
            if(quoteResponse==null){
                quoteResponse = generateErrorResponseInfo(quoteRequest, "1002", GwCPErrorConstant.getErrorMsg("1002"));
            }
        }
        // Covers the 1003 and 1002 paths. A priced answer has its success flag set true, so it
        // sends no mail.
        if(!quoteResponse.getSuccessFlag()){
            sendSysMail("GW-GS1207", quoteResponse);
        }
        return quoteResponse;
    }

    /**
     * Echoes the request's identifying fields so the failure can be matched to its quote. The
     * message time is the current time, not a rate timestamp. Any exception while filling yields
     * null instead of a partly filled object.
     */
    private GwQuoteResponseInfo generateErrorResponseInfo(GwQuoteRequestInfo request,String errorCode,String errorMsg){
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
     * Picks the first price layer whose quantity covers the requested amount,
     * falling back to the first layer's price when none does.
     */
    private GwQuoteResponseInfo generateNormalResponseInfo(
            GwQuoteRequestInfo request, SpotPriceUpdate askRate,
            SpotPriceUpdate bidRate) {
        // Unlike the error path, the counterparty here is the configured
        // GSProperty.COUNTERPARTY_ID rather than the request's.
        GwQuoteResponseInfo response = new GwQuoteResponseInfo();
        response.setTimeQuoteId(request.getTimeQuoteId());
        response.setAmount(request.getAmount());
        response.setCounterpartyId(GSProperty.COUNTERPARTY_ID);
        response.setCurrencyPair(request.getCurrencyPair());
        // po and i are shared by both side branches, which is why each branch clears them at its
        // end.
        List<PriceObject> po = new ArrayList<PriceObject>();
        BigDecimal bind;
        int side = request.getSide();
        int i = 0;
        PriceObject price;
        try{
            // The bid side is priced for every side value except buy, and the ask side below for
            // every value except sell. A side value that is neither gets both sides filled.
            if (!(side == SideEnum.SIDE_BUY.getValue())){
                if(bidRate.getSpot1()!=null){
                    po.add(bidRate.getSpot1());
                }
                if(bidRate.getSpot2()!=null){
                    po.add(bidRate.getSpot2());
                }
                if(bidRate.getSpot3()!=null){
                    po.add(bidRate.getSpot3());
                }
                if(bidRate.getSpot4()!=null){
                    po.add(bidRate.getSpot4());
                }
                BigDecimal amount = request.getAmount();
                // Walks the non-null layers in spot1 to spot4 order and treats their quantities as
                // cumulative: each layer smaller than the amount still left is used up and
                // skipped. Example: an amount of 3,000,000 with layers of 1,000,000, 2,000,000 and
                // 5,000,000 leaves 2,000,000 after the first layer. The second layer is not less
                // than 2,000,000, so it is chosen with layer id 1.
                for(Iterator<PriceObject> it=po.iterator();it.hasNext();){
                    price = it.next();
                    // The quantity goes through Round.round with 0 places. Here and for rates, the
                    // double becomes a BigDecimal via its String form, which avoids carrying the
                    // double's full binary expansion.
                    bind = new BigDecimal(String.valueOf(Round.round(price.getQuantity(), 0)));
                    // The test is strictly less than, so a layer whose quantity equals the
                    // remaining amount is selected. A zero request amount selects the first layer
                    // whenever its rounded quantity is not negative.
                    if(bind.compareTo(amount)==-1){
                        amount = amount.subtract(bind);
                        i++;
                        continue;
                    }
                    response.setAmount(request.getAmount());
                    response.setBidLayerId(i);
                    response.setBidPriceId(String.valueOf(bidRate.getPriceID()));
                    response.setBidRate(new BigDecimal(String.valueOf(Round.round(price.getPrice(), 5))));
                    response.setBidTradable(bidRate.getIsTradable());
                    // The counter amount is the full requested amount times the chosen layer's
                    // rate. For example, 3,000,000 at 1.08345 gives 3,250,350.
                    response.setCounterAmountBid(response.getAmount().multiply(response.getBidRate()));
                    response.setCounterpartyId(GSProperty.COUNTERPARTY_ID);
                    response.setCurrencyPair(request.getCurrencyPair());
                    // intValue on the long validity keeps only its low 32 bits. When both sides
                    // are priced, the ask branch later overwrites this expiry and the value date.
                    response.setExpireTime(new Long(bidRate.getValidity()).intValue());
                    // A new SimpleDateFormat per use keeps it confined to this call, since that
                    // class is not thread-safe.
                    SimpleDateFormat result = new SimpleDateFormat("yyyyMMdd");
                    String valueDate = result.format(bidRate.getValueDate());
                    response.setValueDate(valueDate);
                    break;
                }
                // Reached only when no layer was chosen, because the break leaves i below
                // po.size(). The layer id is then the layer count, one past the last index, and
                // the rate comes from spot1. With no layers at all, i and the size are both 0 and
                // spot1 is null. The price lookup then throws, the catch below returns null, and
                // the caller answers 1002.
                if(i>=po.size()){
                    response.setAmount(request.getAmount());
                    response.setBidLayerId(i);
                    response.setBidPriceId(String.valueOf(bidRate.getPriceID()));
                    response.setBidRate(new BigDecimal(String.valueOf(Round.round(bidRate.getSpot1().getPrice(), 5))));
                    response.setBidTradable(bidRate.getIsTradable());
                    response.setCounterAmountBid(response.getAmount().multiply(response.getBidRate()));
                    response.setCounterpartyId(GSProperty.COUNTERPARTY_ID);
                    response.setCurrencyPair(request.getCurrencyPair());
                    response.setExpireTime(new Long(bidRate.getValidity()).intValue());
                    SimpleDateFormat result = new SimpleDateFormat("yyyyMMdd");
                    String valueDate = result.format(bidRate.getValueDate());
                    response.setValueDate(valueDate);
                }
                // The reset is required before the ask branch, which reuses the same list and
                // counter.
                po.clear();
                i = 0;
            }
            if (!(side == SideEnum.SIDE_SELL.getValue())){
                if(askRate.getSpot1()!=null){
                    po.add(askRate.getSpot1());
                }
                if(askRate.getSpot2()!=null){
                    po.add(askRate.getSpot2());
                }
                if(askRate.getSpot3()!=null){
                    po.add(askRate.getSpot3());
                }
                if(askRate.getSpot4()!=null){
                    po.add(askRate.getSpot4());
                }
                // Same cumulative layer walk as the bid side, restarting from the full requested
                // amount.
                BigDecimal amount = request.getAmount();
                for(Iterator<PriceObject> it=po.iterator();it.hasNext();){
                    price = it.next();
                    bind = new BigDecimal(String.valueOf(Round.round(price.getQuantity(), 0)));
                    if(bind.compareTo(amount)==-1){
                        amount = amount.subtract(bind);
                        i++;
                        continue;
                    }
                    response.setAmount(request.getAmount());
                    response.setAskLayerId(i);
                    response.setAskPriceId(String.valueOf(askRate.getPriceID()));
                    response.setAskRate(new BigDecimal(String.valueOf(Round.round(price.getPrice(), 5))));
                    response.setAskTradable(askRate.getIsTradable());
                    response.setCounterAmountAsk(response.getAmount().multiply(response.getAskRate()));
                    response.setCounterpartyId(GSProperty.COUNTERPARTY_ID);
                    response.setCurrencyPair(request.getCurrencyPair());
                    response.setExpireTime(new Long(askRate.getValidity()).intValue());
                    SimpleDateFormat result = new SimpleDateFormat("yyyyMMdd");
                    String valueDate = result.format(askRate.getValueDate());
                    response.setValueDate(valueDate);
                    break;
                }
                if(i>=po.size()){
                    response.setAmount(request.getAmount());
                    response.setAskLayerId(i);
                    response.setAskPriceId(String.valueOf(askRate.getPriceID()));
                    response.setAskRate(new BigDecimal(String.valueOf(Round.round(askRate.getSpot1().getPrice(), 5))));
                    response.setAskTradable(askRate.getIsTradable());
                    response.setCounterAmountAsk(response.getAmount().multiply(response.getAskRate()));
                    response.setCounterpartyId(GSProperty.COUNTERPARTY_ID);
                    response.setCurrencyPair(request.getCurrencyPair());
                    response.setExpireTime(new Long(askRate.getValidity()).intValue());
                    SimpleDateFormat result = new SimpleDateFormat("yyyyMMdd");
                    String valueDate = result.format(askRate.getValueDate());
                    response.setValueDate(valueDate);
                }
                po.clear();
                i = 0;
            }
            // The message time comes from the bid update's timestamp even for a buy-only request.
            response.setMessageTime(new Date(bidRate.getTimestamp()));
            response.setSide(side);
            response.setSuccessFlag(true);
            // The success flag is already set, but a CoreException here still discards the whole
            // response through the null return.
            response.setTradeDate(ServiceFactory.getCoreService().getFrontDate());
            return response;
        }catch (CoreException e) {
            log.error("CoreService Exception",e);
            return null;
        } catch (Exception e) {
            log.error("Message from CP error",e);
            return null;
        }
        
    }

    /**
     * Only the GW-GS1207 template is filled and sent; any other mail ID does nothing. TradeTime is
     * the time the mail is built, not the quote time. String.valueOf turns a null amount into the
     * text null.
     */
    private void sendSysMail(String mailID, GwQuoteResponseInfo info) {
        String messageTime = DateHelper.formatYmdHms(DateHelper
                .getTodaysDate());
        Map<String, String> paramters = new HashMap<String, String>();
        if (mailID.equals("GW-GS1207")) {
            paramters.put("Reason", info.getErrorMsg());
            paramters.put("TimeQuoteId", info.getTimeQuoteId());
            paramters.put("CurrencyPair", info.getCurrencyPair());
            paramters.put("TradeAmount", String.valueOf(info.getAmount()));
            paramters.put("TradeTime", messageTime);
            SysMailService.sendMail(mailID, paramters);
        }
    }
}
