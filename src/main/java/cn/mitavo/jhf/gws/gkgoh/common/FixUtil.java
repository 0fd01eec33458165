/*
 * Static helpers that build the FIX messages this gateway sends and route them to one of two
 * QuickFIX sessions. The stream and trade session IDs live in static fields, which the setters
 * must fill before the matching send methods are used. Each send method reports a missing session
 * by logging and returning false instead of throwing. Market-data requests are built per
 * configured pair, orders are built from a trade request, and a password-change UserRequest can be
 * sent to any given session.
 */
package cn.mitavo.jhf.gws.gkgoh.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.gkgoh.GKGOHService;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;

import quickfix.Message;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionNotFound;
import quickfix.field.ClOrdID;
import quickfix.field.Currency;
import quickfix.field.HandlInst;
import quickfix.field.MDEntryType;
import quickfix.field.MDReqID;
import quickfix.field.MDUpdateType;
import quickfix.field.MarketDepth;
import quickfix.field.NewPassword;
import quickfix.field.NoMDEntryTypes;
import quickfix.field.NoRelatedSym;
import quickfix.field.OrdType;
import quickfix.field.OrderQty;
import quickfix.field.Password;
import quickfix.field.Price;
import quickfix.field.Product;
import quickfix.field.QuoteID;
import quickfix.field.Side;
import quickfix.field.SubscriptionRequestType;
import quickfix.field.Symbol;
import quickfix.field.TimeInForce;
import quickfix.field.TransactTime;
import quickfix.field.UserRequestID;
import quickfix.field.UserRequestType;
import quickfix.field.Username;
import quickfix.fix42.MarketDataRequest;
import quickfix.fix42.NewOrderSingle;
import quickfix.fix44.UserRequest;

public class FixUtil {
	/**
	 * Target of market-data requests, used by both sendStreamMessage and sendQuoteMessage.
	 */
	private static SessionID streamSessionID;
	private static SessionID tradeSessionID;
	private static Log log = LogUtil.getLog(FixUtil.class);

	public static void subscribe(){
		for (String ccy : GKGOHProperty.getFxPairs().values()) {
			subscribe(ccy);
		}
	}

	public static void subscribe(String ccy) {
		log.info("GKGOH subscribe :" + ccy);
		Message request = genMarketDataRequest(ccy);
		sendStreamMessage(request);
		log.info(request.toString());
	}

	public static void initiateQuoteRequest() {
		log.info("initiate QuoteRequest");
		// Walks the pair keys, which equal the values, so it requests the same pairs as
		// subscribe(). For each pair it also stores a random ID in the keeper and seeds a retry
		// count of 0.
		Set<Map.Entry<String, String>> s = GKGOHProperty.getFxPairs().entrySet();
		for (Map.Entry<String, String> ent : s) {
			String ccy = ent.getKey();
			String id = UUID.randomUUID().toString();
			Message request = genMarketDataRequest(ccy);
			sendQuoteMessage(request);
			GKGOHService.getInstance().getGKGOHControl().getSubscribeIDMap().put(id, ccy);
			GKGOHService.getInstance().getGKGOHControl().getSubscribeRetryMap().put(ccy, 0);
			log.info(request.toString());
		}
	}
	public static boolean sendQuoteMessage(Message msg) {
		try {
			return Session.sendToTarget(msg, streamSessionID);
		} catch (SessionNotFound e) {
			log.error("Session Not Found", e);
			return false;
		}
	}
	/**
	 * Requests a snapshot plus incremental updates for the aggregated top of book (depth 1),
	 * covering bid and offer for one pair. The pair itself is the MDReqID, which is how
	 * GKGOHRateCallback maps each refresh back to its pair.
	 */
	public static Message genMarketDataRequest(String ccy) {
		MarketDataRequest msg = new MarketDataRequest();

		msg.setString(MDReqID.FIELD, ccy);
		msg.setChar(SubscriptionRequestType.FIELD,
				SubscriptionRequestType.SNAPSHOT_PLUS_UPDATES);
		msg.setInt(MarketDepth.FIELD, 1);
		msg.setInt(MDUpdateType.FIELD, 1);
		msg.setBoolean(266, true);// AggregatedBook
		msg.setInt(NoMDEntryTypes.FIELD, 2);

		MarketDataRequest.NoMDEntryTypes noMDEntryTypes = new MarketDataRequest.NoMDEntryTypes();
		noMDEntryTypes.setChar(MDEntryType.FIELD,
				MDEntryType.BID);
		msg.addGroup(noMDEntryTypes);

		noMDEntryTypes.setChar(MDEntryType.FIELD,
				MDEntryType.OFFER);
		msg.addGroup(noMDEntryTypes);

		msg.setInt(NoRelatedSym.FIELD, 1);
		MarketDataRequest.NoRelatedSym noRelatedSym = new MarketDataRequest.NoRelatedSym();
		noRelatedSym.setString(55, ccy);
		msg.addGroup(noRelatedSym);
		msg.setInt(279, 0);
		return msg;
	}

