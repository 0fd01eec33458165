/*
 * Builds FIX 4.2 and 4.3 messages and sends them over two QuickFIX/J sessions, quote and trade.
 * The session IDs are held in static fields filled by the setters. initiateQuoteRequest subscribes
 * each configured pair, records the new request ID and a zero retry count in the shared keeper,
 * then sends the request. cancelAllQuoteRequest later walks those recorded IDs and sends
 * unsubscribes under the same IDs. The setters must run before any send for messages to reach the
 * intended session.
 */
package cn.mitavo.jhf.gws.mc.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.mc.MCService;

import java.util.Date;
import java.util.UUID;

import org.apache.commons.logging.Log;

import quickfix.Message;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionNotFound;
import quickfix.field.Account;
import quickfix.field.AggregatedBook;
import quickfix.field.ClOrdID;
import quickfix.field.Currency;
import quickfix.field.HandlInst;
import quickfix.field.MDEntryType;
import quickfix.field.MDReqID;
import quickfix.field.MDUpdateType;
import quickfix.field.MarketDepth;
import quickfix.field.MinQty;
import quickfix.field.NoRelatedSym;
import quickfix.field.OnBehalfOfCompID;
import quickfix.field.OrdType;
import quickfix.field.OrderQty;
import quickfix.field.Price;
import quickfix.field.Product;
import quickfix.field.QuoteReqID;
import quickfix.field.QuoteRequestType;
import quickfix.field.SecurityType;
import quickfix.field.SenderSubID;
import quickfix.field.Side;
import quickfix.field.SubscriptionRequestType;
import quickfix.field.Symbol;
import quickfix.field.TimeInForce;
import quickfix.field.TradSesReqID;
import quickfix.field.TransactTime;
import quickfix.fix42.MarketDataRequest;
import quickfix.fix42.NewOrderSingle;
import quickfix.fix42.QuoteRequest;
import quickfix.fix43.TradingSessionStatusRequest;

/**
 * FIX消息工具方法
 * 
 */
public class FixUtil {

    /**
     * Set through setQuoteSessionID and used by every sendQuoteMessage call. tradeSessionID plays
     * the same role for sendTradeMessage.
     */
    private static SessionID quoteSessionID;
    private static SessionID tradeSessionID;
    private static final Log log = LogUtil.getLog(FixUtil.class);

    /**
     * 发行询价申请，预订指定交易对
     */
    public static void initiateQuoteRequest() {
        log.info("initiate QuoteRequest");
        for (String ccy : MCProperty.getCpPairList()) {
            String id = UUID.randomUUID().toString();
            Message request = genMarketDataRequest(ccy, id, 0,
                    '1');
            // The ID is registered before sending, so a reject for it can be resolved back to its
            // symbol by the subscribe callback.
            MCService.getInstance().getMCControl().getSubscribeIDMap()
                    .put(id, ccy);
            // Starting each pair at 0 gives the reject callback a count to increment, and it also
            // resets the count on a new start.
            MCService.getInstance().getMCControl().getSubscribeRetryMap()
                    .put(ccy, 0);
            // The boolean result is ignored, so the map entries remain even if the send fails.
            FixUtil.sendQuoteMessage(request);
            log.info(request.toString());
        }
    }

    /**
     * 取消各个币对的订阅请求
     */
    public static void cancelAllQuoteRequest() {
        log.info("cancel All QuoteRequest");
        // Iteration over a ConcurrentHashMap key set is weakly consistent, so IDs added or removed
        // meanwhile may or may not be visited. The entries themselves are left in place.
        for (String id : MCService.getInstance().getMCControl()
                .getSubscribeIDMap().keySet()) {
            String ccy = MCService.getInstance().getMCControl()
                    .getSubscribeIDMap().get(id);

            // Reusing the original ID with type '2' (disable) lets the counterparty match the
            // unsubscribe to the earlier subscribe.
            Message request = genMarketDataRequest(ccy, id, 0,
                    '2');
            FixUtil.sendQuoteMessage(request);
            log.info(request.toString());
        }
    }

    /**
     * 产生行情订阅/取消订阅消息
     * 
     * @param ccy
     * @param quoteReqID
     * @param amount
     * @param type
     * @return MarketDataRequest
     */
    public static MarketDataRequest genMarketDataRequest(String ccy,
            String quoteReqID, double amount, char type) {
        MarketDataRequest request = new MarketDataRequest();

        request.set(new MDReqID(quoteReqID));
        request.set(new SubscriptionRequestType(type));
        // By FIX meaning, depth 0 asks for the full book and update type 1 asks for incremental
        // refreshes of an aggregated book.
        request.set(new MarketDepth(0));
        request.set(new MDUpdateType(1));
        request.set(new AggregatedBook(true));

        // Two entry-type groups request both sides of the book: '0' for bid and '1' for offer.
        MarketDataRequest.NoMDEntryTypes types = new MarketDataRequest.NoMDEntryTypes();
        types.set(new MDEntryType('0'));
        request.addGroup(types);

        types = new MarketDataRequest.NoMDEntryTypes();
        types.set(new MDEntryType('1'));
        request.addGroup(types);

        MarketDataRequest.NoRelatedSym symbols = new MarketDataRequest.NoRelatedSym();
        symbols.set(new Symbol(ccy));
        request.addGroup(symbols);

        return request;
    }

