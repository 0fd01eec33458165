/*
 * Times out one pending quote request. When its ID is still cached, doTask answers it with a
 * failed GwQuoteResponseInfo carrying error code "1010" and sends that through the service's quote
 * response sender. It then removes the cache entry and mails "GW-BC1304" with the request details.
 * If the ID is no longer cached, nothing is sent.
 */
package cn.mitavo.jhf.gws.bc.fxop;

import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bc.BCService;
import cn.mitavo.jhf.gws.bc.common.CacheContainer;
import cn.mitavo.jhf.gws.bc.common.ICheckTask;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.fxtrans.FXTQSender;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

public class RFQTaskCheck implements ICheckTask {
    private static Log log = LogUtil.getLog(RFQTaskCheck.class);
    /**
     * Key under which the pending GwQuoteRequestInfo is held in CacheContainer.
     */
    private String quoteId_ = null;

    /**
     * 构造函数
     *
     */
    public RFQTaskCheck(String quoteId) {
        log.info(new StringBuilder("starting RFQTaskCheck instance,QuoteID:").append(quoteId).toString());
        quoteId_ = quoteId;
    }

    public void doTask() {
        GwQuoteResponseInfo response = new GwQuoteResponseInfo();
        GwQuoteRequestInfo request = null;
        // An absent ID ends the task with no response and no mail.
        if (CacheContainer.getInstance().isContainsKey(quoteId_)) {
            request = (GwQuoteRequestInfo) CacheContainer.getInstance().getElement(quoteId_);

            try {
                response.setTimeQuoteId(request.getTimeQuoteId());
                response.setCounterpartyId(request.getCounterpartyId());
                response.setCurrencyPair(request.getCurrencyPair());
                response.setSide(request.getSide());
                response.setAmount(request.getAmount());
                response.setSuccessFlag(false);
                response.setErrorCode("1010");
                response.setErrorMsg(GwCPErrorConstant.getErrorMsg("1010"));

                response.setMessageTime(DateHelper.getTodaysDate());
                FXTQSender sender = BCService.getInstance().getQuoteResponseSender();
                // Locks on the shared sender instance, so tasks that synchronize on it send one at
                // a time.
                synchronized (sender) {
                    sender.sendTQ(response);
                }
                // The entry is removed only after a successful send. If building or sending
                // throws, the entry stays cached and the exception is only logged.
                CacheContainer.getInstance().removeElement(quoteId_);
            } catch (Exception e) {
                log.error("create response info error.",e);
            }
            // The mail goes out even when the try block failed, using whatever response fields
            // were set before the exception.
            sendSysMail("GW-BC1304", response);
        }
    }


    /**
     * Send system mail
     *
     * @param errorObject Object
     * @param mailID String
     */
    private void sendSysMail(String mailID, Object errorObject) {

        // Only "GW-BC1304" fills parameters: error message, quote ID, pair, amount and the current
        // time. Any other ID sends an empty map.
        String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
        Map<String, String> paramters = new HashMap<String, String>();
        if (mailID.equals("GW-BC1304")) {
            GwQuoteResponseInfo info = (GwQuoteResponseInfo) errorObject;
            paramters.put("Reason", info.getErrorMsg());
            paramters.put("TimeQuoteId", info.getTimeQuoteId());
            paramters.put("CurrencyPair", info.getCurrencyPair());
            paramters.put("TradeAmount", info.getAmount().toString());
            paramters.put("TradeTime", messageTime);
        }
        SysMailService.sendMail(mailID, paramters);
    }
}
