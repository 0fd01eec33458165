/*
 * Builds and sends the FIX messages used toward MS: FIX 4.2 QuoteRequest subscriptions, FIX 4.2
 * NewOrderSingle orders built from GwCpTradeRequestInfo, and FIX 4.4 UserRequest messages. Two
 * static session IDs, set through setStreamSessionID and setTradeSessionID, choose the target.
 * Quote requests go to the stream session and sendTradeMessage goes to the trade session, so the
 * setters must run before those sends. Each send wraps Session.sendToTarget and turns
 * SessionNotFound into a logged false.
 */
package cn.mitavo.jhf.gws.ms.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.ms.MSService;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;

import quickfix.Message;
import quickfix.Message.Header;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionNotFound;
import quickfix.field.Account;
import quickfix.field.AllocAccount;
import quickfix.field.AllocShares;
import quickfix.field.ClOrdID;
import quickfix.field.IDSource;
import quickfix.field.NoAllocs;
import quickfix.field.OnBehalfOfCompID;
import quickfix.field.OrdType;
import quickfix.field.OrderQty;
import quickfix.field.Price;
import quickfix.field.QuoteID;
import quickfix.field.QuoteReqID;
import quickfix.field.SecurityID;
import quickfix.field.SecurityType;
import quickfix.field.SendingTime;
import quickfix.field.SettlmntTyp;
import quickfix.field.Side;
import quickfix.field.Symbol;
import quickfix.field.TransactTime;
import quickfix.field.UserRequestID;
import quickfix.field.UserRequestType;
import quickfix.fix42.NewOrderSingle;
import quickfix.fix42.QuoteRequest;
import quickfix.fix44.UserRequest;

public class FixUtil {

    /**
     * Static and shared by every caller; null until its setter runs.
     */
    private static SessionID streamSessionID;
    private static SessionID tradeSessionID;

    private static Log log = LogUtil.getLog(FixUtil.class);

    /**
     * 遍历所有pairs，发送所有请求 <br/>
     * 此处发送请求
     */
    public static void subscribe() {

        // Iterates the pair map's values, while initiateQuoteRequest uses its keys; each value
        // gets a new random request id that is not recorded anywhere.
        Collection<String> fxPairs = MSProperty.getFxPairs().values();

        for (String ccy : fxPairs) {
            String id = UUID.randomUUID().toString();
            subscribe(ccy, id);
        }
    }

    /**
     * 请求行情更新<br>
     *
     * @param ccy
     * @param id
     */
    public static void subscribe(String ccy, String id) {
        // Sends through the stream session and ignores the result, so the request is logged
        // whether or not it went out.
        log.info("MS subscribe :" + ccy);
        Message request = genMarketDataRequest(ccy, id);
        sendStreamMessage(request);
        log.info(request.toString());
    }

    public static void initiateQuoteRequest() {
        log.info("initiate QuoteRequest...");
        // For each key, the random request id is stored against the pair in the subscribe ID map
        // and the pair's retry count is reset to 0, even when the send returned false.
        Set<Map.Entry<String, String>> s = MSProperty.getFxPairs().entrySet();
        for (Map.Entry<String, String> ent : s) {
            String ccy = ent.getKey();
            String id = UUID.randomUUID().toString();
            Message request = genMarketDataRequest(ccy, id);
            sendQuoteMessage(request);

            MSService.getInstance().getMSControl().getSubscribeIDMap().put(id, ccy);
            MSService.getInstance().getMSControl().getSubscribeRetryMap().put(ccy, 0);
            log.info(request.toString());
        }
    }

    /**
     * 发送消息函数<br>
     *
     * @param msg 发送的FIX消息
     */
    public static boolean sendQuoteMessage(Message msg) {
        try {
            // Targets the stream session, the same as sendStreamMessage.
            return Session.sendToTarget(msg, streamSessionID);
        } catch (SessionNotFound sessionNotFound) {
            log.error("Session Not Found", sessionNotFound);
        }
        return false;
    }

    /**
     * 生成报价请求消息 <br/>
     *
     * @param ccy 货币对
     * @param id  请求Id
     * @return Message
     */
    public static Message genMarketDataRequest(String ccy, String id) {
        // Despite the name, builds a FIX 4.2 QuoteRequest with one NoRelatedSym group for the pair
        // and a fixed OrderQty of 1000000.
        QuoteRequest msg = new QuoteRequest();
        Header header = msg.getHeader();

        // 代理方公司ID
        header.setField(new OnBehalfOfCompID(MSProperty.CustomerId));

        // The caller's id becomes QuoteReqID; initiateQuoteRequest uses the same id as its
        // subscribe ID map key.
        msg.set(new QuoteReqID(id));

        // 组号:跟在def后面的为组情报
        QuoteRequest.NoRelatedSym noRelaSym = new QuoteRequest.NoRelatedSym();
        noRelaSym.set(new Symbol(ccy));
        // 设置请求的数量
        noRelaSym.set(new OrderQty(1000000));
        //交易日时
        noRelaSym.set(new TransactTime(new Date()));
        //有价证券的种类
        noRelaSym.set(new SecurityType("FOR"));
        // 证券名
        noRelaSym.set(new IDSource("8"));
        // SecurityID holds the pair both inside the group and, further down, on the message body.
        noRelaSym.set(new SecurityID(ccy));
        //	清算方式
        noRelaSym.setField(new SettlmntTyp(SettlmntTyp.REGULAR));

        msg.addGroup(noRelaSym);
        // 发送时间
        msg.setField(new SendingTime(new Date()));
        // 证券名
        msg.setField(new SecurityID(ccy));

        return msg;
    }

