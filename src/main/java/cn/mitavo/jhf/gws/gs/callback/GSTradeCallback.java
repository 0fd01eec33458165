/*
 * Turns counterparty trade replies into GwCpTradeResponseInfo objects and hands them to the trade
 * response sender. dealItem takes one queued work item, writes it to the response log and
 * dispatches on message type: 207 is an acknowledgement and 209 is an error. Each handler pulls
 * the matching request out of the shared GSMessageKeeper by trade ID. A match yields a success or
 * failure response built from that request. No match sends system mail GW-GS1203, and nothing is
 * sent onward. An unexpected exception yields an error-code 1005 response and mail GW-GS1202, and
 * that response is still sent.
 */
package cn.mitavo.jhf.gws.gs.callback;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.IDataLogger;
import cn.mitavo.jhf.gws.gs.GSService;
import cn.mitavo.jhf.gws.gs.common.GSMessageKeeper;

import com.gs.ficc.ete.exchange.generic.datatypes.MessageBase;
import com.gs.ficc.ete.exchange.generic.datatypes.TradeAck;
import com.gs.ficc.ete.exchange.generic.datatypes.TradeError;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * GS交易返回消息处理 
 *
 */
public class GSTradeCallback extends AsynchCallback {
    // 核心控制类
    private GSMessageKeeper messageKeeper = null;

    // 交易返回消息的发送者
    private FXTradeSender sender = null;

    // 日志
    private static Log log = LogUtil.getLog(GSTradeCallback.class);

    // GS交易返回消息日志
    private IDataLogger cpResposelog = GWDataLogger.getInstance("CpTradeResponse");

    /**
     * Constructor
     * @param count
     */
    public GSTradeCallback(int count) {
        // The count is passed straight to the AsynchCallback constructor and is not used in this
        // class.
        super(count);

        // The keeper and sender come from the GSService singleton. The keeper holds pending trade
        // requests keyed by trade ID, and the sender writes responses to the trade response queue.
        messageKeeper = GSService.getInstance().getGSControl();

        sender = GSService.getInstance().getTradeResponseSender();
    }

    /**
     * 消息(TradeAck/TradeError)处理
     * @param workItem
     */
    public void dealItem(Object workItem) {
        log.debug("==GSTradeCallback#dealItem Begin...==");

        try {
            MessageBase msg = null;
            // Work items that are not a MessageBase return before anything is logged.
            if (!(workItem instanceof MessageBase)) {
                return;
            }

            msg = (MessageBase) workItem;

            // GS交易返回消息日志
            cpResposelog.write(msg.toString());

            // Only types 207 and 209 have a case. Any other type is written to the response log
            // and then ignored by the switch.
            int msgType = msg.getMtype(); // 消息类型
            // 根据消息类型，进行消息处理
            switch (msgType) {
            // 交易返回（TradeAck）
            case 207:
                log.info("Received TradeAck: " + msg.toString());
                handleTradeAck((TradeAck) msg);
                break;
            // 交易返回错误（TradeError）
            case 209:
                log.info("Received TradeError: " + msg.toString());
                handleTradeError((TradeError) msg);
                break;
            }
        } catch (Exception e) {
            // Every exception from logging or handling is logged and not rethrown, so dealItem
            // returns normally for any input.
            log.error("Message from CP error", e);
        }

        log.debug("==GSTradeCallback#dealItem End==");
    }

