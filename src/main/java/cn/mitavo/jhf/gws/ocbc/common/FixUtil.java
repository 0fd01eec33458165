/*
 * Builds FIX 4.4 market data subscriptions and new orders and sends them through QuickFIX/J. Two
 * session ids are kept in static fields: one for streaming prices and one for trading. The send
 * helpers use whichever id was last stored by setStreamSessionID or setTradeSessionID, so those
 * setters must run before subscribing or ordering. subscribe walks the configured currency pairs
 * and sends one request per pair on the stream session.
 */
package cn.mitavo.jhf.gws.ocbc.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;

import java.util.Date;

import org.apache.commons.logging.Log;

import quickfix.Message;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionNotFound;
import quickfix.field.AggregatedBook;
import quickfix.field.ClOrdID;
import quickfix.field.Currency;
import quickfix.field.HandlInst;
import quickfix.field.MDEntryType;
import quickfix.field.MDReqID;
import quickfix.field.MDUpdateType;
import quickfix.field.MarketDepth;
import quickfix.field.NoMDEntryTypes;
import quickfix.field.NoRelatedSym;
import quickfix.field.OrdType;
import quickfix.field.OrderQty;
import quickfix.field.Price;
import quickfix.field.Product;
import quickfix.field.QuoteID;
import quickfix.field.Side;
import quickfix.field.SubscriptionRequestType;
import quickfix.field.Symbol;
import quickfix.field.TimeInForce;
import quickfix.field.TransactTime;
import quickfix.fix44.MarketDataRequest;
import quickfix.fix44.NewOrderSingle;

public class FixUtil
{

    /**
     * Both ids are shared across the whole process; a later setter call redirects all subsequent
     * sends.
     */
    private static SessionID streamSessionID;
    private static SessionID tradeSessionID;
    private static Log       log = LogUtil.getLog(FixUtil.class);

    public static void subscribe()
    {
        for (String ccy : OCBCProperty.getFxPairs().values())
        {
            subscribe(ccy);
        }
    }

    public static void subscribe(String ccy)
    {
        Message request = genMarketDataRequest(ccy);
        sendStreamMessage(request);
        log.info(request.toString());
    }

    /**
     * Requests snapshot-plus-updates data for bid and offer on one symbol, at top of book (depth
     * 1) with incremental updates (update type 1). The pair string doubles as MDReqID, so the
     * refreshes that come back carry it as their request id.
     */
    public static Message genMarketDataRequest(String ccy)
    {
        MarketDataRequest msg = new MarketDataRequest();
        msg.setString(MDReqID.FIELD, ccy);
        msg.setChar(SubscriptionRequestType.FIELD,
                        SubscriptionRequestType.SNAPSHOT_PLUS_UPDATES);
        msg.setInt(MarketDepth.FIELD, 1);
        msg.setInt(MDUpdateType.FIELD, 1);
        msg.setBoolean(AggregatedBook.FIELD, true);
        // The group counts are set explicitly before the groups are added: two entry types and one
        // symbol.
        msg.setInt(NoMDEntryTypes.FIELD, 2);
        MarketDataRequest.NoMDEntryTypes noMDEntryTypes = new MarketDataRequest.NoMDEntryTypes();
        noMDEntryTypes.setChar(MDEntryType.FIELD, MDEntryType.BID);
        msg.addGroup(noMDEntryTypes);
        noMDEntryTypes.setChar(MDEntryType.FIELD, MDEntryType.OFFER);
        msg.addGroup(noMDEntryTypes);
        msg.setInt(NoRelatedSym.FIELD, 1);
        MarketDataRequest.NoRelatedSym noRelatedSym = new MarketDataRequest.NoRelatedSym();
        noRelatedSym.setString(Symbol.FIELD, ccy);
        msg.addGroup(noRelatedSym);
        return msg;
    }

    /**
     * Maps a cover trade request onto a NewOrderSingle. QuoteID carries the price id being hit,
     * ClOrdID the cover id, and Currency the first three characters of the pair; for example,
     * "EUR/USD" gives "EUR". Side 1 becomes BUY and any other value SELL. Amount and rate are sent
     * as doubles, and TimeInForce '4' is fill-or-kill.
     */
    public static NewOrderSingle genNewOrder(GwCpTradeRequestInfo tradeRequest)
    {
        NewOrderSingle order = new NewOrderSingle();
        order.setField(new HandlInst('1'));
        order.setField(new OrdType('F'));
        order.setField(new QuoteID(tradeRequest.getPriceId()));
        order.setField(new ClOrdID(tradeRequest.getCpCoverId()));
        order.setField(new Product(Product.CURRENCY));
        order.setField(new Symbol(tradeRequest.getCurrencyPair()));
        order.setField(new Currency(tradeRequest.getCurrencyPair().substring(0, 3)));
        order.setField(new Side(tradeRequest.getSide()==1?Side.BUY : Side.SELL));
        order.setField(new OrderQty(tradeRequest.getAmount().doubleValue()));
        order.setField(new Price(tradeRequest.getRate().doubleValue()));
        order.setField(new TransactTime(new Date()));
        order.setField(new TimeInForce('4'));
        return order;
    }

    /**
     * Returns the result of sendToTarget. A missing session is logged and reported as false, so
     * callers cannot tell it apart from a refused send.
     */
    public static boolean sendStreamMessage(Message msg)
    {
        try
        {
            return Session.sendToTarget(msg, streamSessionID);
        } catch (SessionNotFound e)
        {
            log.error("Session Not Found", e);
            return false;
        }
    }

    public static boolean sendTradeMessage(Message msg)
    {
        try
        {
            return Session.sendToTarget(msg, tradeSessionID);
        } catch (SessionNotFound e)
        {
            log.error("Session Not Found", e);
            return false;

        }
    }

    public static boolean sendMessage(Message msg, SessionID sessionId)
    {
        try
        {
            return Session.sendToTarget(msg, sessionId);
        } catch (SessionNotFound e)
        {
            log.error("Session Not Found", e);
            return false;
        }
    }

    public static void setStreamSessionID(SessionID id)
    {
        streamSessionID = id;
    }

    public static void setTradeSessionID(SessionID id)
    {
        tradeSessionID = id;
    }
}
