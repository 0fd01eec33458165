/*
 * Builds the FIX 4.2 messages the gateway sends to the counterparty and routes them to one of two
 * QuickFIX/J sessions, the quote session or the trade session, whose IDs are kept in static
 * fields. Both IDs must be set through setQuoteSessionID and setTradeSessionID before any send
 * method is used. initiateQuoteRequest subscribes to quotes for every configured CP pair and
 * records each request ID in the BCFIXMessageKeeper maps, which cancelAllQuoteRequest later reads
 * to cancel them. The send methods return the result of Session.sendToTarget and turn a missing
 * session into false.
 */
package cn.mitavo.jhf.gws.bcfix.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bcfix.BCFIXService;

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
 * Utilities for Quickfix
 * 
 */
public class FixUtil {
	/**
	 * Null until set from outside through the setters below.
	 */
	private static SessionID quoteSessionID;

	private static SessionID tradeSessionID;
	private static Log log = LogUtil.getLog(FixUtil.class);

	public static void initiateQuoteRequest() {
		log.info("initiate QuoteRequest");
		Map<String, String> currencyPairAmountMap = BCFIXProperty.getUpperAmounts();
		log.info("currencyPairAmountMap:" + currencyPairAmountMap.toString());
		for (String ccy : BCFIXProperty.getCpPairList()) {
			// The amounts are keyed by FX pair.
			String amount = currencyPairAmountMap.get(BCFIXProperty.getCpCurrencyPairs().get(ccy));
			log.info("========currencyPair:" + ccy + "======Amount:" + amount);
			// A fresh random ID for each pair. The keeper maps this ID back to the pair, and the
			// pair's retry count restarts at 0; both are recorded whether or not the send
			// succeeded.
			String id = UUID.randomUUID().toString();
			Message request = genQuoteRequest(ccy, id, 2, Double.valueOf(amount), 'C');

			sendQuoteMessage(request);
			BCFIXService.getInstance().getBCFIXControl().getSubscribeIDMap().put(id, ccy);
			BCFIXService.getInstance().getBCFIXControl().getSubscribeRetryMap().put(ccy, 0);
			log.info(request.toString());
		}
	}

	public static void cancelAllQuoteRequest() {
		log.info("cancel All QuoteRequest");
		// Sends one QuoteCancel for each recorded request ID; the IDs stay in the map afterwards.
		for (String id : BCFIXService.getInstance().getBCFIXControl().getSubscribeIDMap().keySet()) {
			QuoteCancel response = new QuoteCancel();
			response.setField(new QuoteReqID(id));
			sendQuoteMessage(response);
			log.info(response.toString());
		}
	}

	public static Message genQuoteRequest(String ccy, String quoteReqID, int quoteType, double amount, char ordType) {
		QuoteRequest request = new QuoteRequest();
		request.setField(new QuoteReqID(quoteReqID));
		// The count of 1 matches the single repeating group added below.
		request.setField(new NoRelatedSym(1));

		QuoteRequest.NoRelatedSym noRelatedSym = new QuoteRequest.NoRelatedSym();
		noRelatedSym.setField(new Symbol(ccy));
		noRelatedSym.setField(new SecurityType("FOR"));
		noRelatedSym.setField(new OrderQty(amount));
		noRelatedSym.setField(new OrdType('C'));
		// Takes the first three characters of the pair name, so for EURUSD the currency is EUR. A
		// name shorter than three characters throws StringIndexOutOfBoundsException.
		noRelatedSym.setField(new Currency(ccy.substring(0, 3)));
		noRelatedSym.setField(new FutSettDate("SP"));
		request.addGroup(noRelatedSym);
		log.info("BC Fix QuoteRequest:"+request.toString());
		return request;
	}

