/*
 * Builds FIX 4.2 messages for the counterparty and sends them through QuickFIX/J on one of two
 * sessions whose IDs are held in static fields, so the session setters must run before any send.
 * Quote requests, quote cancels, emails, and status requests whose ID ends in "QUPTE" go to the
 * quote session; other status requests and all sendTradeMessage calls go to the trade session.
 * initiateQuoteRequest records each subscription ID in the subscribe-ID map held by CSService's
 * control object, and cancelAllQuoteRequest later walks that same map to cancel them.
 */
package cn.mitavo.jhf.gws.cs.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.cs.CSService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.Group;
import quickfix.Message;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionNotFound;
import quickfix.field.Account;
import quickfix.field.ClOrdID;
import quickfix.field.ClientID;
import quickfix.field.Currency;
import quickfix.field.EmailThreadID;
import quickfix.field.EmailType;
import quickfix.field.FutSettDate;
import quickfix.field.HandlInst;
import quickfix.field.LinesOfText;
import quickfix.field.NoRelatedSym;
import quickfix.field.OrdType;
import quickfix.field.OrderQty;
import quickfix.field.OrigTime;
import quickfix.field.Price;
import quickfix.field.QuoteID;
import quickfix.field.QuoteReqID;
import quickfix.field.SecurityType;
import quickfix.field.Side;
import quickfix.field.Subject;
import quickfix.field.SubscriptionRequestType;
import quickfix.field.Symbol;
import quickfix.field.Text;
import quickfix.field.TradSesReqID;
import quickfix.field.TransactTime;
import quickfix.fix42.Email;
import quickfix.fix42.NewOrderSingle;
import quickfix.fix42.QuoteCancel;
import quickfix.fix42.QuoteRequest;
import quickfix.fix42.TradingSessionStatusRequest;

/**
 * This class is a util, used as Build message or set SessionID, And so on.
 *
 */
public class FixUtil {

	/**
	 * Stays null until the matching setter runs; read by every send without locking.
	 */
	private static SessionID quoteSessionID;
	private static SessionID tradeSessionID;

	private static Log log = LogUtil.getLog(FixUtil.class);

	/**
	 * For StartUp,quoteRequest.
	 */
	public static void initiateQuoteRequest() {
		log.info("initiate QuoteRequest");

		Map<String, String> currencyPairAmountMap = CSProperty
				.getUpperAmounts();

		log.info("currencyPairAmountMap:" + currencyPairAmountMap.toString());

		// Sends one quote request per configured CP pair, each with a fresh random UUID as its
		// QuoteReqID. Every CP pair needs an amount stored under its FX pair, because
		// Double.valueOf parses that amount.
		for (String ccy : CSProperty.getCpPairList()) {
			// The amounts are keyed by FX pair.
			String amount = currencyPairAmountMap.get(CSProperty.getCpCurrencyPairs().get(ccy));
			log.info("========currencyPair:" + ccy + "======Amount:"
					+ amount);
			String id = UUID.randomUUID().toString();
			// Passes quote type 2 and order type '1', which FIX 4.2 defines as Market.
			Message request = genQuoteRequest(ccy, id, 2,
					Double.valueOf(amount), '1');
			// The send result is not checked, so the ID mapping and the zeroed retry count below
			// are recorded even when the send fails.
			FixUtil.sendQuoteMessage(request);
			// record the currencyPair
			CSService.getInstance().getCSControl().getSubscribeIDMap()
					.put(id, ccy);
			CSService.getInstance().getCSControl().getSubscribeRetryMap()
					.put(ccy, 0); // initiate.
			log.info(request.toString());
		}
	}

	/**
	 * Cancel ALL QuoteRequest.
	 */
	public static void cancelAllQuoteRequest() {
		log.info("cancel All QuoteRequest");
		// Sends one QuoteCancel for each recorded QuoteReqID on the quote session; the map entries
		// are not removed here.
		for (String id : CSService.getInstance().getCSControl()
				.getSubscribeIDMap().keySet()) {
			QuoteCancel response = new QuoteCancel();
			response.setField(new QuoteReqID(id));
			FixUtil.sendQuoteMessage(response);
			log.info(response.toString());
		}
	}