    /**
     * 消息(TradeError)处理
     * @param msg
     */
    private void handleTradeError(TradeError msg) {
        GwCpTradeRequestInfo tradeRequestInfo = null;
        GwCpTradeResponseInfo tradeResponse = null;
        try {
            // messageKeeper通过TRADE ID来抽取交易请求
            tradeRequestInfo = messageKeeper.getRequests(msg.getTradeID());
            if (tradeRequestInfo == null) {
                log.warn("No TradeRequestInfo Matched for the COVERID: "
                        + msg.getTradeID());

                // No request is left to build a response from, so the mail carries only the trade
                // ID, the current time and the fixed reason text for code 1008.
                Map<String, String> paramters = generateParamters(msg);
                // 当交易返回找不到对应的交易请求时，发送邮件到SysMail
                sendSysMail("GW-GS1203", paramters);

                // 直接返回
                return;
            }

            // 根据交易请求，生成交易返回
            tradeResponse = generateErrorResponseInfo(tradeRequestInfo,
                    "TradeError", msg.getMsg());
            Map<String, String> paramters = new HashMap<String, String>();
            paramters.put("reason", tradeResponse.toString());
            log.info("Rejected message[trade Rejected]=" + msg.toString());
        } catch (Exception e) {
            // 生成错误返回
            tradeResponse = generateErrorResponseInfo(tradeRequestInfo,
                    "1005", GwCPErrorConstant.getErrorMsg("1005"));
            // If getRequests itself threw, tradeRequestInfo is still null at this point.
            // generateErrorResponseInfo then returns null, and generateParamters(null) yields an
            // empty map.
            log.error("Unknown Exception", e);
            Map<String, String> paramters = generateParamters(tradeResponse);
            // 当交易处理出现未知异常时，发送邮件到SysMail
            sendSysMail("GW-GS1202", paramters);
        }
        // 发送消息到交易返回队列
        sendResponseInfo(tradeResponse);
    }

    /**
     * 消息(TradeAck)处理
     * @param msg
     */
    private void handleTradeAck(TradeAck msg) {
        GwCpTradeRequestInfo tradeRequestInfo = null;
        GwCpTradeResponseInfo tradeResponse = null;
        try {
            // messageKeeper通过TRADE ID来抽取交易请求
            tradeRequestInfo = messageKeeper.getRequests(msg.getTradeID());
            if (tradeRequestInfo == null) {
                log.warn("No TradeRequestInfo Matched for the COVERID: "
                        + msg.getTradeID());
                Map<String, String> paramters = generateParamters(msg);
                // 当交易返回找不到对应的交易请求时，发送邮件到SysMail
                sendSysMail("GW-GS1203", paramters);
                // 直接返回
                return;
            }
            // 根据交易请求，生成交易返回
            tradeResponse = generateNormalResponseInfo(tradeRequestInfo, msg);
        } catch (Exception e) {
            // 生成错误返回
            tradeResponse = generateErrorResponseInfo(tradeRequestInfo,
                    "1005", GwCPErrorConstant.getErrorMsg("1005"));
            // A failure in generateNormalResponseInfo arrives here as an IllegalStateException,
            // and the success response is replaced by the 1005 error response.
            log.error("Unknown Exception", e);
            Map<String, String> paramters = generateParamters(tradeResponse);
            // 当交易处理出现未知异常时，发送邮件到SysMail
            sendSysMail("GW-GS1202", paramters);
        }
        // 发送消息到交易返回队列
        sendResponseInfo(tradeResponse);
    }

    /**
     * 发送消息到交易返回队列
     * @param tradeResponse
     */
    private void sendResponseInfo(GwCpTradeResponseInfo tradeResponse) {
        try {
            // Locking on the sender object serialises sendTrade calls from all threads that share
            // this sender instance.
            synchronized (sender) {
                sender.sendTrade(tradeResponse);
            }
        } catch (JMSException e) {
            // Send failures are only logged; the response is not retried or queued again here.
            log.error("CP Message send Exception", e);
        } catch (FXMessageException e) {
            log.error("CP Message send Exception", e);
        }
    }

