/*
 * Handles FIX QuoteRequestReject messages from the counterparty. dealItem reads the quote type of
 * the first related-symbol group. For a subscription reject (type 2), it resubscribes the symbol
 * until that symbol's retry count in the shared keeper passes SUB_COUNT, and then mails an alert
 * instead. An RFQ reject (type 1) is only logged, and other types are ignored. A separate helper
 * builds a 1012 failure response for an RFQ reject, then sends it and mails it.
 */
package cn.mitavo.jhf.gws.lb.callback;

import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTQSender;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.lb.LBService;
import cn.mitavo.jhf.gws.lb.common.FixUtil;
import cn.mitavo.jhf.gws.lb.common.GwErrorCodeHelper;
import cn.mitavo.jhf.gws.lb.common.LBMessageKeeper;
import cn.mitavo.jhf.gws.lb.common.LBProperty;
import cn.mitavo.jhf.gws.lb.common.MailUtil;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.fix44.QuoteRequestReject;

public class LBSubscribeCallback extends SynchCallback {

    private LBMessageKeeper messageKeeper = null;
    private static Log log = LogUtil.getLog(LBSubscribeCallback.class);
    private GWDataLogger requestLog;

    /**
     * Constructor
     */
    public LBSubscribeCallback() {
        super();
        messageKeeper = LBService.getInstance().getLBControl();
        requestLog = GWDataLogger.getInstance("CpTQResponse");
        log.info("create LBSubscribeCallback.");
    }

    @Override
    public void dealItem(Object item) {
        log.debug("==LBSubscribeCallback#dealItem Begin...==");
        try {
            QuoteRequestReject msg = (QuoteRequestReject) item;
            QuoteRequestReject.NoRelatedSym noRelatedSymGroup = new QuoteRequestReject.NoRelatedSym();
            // Only the first NoRelatedSym group is read, so any further groups are not looked at;
            // a missing group throws and is logged as GLB0005.
            msg.getGroup(1, noRelatedSymGroup);
            int msgType = noRelatedSymGroup.getQuoteType().getValue();
            switch (msgType) {
                case 1:
                    log.info("Received RFQ Reject: " + msg.toString());
                    break;
                case 2:
                    log.info("Received Subscription Reject: " + msg.toString());
                    handleQuoteRequestReject(msg, noRelatedSymGroup);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            log.error(GwErrorCodeHelper.getMessage("GLB0005"), e);
        }
        log.debug("==LBSubscribeCallback#dealItem End==");
    }

    /**
     * Sends a failure response and mail for a rejected RFQ.
     */
    private void handleRFQRequestReject(QuoteRequestReject msg, QuoteRequestReject.NoRelatedSym noRelatedSymGroup) throws FieldNotFound {

        //send the failure response
        GwQuoteResponseInfo quoteResponse = null;
        // The error response is keyed by the stored request for the rejected QuoteReqID; if none
        // is stored, generateErrorResponseInfo catches the failure and returns null.
        quoteResponse = generateErrorResponseInfo(messageKeeper.getRFQRequests(msg.getQuoteReqID().getValue()), "1012", GwCPErrorConstant.getErrorMsg("1012"));
        try {
            FXTQSender sender = LBService.getInstance().getQuoteResponseSender();
            // Locks the shared sender as the rate callback does, so responses are not sent
            // concurrently.
            synchronized (sender) {
                sender.sendTQ(quoteResponse);
            }
        } catch (JMSException e) {// JMS exception from sender
            log.error(GwErrorCodeHelper.getMessage("GAL0005"), e);
        } catch (FXMessageException e) {// exception from quote convertor
            log.error(GwErrorCodeHelper.getMessage("GAL0011"), e);
        }
        // The alert mail is sent after the try block, so it goes out even when sending the
        // response failed.
        MailUtil.sendRFQResponseSysMail("GW-LB1407", quoteResponse);
    }

    /**
     * handleQuoteRequestReject
     * 【Subscribe failure】【Retransmission upper limit not reached resumed subscription】
     */
    private void handleQuoteRequestReject(QuoteRequestReject msg, QuoteRequestReject.NoRelatedSym noRelatedSymGroup) {
        log.info("subscribe failure");
        try {
            // ccy
            String ccy = noRelatedSymGroup.getSymbol().getValue();
            // retries
            int subscriptRetry_Count = (Integer) messageKeeper.getSubscribeRetryMap().get(ccy);
            // increase the number
            subscriptRetry_Count++;
            // The counter is kept per symbol. A symbol with no entry in the retry map unboxes null
            // and throws NullPointerException, which escapes this method's FieldNotFound catch and
            // is logged by dealItem.
            messageKeeper.getSubscribeRetryMap().put(ccy, subscriptRetry_Count);
            // exceeds the number retransmission subscription request restart reminder
            if (subscriptRetry_Count > LBProperty.SUB_COUNT) {
                // With SUB_COUNT 3, the first three rejects each resubscribe and the fourth mails
                // an alert instead, including the reject text when present.
                MailUtil.sendSymbolSysMail("GW-LB1404", ccy, "CurrencyPair Error:" + (msg.isSetText() ? msg.getText().getValue() : ""));
                // Resetting the count to 0 means a later reject of the same symbol starts a new
                // round of retries.
                messageKeeper.getSubscribeRetryMap().put(ccy, 0);
                return;
            }
            // subscription request again
            double amount = (Double) LBProperty.getUpperAmounts().get(ccy);
            // The resubscription reuses the rejected QuoteReqID, quote type 2 and the symbol's
            // configured upper amount; a symbol missing from the amount map also throws on
            // unboxing.
            Message quote = FixUtil.genQuoteRequest(ccy, msg.getQuoteReqID().getValue(), 2, amount, '0');
            FixUtil.sendMessage(quote);
            log.info("Restart subscribe" + quote.toString());
        } catch (FieldNotFound e) {
            log.error(GwErrorCodeHelper.getMessage("GAL0011"), e);
        }
    }

    /**
     * generate an error merge request quote information
     *
     * @param request FXRFQ object
     * @return an error merge request quote information object
     */
    private GwQuoteResponseInfo generateErrorResponseInfo(GwQuoteRequestInfo request,
                                                          String errorCode, String errorMsg) {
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
            // Any failure, for example a null request, gives null rather than a partly filled
            // response.
            response = null;
        }
        return response;
    }

    public void stop() {
        // Call only after the last dealItem, since the reject handlers use the keeper without a
        // null check.
        messageKeeper = null;
    }
}