	/**
	 * Gen RFQ
	 * 
	 * @param ccy
	 * @param quoteReqID
	 * @param quoteType
	 * @param amount
	 * @param ordType
	 * @return
	 */
	public static Message genQuoteRequest(String ccy, String quoteReqID,
			int quoteType, double amount, char ordType) {

		// Builds a request for a single instrument, with NoRelatedSym set to 1 to match the one
		// group added. The currency is the first three characters of ccy, e.g. "EUR/USD" gives
		// "EUR", so ccy must be at least three characters long.
		QuoteRequest request = new QuoteRequest();
		request.setField(new QuoteReqID(quoteReqID));
		request.setField(new NoRelatedSym(1));

		QuoteRequest.NoRelatedSym noRelatedSym = new QuoteRequest.NoRelatedSym();
		noRelatedSym.setField(new Symbol(ccy));
		noRelatedSym.setField(new SecurityType("FOR"));
		noRelatedSym.setField(new OrderQty(amount));
		noRelatedSym.setField(new OrdType(ordType));
		noRelatedSym.setField(new Currency(ccy.substring(0, 3)));
		request.addGroup(noRelatedSym);
		log.info("QuoteRequest:" + request.toString());
		return request;
	}

	/**
	 * Create new Order.
	 * 
	 * @param tradeRequest
	 * @return NewOrderSingle quickFix message.
	 */
	public static NewOrderSingle genNewOrder(GwCpTradeRequestInfo tradeRequest) {

		// ClOrdID carries the cp cover ID, which CSMessageKeeper documents as the key of its
		// request cache. QuoteID carries the price ID, so the order refers back to the quote it
		// was priced from.
		NewOrderSingle order = new NewOrderSingle();
		order.setField(new ClOrdID(tradeRequest.getCpCoverId()));
		order.setField(new ClientID(CSProperty.OUR_ID));
		order.setField(new Account(CSProperty.Account));
		order.setField(new FutSettDate(tradeRequest.getValueDate()));
		// HandlInst '1' is FIX automated execution without broker intervention, and OrdType 'D'
		// below is FIX 4.2's Previously Quoted type.
		order.setField(new HandlInst('1'));
		order.setField(new Symbol(tradeRequest.getCurrencyPair()));
		// Side 1 becomes FIX Buy '1'; any other value, e.g. 0 or 2, becomes Sell '2'.
		order.setField(new Side(tradeRequest.getSide() == 1 ? '1' : '2'));
		order.setField(new TransactTime(new Date()));
		order.setField(new OrderQty(tradeRequest.getAmount().doubleValue()));
		order.setField(new OrdType('D'));
		order.setField(new Price(tradeRequest.getRate().doubleValue()));
		order.setField(new Currency(tradeRequest.getCurrencyPair()
				.substring(0, 3)));
		order.setField(new QuoteID(tradeRequest.getPriceId()));

		return order;
	}

	/**
	 * Gen Status Request.
	 * 
	 * @param tradSesReqID
	 * @return
	 */
	public static TradingSessionStatusRequest genStatusRequest(
			String tradSesReqID) {
		TradingSessionStatusRequest request = new TradingSessionStatusRequest();

		request.set(new SubscriptionRequestType('1')); // Snapshot + Updates
		request.set(new TradSesReqID(tradSesReqID));
		return request;
	}

	/**
	 * According to the quoteSessionID to send the message.
	 * 
	 * @param msg
	 *            Message to send
	 * @return true will be success while others cannot.
	 */
	public static boolean sendQuoteMessage(Message msg) {
		try {
			boolean flag = false;
			log.info("=======================" + quoteSessionID);
			// Returns sendToTarget's result; a SessionNotFound is logged and returned as false, so
			// callers see only a boolean.
			flag = Session.sendToTarget(msg, quoteSessionID);
			log.info("sendQuoteMessage==========="
					+ ((flag) ? "success" : "fail"));
			return flag;
		} catch (SessionNotFound e) {
			log.error("Session Not Found", e);
			return false;
		}
	}

