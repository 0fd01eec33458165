/*
 * Builds and sends FIX 4.3 messages to the counterparty: quote requests used as subscriptions, new
 * orders and trading-session status requests. Each carries the same on-behalf-of and sender-sub
 * IDs from SAProperty. Messages go out through one of two static session IDs, quote or trade,
 * which the setters must fill before any send. initiateQuoteRequest subscribes every currency pair
 * that has an upper amount configured and seeds the keeper's retry count and subscription flag for
 * it.
 */
package cn.mitavo.jhf.gws.sa.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.sa.SAService;

import java.util.Date;
import java.util.Iterator;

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
import quickfix.field.Product;
import quickfix.field.QuoteID;
import quickfix.field.QuoteReqID;
import quickfix.field.QuoteRequestType;
import quickfix.field.SenderSubID;
import quickfix.field.Side;
import quickfix.field.SubscriptionRequestType;
import quickfix.field.Symbol;
import quickfix.field.TradSesReqID;
import quickfix.field.TransactTime;
import quickfix.fix43.NewOrderSingle;
import quickfix.fix43.QuoteRequest;
import quickfix.fix43.TradingSessionStatusRequest;

public class FixUtil {
	private static SessionID quoteSessionID;
	private static SessionID tradeSessionID;
	private static Log log = LogUtil.getLog(FixUtil.class);

	public static void initiateQuoteRequest() {
		log.info("initiate QuoteRequest");
		for (Iterator<String> iter = SAProperty.getUpperAmounts().keySet()
				.iterator(); iter.hasNext();) {
			String ccy = iter.next();
			double amount = SAProperty.getUpperAmounts().get(ccy);

			// The request ID joins our ID, the counterparty ID, "Q_" and the pair. A reject echoes
			// this ID, and SASubscribeCallback reuses it for the retry, so it must not contain
			// "RFQ" or the reject is ignored.
			Message request = FixUtil.genQuoteRequest(ccy, SAProperty.OUR_ID
					+ SAProperty.COUNTERPARTY_ID + "Q_" + ccy, 2, amount, '0');
			FixUtil.sendQuoteMessage(request);

			// The count and flag are set whatever sendQuoteMessage returns.
			SAService.getInstance().getSAControl().getSubscribeRetryMap()
					.put(ccy, 0);
			SAService.getInstance().getSAControl().getSubscribeMap()
					.put(ccy, true);
			log.info(request.toString());
		}
	}

	public static Message genQuoteRequest(String ccy, String quoteReqID,
			int quoteType, double amount, char side) {
		QuoteRequest msg = new QuoteRequest();
		msg.getHeader().setField(
				new OnBehalfOfCompID(SAProperty.CustomerId));
		msg.getHeader().setField(new SenderSubID(SAProperty.UserId));
		msg.setField(new QuoteReqID(quoteReqID));
		// The group count is fixed at 1 to match the single group added below.
		msg.setField(new NoRelatedSym(1));
		QuoteRequest.NoRelatedSym noRelatedSymGroup = new QuoteRequest.NoRelatedSym();
		noRelatedSymGroup.setField(new Symbol(ccy));
		noRelatedSymGroup.setField(new Product(Product.CURRENCY));

		// Only quoteType 1 sets QuoteRequestType; the value 2 passed by both callers leaves the
		// field out.
		if (quoteType == 1) {
			noRelatedSymGroup.setField(new QuoteRequestType(1));
		}

		noRelatedSymGroup.setField(new OrderQty(amount));
		msg.addGroup(noRelatedSymGroup);

		return msg;
	}

	public static NewOrderSingle genNewOrder(GwCpTradeRequestInfo tradeRequest) {

		NewOrderSingle order = new NewOrderSingle();

		order.getHeader().setField(
				new OnBehalfOfCompID(SAProperty.CustomerId));
		order.getHeader().setField(new SenderSubID(SAProperty.UserId));
		order.setField(new HandlInst('1'));// set to 1,always.
		order.setField(new Product(Product.CURRENCY));
		order.setField(new OrdType('D'));// previously quoted
		order.setField(new QuoteID(tradeRequest.getPriceId()));
		order.setField(new ClOrdID(tradeRequest.getCpCoverId()));
		order.setField(new Symbol(tradeRequest.getCurrencyPair()));

		// A side of 1 maps to FIX '1' and every other value to '2'.
		order.setField(new Side(tradeRequest.getSide() == 1 ? '1'
				: '2'));
		order.setField(new OrderQty(tradeRequest.getAmount().doubleValue()));
		order.setField(new Price(tradeRequest.getRate().doubleValue()));
		order.setField(new TransactTime(new Date()));

		// set account
		String CounterCurrency = tradeRequest.getCurrencyPair().substring(4, 7);
		String account = (String) SAProperty.getAccounts()
				.get(CounterCurrency);
		order.setField(new Account(account));

		return order;
	}

	public static TradingSessionStatusRequest genStatusRequest(
			String tradSesReqID) {
		TradingSessionStatusRequest request = new TradingSessionStatusRequest();
		request.getHeader().setField(
				new OnBehalfOfCompID(SAProperty.CustomerId));
		request.getHeader().setField(new SenderSubID(SAProperty.UserId));
		request.set(new SubscriptionRequestType(
				SubscriptionRequestType.SNAPSHOT));
		request.set(new TradSesReqID(tradSesReqID));
		log.info(request.toString());
		return request;
	}

	/**
	 * Returns sendToTarget's result, or false after logging when no session matches the ID.
	 */
	public static boolean sendQuoteMessage(Message msg) {
		try {
			return Session.sendToTarget(msg, quoteSessionID);

		} catch (SessionNotFound e) {
			log.error("Session Not Found", e);
		}
		return false;
	}

	public static boolean sendTradeMessage(Message msg) {
		try {
			return Session.sendToTarget(msg, tradeSessionID);

		} catch (SessionNotFound e) {
			log.error("Session Not Found", e);
		}
		return false;
	}

	public static void setQuoteSessionID(SessionID id) {
		quoteSessionID = id;
	}

	public static void setTradeSessionID(SessionID id) {
		tradeSessionID = id;
	}
}
