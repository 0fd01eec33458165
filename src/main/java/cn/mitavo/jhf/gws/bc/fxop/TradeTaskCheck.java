/*
 * Times out one pending trade request, keyed by its client order ID. If the ID is still in the
 * cache's trade table, doTask removes it and builds a failed GwCpTradeResponseInfo with error code
 * "1009" from the request fields. It then mails "GW-BC1303" and sends the response through the
 * service's trade response sender. If the ID is absent, nothing is sent.
 */
package cn.mitavo.jhf.gws.bc.fxop;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bc.BCService;
import cn.mitavo.jhf.gws.bc.common.CacheContainer;
import cn.mitavo.jhf.gws.bc.common.ICheckTask;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

public class TradeTaskCheck implements ICheckTask {
    private static Log log = LogUtil.getLog(TradeTaskCheck.class);
    /**
     * Key of the pending GwCpTradeRequestInfo in the cache's trade table.
     */
    private String clOrdID_ = null;

    /**
     * constructor
     *
     * @param clOrdID String
     */

    public TradeTaskCheck(String clOrdID) {
        log.info(new StringBuilder("starting TradeTaskCheck object,OrdID:").append(clOrdID).toString());
        clOrdID_ = clOrdID;
    }


    public void doTask() {
        GwCpTradeResponseInfo response = new GwCpTradeResponseInfo();
        GwCpTradeRequestInfo request = null;
        if (CacheContainer.getInstance().getTradeTable().containsKey(clOrdID_)) {
            request = (GwCpTradeRequestInfo) CacheContainer.getInstance().getTradeTable().get(clOrdID_);
            // The entry is removed before the response is built. Even if building or sending
            // throws, a later check for the same ID finds nothing and does nothing.
            CacheContainer.getInstance().getTradeTable().remove(clOrdID_);

            try {
                response.setCpCoverId(request.getCpCoverId());
                response.setPriceId(request.getPriceId());
                response.setCounterpartyId(request.getCounterpartyId());
                response.setCurrencyPair(request.getCurrencyPair());
                response.setSide(request.getSide());
                response.setAmount(request.getAmount());
                response.setRate(request.getRate());
                response.setSuccessFlag(false);
                response.setErrorCode("1009");
                response.setErrorMsg(GwCPErrorConstant.getErrorMsg("1009"));

                response.setResponseTime(DateHelper.getTodaysDate());


                FXTradeSender sender = BCService.getInstance().getTradeResponseSender();
                // The mail goes out before the response is sent. Both steps share one try block,
                // so an exception from sendSysMail skips the send and is only logged.
                sendSysMail("GW-BC1303", response);
                // Locks on the shared sender instance, so tasks that synchronize on it send one at
                // a time.
                synchronized (sender) {
                    sender.sendTrade(response);
                }
            } catch (Exception e) {
                log.error("create response info error.",e);
            }
        }
    }


    /**
     * Send system mail
     *
     * @param errorObject Object
     * @param mailID String
     */
    private void sendSysMail(String mailID, Object errorObject) {

        // Only "GW-BC1303" fills parameters: error message, cover ID, pair, price ID and the
        // current time. Any other ID sends an empty map.
        String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
        Map<String, String> paramters = new HashMap<String, String>();
        if (mailID.equals("GW-BC1303")) {
            GwCpTradeResponseInfo info = (GwCpTradeResponseInfo) errorObject;
            paramters.put("Reason", info.getErrorMsg());
            paramters.put("CoverId", info.getCpCoverId());
            paramters.put("CurrencyPair", info.getCurrencyPair());
            paramters.put("QuotesId", info.getPriceId());
            paramters.put("TradeTime", messageTime);
        }
        SysMailService.sendMail(mailID, paramters);
    }
}