    /**
     * 产生询價消息
     * 
     * @param ccy
     * @param quoteReqID
     * @param quoteType
     * @param amount
     * @param side
     * @return Message
     */
    public static Message genQuoteRequest(String ccy, String quoteReqID,
            int quoteType, double amount, char side) {
        // The header carries the customer and user IDs from MCProperty. The repeating group holds
        // one symbol with Product 4 (currency in FIX).
        QuoteRequest msg = new QuoteRequest();
        msg.getHeader().setField(new OnBehalfOfCompID(MCProperty.CustomerId));
        msg.getHeader().setField(new SenderSubID(MCProperty.UserId));
        msg.setField(new QuoteReqID(quoteReqID));
        msg.setField(new NoRelatedSym(1));

        QuoteRequest.NoRelatedSym noRelatedSymGroup = new QuoteRequest.NoRelatedSym();
        noRelatedSymGroup.setField(new Symbol(ccy));
        noRelatedSymGroup.setField(new Product(4));
        // QuoteRequestType 1 (manual) is set only when quoteType is 1. Any other value leaves the
        // tag out.
        if (quoteType == 1) {
            noRelatedSymGroup.setField(new QuoteRequestType(1));
        }
        noRelatedSymGroup.setField(new OrderQty(amount));
        msg.addGroup(noRelatedSymGroup);

        return msg;
    }

    /**
     * 产生下單消息
     * 
     * @param tradeRequest
     * @return NewOrderSingle
     */
    public static NewOrderSingle genNewOrder(GwCpTradeRequestInfo tradeRequest) {
        NewOrderSingle order = new NewOrderSingle();

        // The cover ID becomes ClOrdID, the key under which the keeper's requestsCache stores
        // trade requests.
        order.set(new ClOrdID(String.valueOf(tradeRequest.getCpCoverId())));
        order.set(new HandlInst('1'));
        order.set(new SecurityType("FOR"));
        order.set(new TransactTime(new Date()));
        order.set(new Symbol(tradeRequest.getCurrencyPair()));
        order.set(new Account(MCProperty.Account));
        // Side 1 maps to buy ('1'), and every other value maps to sell ('2').
        order.set(new Side(tradeRequest.getSide() == 1 ? '1' : '2'));
        order.set(new OrderQty(tradeRequest.getAmount().doubleValue()));
        // MinQty equal to OrderQty, together with TimeInForce '4' (fill or kill), means the order
        // must fill in full or not at all.
        order.set(new MinQty(tradeRequest.getAmount().doubleValue()));
        // The first three characters of the pair are taken as the currency, so "USDJPY" gives
        // "USD". A pair shorter than three characters throws StringIndexOutOfBoundsException.
        order.set(new Currency(tradeRequest.getCurrencyPair().substring(0, 3)));
        // In FIX 4.2, 'F' is a forex limit order, priced by the rate set below.
        order.set(new OrdType('F'));
        order.set(new Price(tradeRequest.getRate().doubleValue()));
        order.set(new TimeInForce('4'));

        return order;
    }

    public static TradingSessionStatusRequest genStatusRequest(String tradSesReqID) {
        TradingSessionStatusRequest request = new TradingSessionStatusRequest();

        request.getHeader().setField(new OnBehalfOfCompID(MCProperty.CustomerId));
        request.getHeader().setField(new SenderSubID(MCProperty.UserId));

        // '0' requests a one-time snapshot of the trading session status, not a subscription.
        request.set(new SubscriptionRequestType('0'));
        request.set(new TradSesReqID(tradSesReqID));

        log.info(request.toString());
        return request;
    }

    /**
     * 发送quote连接消息
     * 
     * @param msg
     * @return boolean
     */
    public static boolean sendQuoteMessage(final Message msg) {
        try {
            // SessionNotFound is turned into false, so callers only need to check the boolean
            // result.
            return Session.sendToTarget(msg, quoteSessionID);
        } catch (SessionNotFound e) {
            log.error("Session Not Found", e);
            return false;
        }
    }

    /**
     * 发送trade连接消息
     * 
     * @param msg
     * @return boolean
     */
    public static boolean sendTradeMessage(final Message msg) {
        try {
            return Session.sendToTarget(msg, tradeSessionID);
        } catch (SessionNotFound e) {
            log.error("Session Not Found", e);
            return false;
        }
    }

    public static void setQuoteSessionID(SessionID id) {
        quoteSessionID = id;
    }

    public static void setTradeSessionID(SessionID id) {
        tradeSessionID = id;
    }
}
