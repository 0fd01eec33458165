/*
 * Answers single-pair spot quote requests. Each work item is a GwQuoteRequestInfo, and RFQDo turns
 * it into a GwQuoteResponseInfo built from the newest cached Quotes for that pair. dealItem then
 * sends the result through the DBService quote response sender. RFQDo returns either a priced
 * response from generateNormalResponseInfo or an error response from generateErrorResponseInfo
 * with code 1001, 1007, 1002 or 1005. Each error case also raises the GW-DB1107 system mail
 * through sendSysMail. Connection state and rate caches are read from the shared DBAPIControlData
 * singleton.
 */
package cn.mitavo.jhf.gws.db.callback;

import cn.mitavo.jhf.core.bo.enums.SideEnum;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTQSender;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;
import cn.mitavo.jhf.gws.common.util.Round;
import cn.mitavo.jhf.gws.db.DBAPIControlData;
import cn.mitavo.jhf.gws.db.DBService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;

/**
 * 数据源即期询价消息JMS监听回调处理类
 * 
 */
public class DBFXRFQQuoteCallback extends AsynchCallback {

    private DBAPIControlData apiControlData = null;

    /**
     * 初始化Log对象
     */
    private static Log log = LogUtil.getLog(DBFXRFQQuoteCallback.class);

    /**
     * 构造方法
     * 
     * @param workerCount
     *            异步回调类线程个数
     */
    public DBFXRFQQuoteCallback(final int workerCount) {
        super(workerCount);

        apiControlData = DBAPIControlData.getInstance();
    }

    /**
     * 实现AsynchCallback中抽象方法，单币种即期询价消息监听回调处理方法
     * 
     * @param workItem
     *            GwQuoteRequest：Request of FX Spot Quote
     * @see cn.mitavo.jhf.gws.common.callback.AsynchCallback#dealItem(java.lang.Object)
     */
    @Override
    public void dealItem(final Object workItem) {
        log.debug("==DBFXRFQQuoteCallback#dealItem Begin...==");
        // The cast assumes every item on this callback is a quote request; any other type throws
        // ClassCastException, which this method does not catch.
        GwQuoteRequestInfo quoteRequest = (GwQuoteRequestInfo) workItem;
        GwQuoteResponseInfo quoteResponse = RFQDo(quoteRequest);

        // 报价数据返回

        FXTQSender sender;
        try {
            sender = DBService.getInstance().getQuoteResponseSender();
            // The sender is one shared instance from DBService, so concurrent workers lock it to
            // send one response at a time; a send failure is only logged and the response is not
            // resent.
            synchronized (sender) {
                sender.sendTQ(quoteResponse);
            }
        } catch (JMSException e) {
            log.error("JMS Message send Exception", e);
        } catch (FXMessageException e) {
            log.error("MessageFormat Error", e);
        }

        log.debug("==DBFXRFQQuoteCallback#dealItem End==");

    }

    /**
     * 询价处理
     * 
     * @param quoteRequest
     *            GwQuoteRequest：Request of FX Spot Quote
     * @return GwQuoteResponseInfo：Response of FX Spot Quote
     */
    private GwQuoteResponseInfo RFQDo(final GwQuoteRequestInfo quoteRequest) {
        GwQuoteResponseInfo quoteResponse = new GwQuoteResponseInfo();
        try {

            // 判断连接状态，若不是连接状态，向客户端发送取消报价的返回消息
            if (!apiControlData.isConnectOn()) {
                quoteResponse = this.generateErrorResponseInfo(quoteRequest,
                        "1001", GwCPErrorConstant.getErrorMsg("1001"));
                // 触发系统邮件
                sendSysMail("GW-DB1107", quoteResponse);
                return quoteResponse;
            }

            // 根据币种获取最新报价
            CountLimitCache quotesList = (CountLimitCache) apiControlData
                    .getRateMap().get(quoteRequest.getCurrencyPair());

            // The rate map holds a CountLimitCache per currency pair, and getNew gives its newest
            // entry; a pair with no cache and a cache with no entry both end in the 1007 no-quote
            // response.
            Object ob = quotesList == null ? null : quotesList.getNew();

            if (ob == null) {

                // 1007错误号，表示没有报价
                quoteResponse = this.generateErrorResponseInfo(quoteRequest,
                        "1007", GwCPErrorConstant.getErrorMsg("1007"));
                log.warn("cancel return price[no quotes]="
                        + quoteResponse.toString());
                sendSysMail("GW-DB1107", quoteResponse);
                return quoteResponse;
            }
            Quotes quotes = (Quotes) ob;

            // 询价方向
            String side = null;
            // Buy maps to "B", sell to "S", and any other side value to "BS", which prices both
            // sides.
            if (quoteRequest.getSide() == SideEnum.SIDE_BUY.getValue()) {
                side = "B";

            } else if (quoteRequest.getSide() == SideEnum.SIDE_SELL.getValue()) {
                side = "S";

            } else {
                side = "BS";
            }

            // 数据源价格正常处理
            quoteResponse = this.generateNormalResponseInfo(quoteRequest,
                    quotes, side);
            // generateNormalResponseInfo returns null instead of throwing, so the null is turned
            // into an FXMessageException to reach the 1002 handler below.
            if (quoteResponse == null) {
                throw new FXMessageException("Generate Normal ResponseInfo Error");
            }

        } catch (FXMessageException e) {
            // 1002 covers message-format failures and 1005 covers any other exception; both log
            // the error, send the mail and return the error response instead of propagating.
            quoteResponse = this.generateErrorResponseInfo(quoteRequest,
                    "1002", GwCPErrorConstant.getErrorMsg("1002"));
            log.error("MessageFormat Error", e);
            sendSysMail("GW-DB1107", quoteResponse);
        } catch (Exception e) {
            quoteResponse = this.generateErrorResponseInfo(quoteRequest,
                    "1005", GwCPErrorConstant.getErrorMsg("1005"));
            log.error("Unknown Exception", e);
            sendSysMail("GW-DB1107", quoteResponse);
        }

        return quoteResponse;
    }