    /**
     * 创建新订单
     *
     * @param tradeRequest 相关参数
     * @return NewOrderSingle
     */
    public static NewOrderSingle genNewOrder(GwCpTradeRequestInfo tradeRequest) {

        // Maps the request bean onto an order: PriceId becomes QuoteID, CpCoverId becomes ClOrdID,
        // side 1 becomes BUY and any other value SELL.
        NewOrderSingle order = new NewOrderSingle();
        order.setField(new OrdType('H'));
        order.setField(new QuoteID(tradeRequest.getPriceId()));
        order.setField(new ClOrdID(tradeRequest.getCpCoverId()));

        order.setField(new Symbol(tradeRequest.getCurrencyPair()));
        order.setField(new Side(tradeRequest.getSide() == 1 ? Side.BUY : Side.SELL));
        // Amount and rate are read with doubleValue, so both must be non-null on the request.
        order.setField(new OrderQty(tradeRequest.getAmount().doubleValue()));
        order.setField(new Price(tradeRequest.getRate().doubleValue()));

        //交易日时
        order.setField(new TransactTime(new Date()));
        //发送时间
        order.setField(new SendingTime(new Date()));

        //fixed values
        order.setField(new Account(MSProperty.Account));
        order.setField(new SecurityType("FOR"));

        // A single allocation is written as NoAllocs 1 plus AllocAccount and AllocShares set
        // directly on the message, with the configured account and the full order amount. Custom
        // tag 11311 then repeats the side as '1' for side 1 and '2' otherwise.
        order.setField(new NoAllocs(1));
        order.setField(new AllocAccount(MSProperty.Account));
        order.setField(new AllocShares(tradeRequest.getAmount().doubleValue()));

        /* Special for MS, should be saw as constants */
        order.setChar(11311, tradeRequest.getSide() == 1 ? '1' : '2');

        return order;

    }

    /**
     * 产生FIX消息：UserRequest(type 3)
     *
     * @return UserRequest
     */
    public static UserRequest genUserRequest() {

        // Only a millisecond-clock UserRequestID and UserRequestType 3 are set here; the header
        // and target come from the send call.
        UserRequest userRequest = new UserRequest();
        //User request id (use current timestamp millisecond)
        userRequest.setField(new UserRequestID(String.valueOf(System.currentTimeMillis())));
        //request type
        userRequest.setField(new UserRequestType(3));

        return userRequest;
    }

    /**
     * 发送UserRequest消息<br>
     *
     * @param msg       发送的消息
     * @param sessionId 目标会话
     */
    public static boolean sendUserRequest(Message msg, SessionID sessionId) {

        try {
            log.info("Send UserRequest sessionId : " + sessionId + " msg: " + msg.toString());
            // The message is logged before sending, so the log line appears even when the session
            // is not found.
            return Session.sendToTarget(msg, sessionId);
        } catch (SessionNotFound sessionNotFound) {
            log.error("Session Not Found", sessionNotFound);
        }
        return false;
    }

    /**
     * Reset Password
     */
    public static boolean resetPWD(SessionID sessionId) {

        try {
            // Catches any exception from building or sending, so callers only ever see true or
            // false.
            return sendUserRequest(genUserRequest(), sessionId);
        } catch (Exception e) {
            log.error("Reset PWD", e);
        }
        return false;
    }

    /**
     * 发送消息函数<br>
     *
     * @param msg 发送的FIX消息
     */
    public static boolean sendStreamMessage(Message msg) {
        try {
            return Session.sendToTarget(msg, streamSessionID);
        } catch (SessionNotFound sessionNotFound) {
            log.error("Session Not Found", sessionNotFound);
        }
        return false;

    }

    /*
     * send message to the trade Session
     */
    public static boolean sendTradeMessage(Message msg) {

        try {
            // The only send method here that targets the trade session.
            return Session.sendToTarget(msg, tradeSessionID);
        } catch (SessionNotFound sessionNotFound) {
            log.error("Session Not Found", sessionNotFound);
            return false;
        }

    }

    /**
     * 发送消息函数<br>
     *
     * @param msg       发送的消息
     * @param sessionId 目标会话
     */
    public static boolean sendMessage(Message msg, SessionID sessionId) {
        try {
            // Variant with an explicit session, for callers that hold their own SessionID.
            return Session.sendToTarget(msg, sessionId);
        } catch (SessionNotFound sessionNotFound) {
            log.error("Session Not Found", sessionNotFound);
            return false;
        }
    }

    public static void setStreamSessionID(SessionID streamSessionID) {

        FixUtil.streamSessionID = streamSessionID;
    }

    public static void setTradeSessionID(SessionID tradeSessionID) {
        FixUtil.tradeSessionID = tradeSessionID;
    }

}