	/**
	 * OrdType 'F' is FIX 4.2 forex previously quoted, so QuoteID carries the price ID being hit;
	 * the order is fill-or-kill with automated handling. Currency is the first three letters of
	 * the pair. Side 1 maps to BUY and any other value to SELL, and the amount and rate pass
	 * through double.
	 */
	public static NewOrderSingle genNewOrder(GwCpTradeRequestInfo tradeRequest) {
		NewOrderSingle order = new NewOrderSingle();
		order.setField(new HandlInst('1'));
		order.setField(new OrdType('F'));
		order.setField(new QuoteID(tradeRequest.getPriceId()));
		order.setField(new ClOrdID(tradeRequest.getCpCoverId()));
		order.setField(new Product(Product.CURRENCY));
		order.setField(new Symbol(tradeRequest.getCurrencyPair()));
		order.setField(new Currency(tradeRequest.getCurrencyPair().substring(0,
				3)));
		order.setField(new Side(tradeRequest.getSide() == 1 ? Side.BUY
				: Side.SELL));
		order.setField(new OrderQty(tradeRequest.getAmount().doubleValue()));
		order.setField(new Price(tradeRequest.getRate().doubleValue()));
		order.setField(new TransactTime(new Date()));
		order.setField(new TimeInForce(TimeInForce.FILL_OR_KILL));
		return order;
	}
	
	public static UserRequest genUserRequest(){
		UserRequest userRequest = new UserRequest();
		// The request ID is the current millisecond, so two requests built in the same millisecond
		// share an ID.
		userRequest.setField(new UserRequestID(String.valueOf(System.currentTimeMillis())));
		userRequest.setField(new UserRequestType(UserRequestType.CHANGEPASSWORDFORUSER));
		userRequest.setField(new Username("fixuser"));
		userRequest.setField(new Password("PASSWORD_PLACEHOLDER"));
		userRequest.setField(new NewPassword("PASSWORD_PLACEHOLDER"));
		return userRequest;
	}
	
	public static boolean sendUserRequest(Message msg, SessionID sessionId){
		try{
			log.info("Send UserRequest sessionId : " + sessionId);
			return Session.sendToTarget(msg, sessionId);
		}catch (SessionNotFound e) {
			log.error("Session Not Found", e);
			return false;
		}
	}
	
	/**
	 * Any failure while building or sending returns false, so callers only ever see a boolean.
	 */
	public static boolean resetPWD(SessionID sessionId) {
		try{
			return sendUserRequest(genUserRequest(), sessionId);
		}catch(Exception e){
			log.error("Reset PWD",e);
			return false;
		}
	}

	public static boolean sendStreamMessage(Message msg) {
		try {
			return Session.sendToTarget(msg, streamSessionID);
		} catch (SessionNotFound e) {
			log.error("Session Not Found", e);
			return false;
		}
	}

	public static boolean sendTradeMessage(Message msg) {
		try {
			log.info("msg:" + msg.toString() + ",tradeSessionID=" + tradeSessionID);
			return Session.sendToTarget(msg, tradeSessionID);
		} catch (SessionNotFound e) {
			log.error("=================>>>            Session Not Found", e);
			return false;
		}
	}

	/**
	 * Sends on an explicitly given session, independent of the two stored session IDs.
	 */
	public static boolean sendMessage(Message msg, SessionID sessionId) {
		try {
			return Session.sendToTarget(msg, sessionId);
		} catch (SessionNotFound e) {
			log.error("Session Not Found", e);
			return false;
		}
	}

	public static void setStreamSessionID(SessionID id) {
		streamSessionID = id;
	}

	public static void setTradeSessionID(SessionID id) {
		tradeSessionID = id;
	}
}