    /**
     * 系统内部异常时，生成错误报价响应数据报文
     * 
     * @param request
     *            返回报价请求消息
     * @param errorCode
     *            错误代码
     * @param errorMsg
     *            错误信息
     * @return 报价响应消息
     */
    private GwQuoteResponseInfo generateErrorResponseInfo(
            final GwQuoteRequestInfo request, final String errorCode,
            final String errorMsg) {

        // Copies the request's identifying fields so the client can match the error to its
        // request, and marks the response unsuccessful; if building it fails, the method returns
        // null.
        GwQuoteResponseInfo response = new GwQuoteResponseInfo();
        try {
            // 报价请求消息的共同部分放入报价结果消息中
            response.setTimeQuoteId(request.getTimeQuoteId());
            response.setCounterpartyId(request.getCounterpartyId());
            response.setCurrencyPair(request.getCurrencyPair());
            response.setSide(request.getSide());
            response.setAmount(request.getAmount());
            response.setSuccessFlag(false);
            // 返回错误代码和信息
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
     * 生成数据源返回的实时报价结果数据
     * 
     * @param request
     *            返回报价请求消息
     * @param quotes
     *            数据源返回报价
     * @param side
     *            询价方向
     * @return 报价响应消息
     */

    private GwQuoteResponseInfo generateNormalResponseInfo(
            final GwQuoteRequestInfo request, final Quotes quotes,
            final String side) {
        GwQuoteResponseInfo response = new GwQuoteResponseInfo();

        try {

            // 往ask放数据
            if (!side.equalsIgnoreCase("S")) {
                Quote quote = quotes.getQuote("B", "SPOT", request
                        .getCurrencyPair().substring(0, 3), request.getAmount()
                        .doubleValue());
                response.setAskPriceId(quotes.getId());
                // The spot rate goes through String.valueOf, so the BigDecimal keeps the double's
                // printed decimal form; it is then rounded to the spot price decimals of the quote
                // set.
                BigDecimal price = Round.round(new BigDecimal(String
                        .valueOf(quote.getSpotRate())), quotes
                        .getSpotPriceDecimals());
                response.setAskRate(price);

                // ask方向对价金额
                response.setCounterAmountAsk(price.multiply(request.getAmount()));
                response.setAskTradable(true);
                // 往response里加入询价对应的日期
                response.setValueDate_(quote.getSpotDate());
            }

            // Sides "S" and "BS" fill the bid side from the source's "S" quote, priced the same
            // way; when both sides run, this block's spot date is the one kept.
            if (!side.equalsIgnoreCase("B")) {
                Quote quote = quotes.getQuote("S", "SPOT", request
                        .getCurrencyPair().substring(0, 3), request.getAmount()
                        .doubleValue());
                response.setBidPriceId(quotes.getId());
                BigDecimal price = Round.round(new BigDecimal(String
                        .valueOf(quote.getSpotRate())), quotes
                        .getSpotPriceDecimals());
                response.setBidRate(price);

                // bid方向对价金额
                response.setCounterAmountBid(price.multiply(request.getAmount()));
                response.setBidTradable(true);
                // 往response里加入询价对应的日期
                response.setValueDate_(quote.getSpotDate());
            }

            // 报价请求消息的共同部分放入报价结果消息中
            response.setTimeQuoteId(request.getTimeQuoteId());
            response.setCounterpartyId(request.getCounterpartyId());
            response.setCurrencyPair(request.getCurrencyPair());
            response.setSide(request.getSide());
            response.setAmount(request.getAmount());
            response.setSuccessFlag(true);
            response.setTradeDate(ServiceFactory.getCoreService().getFrontDate());
            response.setMessageTime(DateHelper.getTodaysDate());

        } catch (Exception e) {
            // An exception, such as a pair shorter than three characters or a null amount, yields
            // null, which RFQDo turns into error 1002.
            log.error("create response info error.", e);
            response = null;
        }
        return response;
    }

    /**
     * 触发发送系统邮件方法
     * 
     * @param mailID
     *            邮件ID
     * @param info
     *            报价响应消息
     */
    private void sendSysMail(final String mailID,
            final GwQuoteResponseInfo info) {
        String messageTime = DateHelper.formatYmdHms(DateHelper
                .getTodaysDate());
        Map<String, String> paramters = new HashMap<String, String>();
        // Only GW-DB1107 is handled; any other mail ID sends nothing.
        if (mailID.equals("GW-DB1107")) {
            paramters.put("Reason", info.getErrorMsg());
            paramters.put("TimeQuoteId", info.getTimeQuoteId());
            paramters.put("CurrencyPair", info.getCurrencyPair());
            // A request with no amount is written as "null" here. Because sendSysMail is called
            // from RFQDo's catch blocks, this line must not throw.
            paramters.put("TradeAmount", String.valueOf(info.getAmount()));
            paramters.put("TradeTime", messageTime);
            SysMailService.sendMail(mailID, paramters);
        }
    }
}