	/**
	 * Send the message to counterparty.
	 * 
	 * @param msg
	 * @return ture while success.false is fail.
	 */
	public static boolean sendTradeMessage(Message msg) {
		try {
			boolean flag = false;
			log.info("FixUtil.send message to CP:" + msg.toString());
			// tradeSessionID is dereferenced for logging, so setTradeSessionID must have run
			// first, or this throws NullPointerException instead of returning false.
			log.info("tradeSessionID is ------" + tradeSessionID.toString());
			flag = Session.sendToTarget(msg, tradeSessionID);
			log.info("sendTradeMessage---------"
					+ ((flag) ? "success" : "fail"));
			return flag;
		} catch (SessionNotFound e) {
			log.error("Session Not Found", e);
			return false;
		}
	}

	/**
	 * Send status message to check status.
	 * 
	 * @param msg
	 *            the Status request messages.
	 * @return ture correct,it is not allways.
	 */
	public static boolean sendStatusMessage(Message msg) {
		try {
			// msg must be a TradingSessionStatusRequest; any other type throws ClassCastException,
			// which is not caught.
			TradingSessionStatusRequest request = (TradingSessionStatusRequest) msg;
			// Routing depends only on the exact suffix "QUPTE" of TradSesReqID. A missing
			// TradSesReqID raises FieldNotFound, and the method returns false.
			if (request.getTradSesReqID().getValue().endsWith("QUPTE")) {
				return Session
						.sendToTarget(msg, FixUtil.getQuoteSessionID());
			} else {
				return Session.sendToTarget(msg, tradeSessionID);
			}
		} catch (SessionNotFound e) {
			log.error("Check Status error.", e);
			e.printStackTrace();
		} catch (FieldNotFound e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Send Email Message
	 * 
	 * @param msg
	 *            send Email.
	 * @return result.
	 */
	public static boolean sendEmailMessage(Message msg) {
		try {
			// Emails always go on the quote session; a missing session is logged and returned as
			// false.
			return Session.sendToTarget(msg, FixUtil.getQuoteSessionID());
		} catch (SessionNotFound e) {
			log.error("Check Email error.", e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Gen reply EmailType.
	 * 
	 * @param msg
	 *            Original Meesage for Email
	 * @return new Email
	 * @throws FieldNotFound
	 */
	public static Email genNewEmailReplay(Email msg) throws FieldNotFound {
		// Builds a ping reply (EmailType '1' is FIX Reply) that keeps the incoming EmailThreadID
		// and OrigTime and echoes the Text (tag 58) of the first LinesOfText entry (group tag 33).
		// Any failure while copying is only printed, so the returned mail may hold just the fields
		// set before the failure.
		Email mail = new Email();

		try {
			mail.setField(new EmailThreadID(msg.getEmailThreadID().getValue()));
			mail.setField(new EmailType('1'));
			mail.setField(new OrigTime(msg.getOrigTime().getValue()));
			mail.setField(new Subject("APPLICATION PING REPLY"));
			// Set to 1 because exactly one text line is added below.
			mail.setField(new LinesOfText(1));
			List<Group> groups = msg.getGroups(33);
			// Only the first incoming line is echoed; any further lines are not copied.
			String text = groups.get(0).getString(58);
			Group group = new Email.LinesOfText();
			group.setField(new Text(text));
			mail.addGroup(group);
			log.info("GenEmailReplay : " + mail);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mail;
	}

	public static void setQuoteSessionID(SessionID sessionID) {
		quoteSessionID = sessionID;
	}

	public static SessionID getQuoteSessionID() {
		return quoteSessionID;
	}

	public static void setTradeSessionID(SessionID sessionID) {
		tradeSessionID = sessionID;
	}

	public static SessionID getTradeSessionID() {
		return tradeSessionID;
	}

}