    /**
     * 生成正常的交易返回
     * @param request
     * @param msg
     * @return
     */
    private GwCpTradeResponseInfo generateNormalResponseInfo(GwCpTradeRequestInfo request,
            TradeAck msg) {
        GwCpTradeResponseInfo response = new GwCpTradeResponseInfo(); // 返回

        String tradeDate = null;

        // The counter amount is computed as amount times rate: for example, amount 1000000 at rate
        // 1.25 gives 1250000. CpTradeDate is left null. The response time is built from the
        // acknowledgement timestamp, read as epoch milliseconds.
        try {

            // 交易日（系统时间）
            if (request.getTradeDate() == null
                    || "".equals(request.getTradeDate())) {
                // A trade date that is null or empty in the request falls back to the front date
                // from the core service.
                tradeDate = ServiceFactory.getCoreService().getFrontDate();
            } else {
                tradeDate = request.getTradeDate();
            }

            // 设定交易ID
            response.setCpCoverId(request.getCpCoverId());
            // 设定报价ID
            response.setPriceId(request.getPriceId());
            // 设定CP交易对方ID
            response.setCounterpartyId(request.getCounterpartyId());
            // 设定交易确认ID【CP返回】
            response.setCpConfirmId(msg.getConfirmationID());
            // 设定货币对
            response.setCurrencyPair(request.getCurrencyPair());
            // 设定交易型（买入/卖出）
            response.setSide(request.getSide());
            // 设定交易货币金额
            response.setAmount(request.getAmount());
            // 设定基准货币金额
            response.setCounterAmount(request.getAmount().multiply(request.getRate()));
            // 相对于Ask的Rate
            response.setRate(request.getRate());
            // 设定系统当前日期
            response.setTradeDate(tradeDate);
            // 设定FX装载日期
            response.setCpTradeDate(null);
            // 设定交收日
            response.setValueDate(request.getValueDate());
            // 设定交易是否成功
            response.setSuccessFlag(true);
            // 设定交易返回的时间（消息时间戳）
            response.setResponseTime(new Date(msg.getTimestamp()));
        } catch (Exception e) {
            // Any failure here, such as a null amount or rate, is passed to the caller as an exception.
            log.error("create response info error.", e);
            // Wrapping the failure makes the caller's catch block build the 1005 error response
            // instead of this one.
            throw new IllegalStateException("create response info error.", e);
        }

        return response;
    }

    /**
     * 生成错误的交易返回
     * @param request
     * @param errorCode
     * @param errorMsg
     * @return
     */
    private GwCpTradeResponseInfo generateErrorResponseInfo(
            GwCpTradeRequestInfo request, String errorCode, String errorMsg) {
        // Error responses set no confirmation ID, counter amount, trade date or value date. Their
        // response time is the current system date rather than a message timestamp.
        GwCpTradeResponseInfo response = new GwCpTradeResponseInfo();

        try {
            // 设定交易ID
            response.setCpCoverId(request.getCpCoverId());
            // 设定报价ID
            response.setPriceId(request.getPriceId());
            // 设定CP交易对方ID
            response.setCounterpartyId(request.getCounterpartyId());
            // 设定货币对
            response.setCurrencyPair(request.getCurrencyPair());
            // 设定交易型（买入/卖出）
            response.setSide(request.getSide());
            // 设定交易货币金额
            response.setAmount(request.getAmount());

            // 设定相对于Ask的Rate
            response.setRate(request.getRate());
            // 设定交易是否成功
            response.setSuccessFlag(false);
            // 设定返回错误码
            response.setErrorCode(errorCode);
            // 设定返回错误内容
            response.setErrorMsg(errorMsg);
            // 设定交易返回的时间（系统时间）
            response.setResponseTime(DateHelper.getTodaysDate());
        } catch (Exception e) {
            log.error("create response info error.", e);
            // Any failure, including a null request, gives the caller null instead of a partly
            // filled response.
            response = null;
        }

        return response;
    }

    /**
     * 生成SysMail邮件参数
     * @param info
     * @return
     */
    private Map<String, String> generateParamters(Object info) {
        // 获取系统时间
        String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
        // The two branches below are exclusive by type, and any other input, including null,
        // yields an empty map.
        Map<String, String> paramters = new HashMap<String, String>();
        if (info instanceof GwCpTradeResponseInfo) {
            paramters.put("Reason", ((GwCpTradeResponseInfo) info).getErrorMsg());
            paramters.put("CoverId", ((GwCpTradeResponseInfo) info).getCpCoverId());
            paramters.put("CurrencyPair", ((GwCpTradeResponseInfo) info).getCurrencyPair());
            paramters.put("QuotesId", ((GwCpTradeResponseInfo) info).getPriceId());
            paramters.put("TradeTime", messageTime);
        }
        if ((info instanceof TradeError) || (info instanceof TradeAck)) {
            // A raw reply has no matched request, so the reason is the fixed text for code 1008
            // and only the trade ID and the current time are added.
            paramters.put("Reason", GwCPErrorConstant.getErrorMsg("1008"));
            paramters.put("CoverId", (info instanceof TradeError) ? ((TradeError) info).getTradeID()
                    : ((TradeAck) info).getTradeID());
            paramters.put("TradeTime", messageTime);
        }
        return paramters;
    }

    /**
     * 发送邮件到SysMail
     * @param mailID
     * @param paramters
     */
    private void sendSysMail(String mailID, Map paramters) {
        SysMailService.sendMail(mailID, paramters);
    }

}
