/*
 * Builds the FIX 4.4 messages the gateway sends and routes them to one of two sessions held in
 * static fields. The stream session carries market-data subscriptions and the trade session
 * carries orders. setStreamSessionID and setTradeSessionID must be given the live sessions before
 * subscribe or the send helpers are used. Each send returns QuickFIX's result, or false after
 * logging when the session is not found.
 */
package cn.mitavo.jhf.gws.fxcm.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.logging.Log;

import quickfix.Message;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionNotFound;
import quickfix.field.Account;
import quickfix.field.AggregatedBook;
import quickfix.field.ClOrdID;
import quickfix.field.MDReqID;
import quickfix.field.MDUpdateType;
import quickfix.field.MarketDepth;
import quickfix.field.NoMDEntryTypes;
import quickfix.field.NoRelatedSym;
import quickfix.field.OrdType;
import quickfix.field.OrderQty;
import quickfix.field.Price;
import quickfix.field.QuoteType;
import quickfix.field.Side;
import quickfix.field.StopPx;
import quickfix.field.SubscriptionRequestType;
import quickfix.field.Symbol;
import quickfix.field.TimeInForce;
import quickfix.field.TradingSessionID;
import quickfix.field.TradingSessionSubID;
import quickfix.field.TransactTime;
import quickfix.fix44.MarketDataRequest;
import quickfix.fix44.NewOrderSingle;

public class FixUtil {

  private static SessionID streamSessionID;
  private static SessionID tradeSessionID;
  private static Log log = LogUtil.getLog(FixUtil.class);

  /**
   * Subscribes to all configured pairs in one request over the stream session; the send result is
   * ignored.
   */
  public static void subscribe() {
    Message request = genMarketDataRequest();

    sendStreamMessage(request);

  }

  /**
   * Requests top-of-book bid and offer for all configured pairs under the fixed request id "5". By
   * the FIX standard, SubscriptionRequestType 1 asks for a snapshot plus updates.
   */
  public static Message genMarketDataRequest() {
    MarketDataRequest msg = new MarketDataRequest();
    msg.setString(MDReqID.FIELD, "5");
    msg.setChar(SubscriptionRequestType.FIELD, '1');
    msg.setInt(MarketDepth.FIELD, 1);
    msg.setInt(MDUpdateType.FIELD, 1);
    msg.setBoolean(AggregatedBook.FIELD, true);
    msg.setInt(NoMDEntryTypes.FIELD, 2);

    // One group object is filled and added twice; QuickFIX copies a group on addGroup, so the bid
    // and offer entries stay distinct. The symbol group below is reused the same way.
    MarketDataRequest.NoMDEntryTypes noMDEntryTypes = new MarketDataRequest.NoMDEntryTypes();
    noMDEntryTypes.setChar(269, '0');
    msg.addGroup(noMDEntryTypes);
    noMDEntryTypes.setChar(269, '1');
    msg.addGroup(noMDEntryTypes);
    int i = 0;
    MarketDataRequest.NoRelatedSym noRelatedSym = new MarketDataRequest.NoRelatedSym();
    // Pairs are added in the map's iteration order, which a HashMap does not fix; i counts them
    // for NoRelatedSym.
    for (String ccy : FXCMProperty.getFxPairs().values()) {
      noRelatedSym.setString(Symbol.FIELD, ccy);
      msg.addGroup(noRelatedSym);
      i++;
    }
    noRelatedSym.setField(new QuoteType(4));
    msg.setInt(NoRelatedSym.FIELD, i);

    msg.setString(TradingSessionID.FIELD, FXCMProperty.TargetCompID);
    msg.setString(TradingSessionSubID.FIELD, FXCMProperty.TRADE_SENDER_ID);

    return msg;
  }

