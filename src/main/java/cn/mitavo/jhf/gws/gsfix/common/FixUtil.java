/*
 * Builds FIX 4.4 messages for quote subscription, quote cancellation, quoted orders, quote
 * responses and trading-session status requests, and sends them through QuickFIX/J on one of two
 * stored session IDs. initiateQuoteRequest sends a fresh QuoteRequest for every configured
 * counterparty pair on the quote session. It records each request ID against its pair, and resets
 * that pair's retry count, in maps held by the service's control object. cancelAllQuoteRequest
 * later walks that same ID map to send one QuoteCancel per ID. The two static session IDs are
 * shared by every caller, so setQuoteSessionID and setTradeSessionID must run before the send
 * methods can reach a session.
 */
package cn.mitavo.jhf.gws.gsfix.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.gsfix.GSService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.logging.Log;

import quickfix.Message;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionNotFound;
import quickfix.field.Account;
import quickfix.field.ClOrdID;
import quickfix.field.HandlInst;
import quickfix.field.NoRelatedSym;
import quickfix.field.OnBehalfOfCompID;
import quickfix.field.OrdType;
import quickfix.field.OrderQty;
import quickfix.field.Price;
import quickfix.field.QuoteID;
import quickfix.field.QuoteReqID;
import quickfix.field.QuoteRespID;
import quickfix.field.QuoteRespType;
import quickfix.field.SenderSubID;
import quickfix.field.Side;
import quickfix.field.SubscriptionRequestType;
import quickfix.field.Symbol;
import quickfix.field.TradSesReqID;
import quickfix.field.TransactTime;
import quickfix.fix44.NewOrderSingle;
import quickfix.fix44.QuoteCancel;
import quickfix.fix44.QuoteRequest;
import quickfix.fix44.QuoteResponse;
import quickfix.fix44.TradingSessionStatusRequest;

public class FixUtil {

	/**
	 * Written only by the two setters and read by the two send methods; both stay null until a
	 * setter runs.
	 */
	private static SessionID quoteSessionID, tradeSessionID;
	private static Log log = LogUtil.getLog(FixUtil.class);

	public static void initiateQuoteRequest() {
		log.info("initiate QuoteRequest");
		for (String ccy : GSProperty.getCpPairList()) {
			double amount = GSProperty.UPPER_AMOUNT;
			// A new random ID per pair becomes the QuoteReqID. It is also the key under which
			// cancelAllQuoteRequest finds the subscription again.
			String id = UUID.randomUUID().toString();
			Message request = genQuoteRequest(ccy, id, 2, amount, '0');
			sendQuoteMessage(request);
			GSService.getInstance().getGSControl().getSubscribeIDMap().put(id, ccy);
			// Every call resets the pair's retry count to 0, including for pairs that were
			// subscribed before.
			GSService.getInstance().getGSControl().getSubscribeRetryMap().put(ccy, 0);
			log.info(request.toString());
		}
	}

	public static void cancelAllQuoteRequest() {
		log.info("cancel All QuoteRequest");
		// One QuoteCancel is sent for each stored request ID, carrying only that ID. The map
		// itself is left unchanged here.
		for (String id : GSService.getInstance().getGSControl().getSubscribeIDMap().keySet()) {
			QuoteCancel response = new QuoteCancel();
			response.setField(new QuoteReqID(id));
			sendQuoteMessage(response);
			log.info(response.toString());
		}
	}

	/**
	 * The result carries only the request ID and one NoRelatedSym group holding the symbol.
	 */
	public static Message genQuoteRequest(String ccy, String quoteReqID, int quoteType, double amount, char side) {
		QuoteRequest msg = new QuoteRequest();
		msg.setField(new QuoteReqID(quoteReqID));
		// The repeating-group count is set to 1 to match the single group added below.
		msg.setField(new NoRelatedSym(1));
		QuoteRequest.NoRelatedSym noRelatedSymGroup = new QuoteRequest.NoRelatedSym();
		noRelatedSymGroup.setField(new Symbol(ccy));
		msg.addGroup(noRelatedSymGroup);
		return msg;
	}

	public static NewOrderSingle genNewOrder(GwCpTradeRequestInfo tradeRequest) {
		NewOrderSingle order = new NewOrderSingle();
		order.setField(new HandlInst('1'));
		order.setField(new OrdType('H'));
		order.setField(new QuoteID(tradeRequest.getPriceId()));
		order.setField(new ClOrdID(tradeRequest.getCpCoverId()));
		order.setField(new Symbol(tradeRequest.getCurrencyPair()));
		// The currency is the first three characters of the pair, so "USDJPY" gives "USD". A pair
		// shorter than three characters throws StringIndexOutOfBoundsException.
		order.setField(new quickfix.field.Currency(tradeRequest.getCurrencyPair().substring(0, 3)));
		// A side of 1 maps to FIX '1' (Buy). Any other value, not only 2, maps to '2' (Sell).
		order.setField(new Side((tradeRequest.getSide() == 1) ? '1' : '2'));
		// Amount and rate must be non-null, or doubleValue throws.
		order.setField(new OrderQty(tradeRequest.getAmount().doubleValue()));
		order.setField(new Price(tradeRequest.getRate().doubleValue()));
		order.setField(new TransactTime(new Date()));
		return order;
	}

	public static QuoteResponse genQuoteResponse(GwCpTradeRequestInfo tradeRequest) {
		// The formatter is created on each call, so no SimpleDateFormat instance is shared between
		// threads.
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		QuoteResponse response = new QuoteResponse();
		response.getHeader().setField(new OnBehalfOfCompID(GSProperty.CustomerId));
		response.getHeader().setField(new SenderSubID(GSProperty.UserId));
		// The ID is OUR_ID, then COUNTERPARTY_ID, then "Q1_", then a 17-digit timestamp to the
		// millisecond. With IDs "A" and "B" it reads "ABQ1_" followed by the timestamp. Two calls
		// within the same millisecond produce the same ID.
		response.setField(new QuoteRespID(GSProperty.OUR_ID + GSProperty.COUNTERPARTY_ID + "Q1_"
				+ format.format(DateHelper.getTodaysDate())));
		response.setField(new QuoteID(tradeRequest.getPriceId()));
		response.setField(new QuoteRespType(1));
		response.setField(new ClOrdID(tradeRequest.getCpCoverId()));
		response.setField(new Symbol(tradeRequest.getCurrencyPair()));
		response.setField(new Side((tradeRequest.getSide() == 1) ? '1' : '2'));
		response.setField(new OrderQty(tradeRequest.getAmount().doubleValue()));
		response.setField(new TransactTime(new Date()));
		response.setField(new Account(GSProperty.Account));
		return response;
	}

	public static TradingSessionStatusRequest genStatusRequest(String tradSesReqID) {

		TradingSessionStatusRequest request = new TradingSessionStatusRequest();
		request.getHeader().setField(new OnBehalfOfCompID(GSProperty.CustomerId));
		request.getHeader().setField(new SenderSubID(GSProperty.UserId));
		// SubscriptionRequestType '0' asks for a snapshot only.
		request.set(new SubscriptionRequestType('0'));
		request.set(new TradSesReqID(tradSesReqID));
		log.info(request.toString());

		return request;
	}

	/**
	 * Returns the library's send result. A missing session is logged and reported as false, not
	 * thrown.
	 */
	public static boolean sendQuoteMessage(Message msg) {

		try {
			return Session.sendToTarget(msg, quoteSessionID);
		} catch (SessionNotFound e) {
			log.error("Session Not Found", e);
			return false;
		}
	}

	public static boolean sendTradeMessage(Message msg) {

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