	public static NewOrderSingle genNewOrder(GwCpTradeRequestInfo tradeRequest) {
		NewOrderSingle order = new NewOrderSingle();
		order.setField(new ClOrdID(tradeRequest.getCpCoverId()));
		order.setField(new ClientID(BCFIXProperty.OUR_ID));
		order.setField(new Account(BCFIXProperty.Account));
		order.setField(new FutSettDate(tradeRequest.getValueDate()));
		order.setField(new HandlInst('1'));
		order.setField(new Symbol(tradeRequest.getCurrencyPair()));
		// A side of 1 maps to FIX Buy ('1'), and every other value becomes Sell ('2').
		order.setField(new Side(tradeRequest.getSide() == 1 ? '1' : '2'));
		order.setField(new TransactTime(new Date()));
		order.setField(new OrderQty(tradeRequest.getAmount().doubleValue()));
		// In FIX, OrdType D marks a previously quoted order, and the QuoteID below carries the
		// request's price ID.
		order.setField(new OrdType('D'));
		order.setField(new Price(tradeRequest.getRate().doubleValue()));
		order.setField(new Currency(tradeRequest.getCurrencyPair().substring(0, 3)));
		order.setField(new QuoteID(tradeRequest.getPriceId()));
		return order;
	}

	public static TradingSessionStatusRequest genStatusRequest(String tradSesReqID) {
		TradingSessionStatusRequest request = new TradingSessionStatusRequest();
		// In FIX, SubscriptionRequestType 1 asks for a snapshot plus later updates.
		request.set(new SubscriptionRequestType('1'));
		request.set(new TradSesReqID(tradSesReqID));
		return request;
	}

	public static boolean sendQuoteMessage(Message msg) {

		try {
			boolean flag = false;
			log.info("======================="+quoteSessionID);
			flag = Session.sendToTarget(msg, quoteSessionID);
			log.info("sendQuoteMessage==========="+(flag?"success" : "fail"));
			return flag;
		} catch (SessionNotFound e) {
			log.error("Session Not Found", e);
			return false;
		}

	}

	public static boolean sendTradeMessage(Message msg) {
		try {
			boolean flag = false;
			log.info("FixUtil.send message to CP:" + msg.toString());
			// tradeSessionID must already be set, because toString is called on it here.
			log.info("tradeSessionID is ------" + tradeSessionID.toString());
			flag = Session.sendToTarget(msg, tradeSessionID);
			log.info("sendTradeMessage---------"+(flag?"success" : "fail"));
			return flag;
		} catch (SessionNotFound e) {
			log.error("Session Not Found", e);
			return false;
		}

	}

	/**
	 * 查询CP连接的状态
	 */
	public static boolean sendStatusMessage(Message msg) {
		try {
			// The cast requires msg to be a TradingSessionStatusRequest; any other type throws
			// ClassCastException, which is not caught here.
			TradingSessionStatusRequest request = (TradingSessionStatusRequest) msg;
			// Request IDs ending in "QUPTE" go to the quote session, all others to the trade session
			if(request.getTradSesReqID().getValue().endsWith("QUPTE")){
				return Session.sendToTarget(msg, quoteSessionID);
			}else{
				return Session.sendToTarget(msg, tradeSessionID);
			}
		} catch (SessionNotFound e) {
			log.error("Check Status error.", e);
			e.printStackTrace();
			return false;
		}catch (FieldNotFound e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 连接状态发送邮件
	 */
	public static boolean sendEmailMessage(Message msg) {
		try {
			return Session.sendToTarget(msg, quoteSessionID);
		} catch (SessionNotFound e) {
			log.error("Check Email error.", e);
			e.printStackTrace();
			return false;
		}

	}

	public static Email genNewEmailReplay(Email msg) throws FieldNotFound {
		Email mail = new Email();
		try {
			// The reply copies the thread ID and original time from the incoming Email and echoes
			// the text of its first line; in FIX, tag 33 is LinesOfText and tag 58 is Text.
			mail.setField(new EmailThreadID(msg.getEmailThreadID().getValue()));
			mail.setField(new EmailType('1'));
			mail.setField(new OrigTime(msg.getOrigTime().getValue()));
			mail.setField(new Subject("APPLICATION PING REPLY"));
			mail.setField(new LinesOfText(1));
			List<Group> groups = msg.getGroups(33);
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

	public static void setQuoteSessionID(SessionID quoteSessionID) {
		FixUtil.quoteSessionID = quoteSessionID;
	}

	public static SessionID getQuoteSessionID() {
		return quoteSessionID;
	}

	public static void setTradeSessionID(SessionID id) {
		FixUtil.tradeSessionID = id;
	}

	public static SessionID getTradeSessionID() {
		return tradeSessionID;
	}

}