  /**
   * Builds the same request for a single pair, using the pair itself as MDReqID.
   */
  public static Message genMarketDataRequest(String ccy) {
    MarketDataRequest msg = new MarketDataRequest();
    msg.setString(MDReqID.FIELD, ccy);
    msg.setChar(SubscriptionRequestType.FIELD, '1');
    msg.setInt(MarketDepth.FIELD, 1);
    msg.setInt(MDUpdateType.FIELD, 1);
    msg.setBoolean(AggregatedBook.FIELD, true);
    msg.setInt(NoMDEntryTypes.FIELD, 2);

    MarketDataRequest.NoMDEntryTypes noMDEntryTypes = new MarketDataRequest.NoMDEntryTypes();
    noMDEntryTypes.setChar(269, '0'); // 0 - Bid 1 - Offer
    msg.addGroup(noMDEntryTypes);
    noMDEntryTypes.setChar(269, '1');
    msg.addGroup(noMDEntryTypes);
    msg.setInt(NoRelatedSym.FIELD, 1);
    MarketDataRequest.NoRelatedSym noRelatedSym = new MarketDataRequest.NoRelatedSym();
    noRelatedSym.setString(Symbol.FIELD, ccy);
    msg.addGroup(noRelatedSym);

    msg.setString(TradingSessionID.FIELD, FXCMProperty.TargetCompID);
    msg.setString(TradingSessionSubID.FIELD, FXCMProperty.TRADE_SENDER_ID);

    return msg;
  }

  /**
   * Builds a fill-or-kill stop-limit order for the trade request's amount, pair and rate, with the
   * cover id as ClOrdID. Side 1 buys, and any other value sells.
   */
  public static NewOrderSingle genNewOrder(GwCpTradeRequestInfo tradeRequest) {
    NewOrderSingle order = new NewOrderSingle();
    order.setField(new Account(FXCMProperty.Account));
    order.setField(new OrderQty(tradeRequest.getAmount().doubleValue()));
    order.setField(new OrdType(OrdType.STOP_LIMIT));
    order.setField(new Side(tradeRequest.getSide() == 1 ? Side.BUY : Side.SELL));
    order.setField(new Symbol(tradeRequest.getCurrencyPair()));
    order.setField(new TransactTime(new Date()));
    order.setField(new Price(tradeRequest.getRate().doubleValue()));
    order.setField(new ClOrdID(tradeRequest.getCpCoverId()));
    order.setField(new TimeInForce(TimeInForce.FILL_OR_KILL));


    // The stop price sits 0.001 beyond the limit on the order's side: a buy at 1.2345 stops at
    // 1.2355, and a sell at 1.2345 stops at 1.2335. The sum is taken in BigDecimal before
    // converting to double.
    if (tradeRequest.getSide() == 1) {
      order.setField(new StopPx(tradeRequest.getRate().add(new BigDecimal("0.001")).doubleValue()));
    }
    else {
      order.setField(new StopPx(tradeRequest.getRate().subtract(new BigDecimal("0.001")).doubleValue()));
    }

    return order;
  }


  public static boolean sendStreamMessage(Message msg) {

    try {
      return Session.sendToTarget(msg, streamSessionID);
    }
    catch (SessionNotFound e) {
      log.error("Session Not Found", e);
    }
    return false;
  }

  public static boolean sendTradeMessage(Message msg) {

    try {
      return Session.sendToTarget(msg, tradeSessionID);
    }
    catch (SessionNotFound e) {
      log.error("Session Not Found", e);
    }
    return false;
  }

  /**
   * Sends on a session the caller chooses; sendBEMessage below behaves the same way.
   */
  public static boolean sendMessage(Message msg, SessionID sessionId) {

    try {
      return Session.sendToTarget(msg, sessionId);
    }
    catch (SessionNotFound e) {
      log.error("Session Not Found", e);
    }
    return false;
  }

  public static boolean sendBEMessage(Message msg, SessionID sessionId) {

    try {
      return Session.sendToTarget(msg, sessionId);
    }
    catch (SessionNotFound e) {
      log.error("Session Not Found", e);
    }
    return false;
  }

  public static void setStreamSessionID(SessionID id) {
    streamSessionID = id;
  }

  public static void setTradeSessionID(SessionID id) {
    tradeSessionID = id;
  }
}
