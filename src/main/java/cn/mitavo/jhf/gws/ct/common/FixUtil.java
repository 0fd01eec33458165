/*
 * Builds FIX 4.4 quote messages for the counterparty and sends the subscription ones over the
 * quote TCP session. initiateQuoteRequest subscribes each configured counterparty pair and records
 * a request ID and a zero retry count per pair in the control's maps. cancelAllQuoteRequest later
 * walks those recorded pairs and sends a pass response for each, so it has an effect only after a
 * subscription. genQuoteResponse and genStatusRequest only build messages and leave sending to the
 * caller. Every message carries the configured UserId as TargetSubID.
 */
package cn.mitavo.jhf.gws.ct.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.ct.CTService;
import cn.mitavo.jhf.gws.quickfix.common.MessageBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;

import quickfix.Message;
import quickfix.field.Account;
import quickfix.field.ClOrdID;
import quickfix.field.Currency;
import quickfix.field.NoRelatedSym;
import quickfix.field.OrdType;
import quickfix.field.OrderQty;
import quickfix.field.QuoteID;
import quickfix.field.QuoteReqID;
import quickfix.field.QuoteRequestType;
import quickfix.field.QuoteRespID;
import quickfix.field.QuoteRespType;
import quickfix.field.QuoteType;
import quickfix.field.Side;
import quickfix.field.SubscriptionRequestType;
import quickfix.field.Symbol;
import quickfix.field.TargetSubID;
import quickfix.field.TradSesReqID;
import quickfix.field.TransactTime;
import quickfix.fix44.QuoteRequest;
import quickfix.fix44.QuoteResponse;
import quickfix.fix44.TradingSessionStatusRequest;

public class FixUtil {
	private static final Log log = LogUtil
	.getLog(FixUtil.class);

	public static void initiateQuoteRequest() {

		log.info("initiate QuoteRequest");
		
		Iterator<String> it = CTProperty.getCpPairList().iterator();
		while (it.hasNext()) {

			String ccy = it.next();
			// cancelAllQuoteRequest later reads this fresh random ID back from the subscribe ID
			// map to name the request being ended.
			String id = UUID.randomUUID().toString();
			
			// Uses quote type 1 and the configured upper amount. Side '0' makes genQuoteRequest
			// leave the Side field out.
			Message request = genQuoteRequest(ccy, id, 1, CTProperty.UPPER_AMOUNT, '0');
			
			MessageBean bean = new MessageBean();
			bean.setAttachObject(request);
			bean.setSessionId(CTProperty.QUOTE_SenderCompID);
			
			CTService.getInstance().getMessageSender().writeTCPMessage(bean);
			CTService.getInstance().getCTControl().getSubscribeIDMap().put(ccy,id);
			// Each new subscription resets the pair's retry count to zero, overwriting any count
			// left from an earlier attempt.
			CTService.getInstance().getCTControl().getSubscribeRetryMap().put(ccy,0);
			
			log.info(request.toString());
			
		}

	}
	
	public static void cancelAllQuoteRequest(){
		log.info("cancel All QuoteRequest");

		Set<String> keys = CTService.getInstance().getCTControl().getSubscribeIDMap().keySet();
		Iterator<String> it = keys.iterator();
		// Entries are not removed here, so the pairs stay recorded after the cancel is sent.
		while (it.hasNext()){
			String ccy = it.next();
			QuoteResponse response = genUnsubscibe(ccy);
			
			MessageBean bean = new MessageBean();
			bean.setAttachObject(response);
			bean.setSessionId(CTProperty.QUOTE_SenderCompID);
			
			CTService.getInstance().getMessageSender()
					.writeTCPMessage(bean);
			
			log.info(response.toString());
		}
		
	}
	
	private static QuoteResponse genUnsubscibe(String ccy) {

		QuoteResponse response = new QuoteResponse();
		response.getHeader().setField(new TargetSubID(CTProperty.UserId));		
		// The ID is OUR_ID, COUNTERPARTY_ID, "Q6_", a 17-digit millisecond timestamp and the pair,
		// so the responses for several pairs built in the same millisecond differ.
		response.setField(new QuoteRespID(CTProperty.OUR_ID
				+ CTProperty.COUNTERPARTY_ID
				+ "Q6_"
				+ new SimpleDateFormat("yyyyMMddHHmmssSSS")
						.format(DateHelper.getTodaysDate()) + "_" + ccy));
		// Looks up the request ID that initiateQuoteRequest stored for this pair, so the response
		// names the subscription to end. QuoteRespType 6 is the FIX value for pass.
		String id = (String) CTService.getInstance().getCTControl()
					.getSubscribeIDMap().get(ccy);
		response.setField(new QuoteReqID(id));	
		response.setField(new Symbol(ccy));		
		response.setField(new QuoteRespType(6));		
		return response;
		
	}
	
	public static Message genQuoteRequest(String ccy, String quoteReqID, int quoteType, double amount, char side) {
		
		QuoteRequest msg = new QuoteRequest();
		msg.getHeader().setField(new TargetSubID(CTProperty.UserId));		
		msg.setField(new QuoteReqID(quoteReqID));
		// The count of 1 matches the single repeating group added below.
		msg.setField(new NoRelatedSym(1));
		QuoteRequest.NoRelatedSym noRelatedSymGroup = new QuoteRequest.NoRelatedSym();
		noRelatedSymGroup.setField(new Symbol(ccy));
		noRelatedSymGroup.setField(new QuoteRequestType(2));
		noRelatedSymGroup.setField(new QuoteType(quoteType));
		noRelatedSymGroup.setField(new OrderQty(amount));
		// The currency is the first three characters of the pair, so "EUR/USD" gives "EUR". A pair
		// shorter than three characters throws StringIndexOutOfBoundsException.
		noRelatedSymGroup.setField(new Currency(ccy.substring(0, 3)));
		// '0' stands for no side: Side is written only for any other value.
		if ('0' != side){
			noRelatedSymGroup.setField(new Side(side));
		}
		noRelatedSymGroup.setField(new Account(CTProperty.Account));
		noRelatedSymGroup.setField(new OrdType('D'));		
		msg.addGroup(noRelatedSymGroup);
		
		
		return msg;
	}
	
	/**
	 * Accepts a quote for a trade request: the request's price ID becomes QuoteID and its cover ID
	 * becomes ClOrdID, with QuoteRespType 1, the FIX hit/lift value.
	 */
	public static QuoteResponse genQuoteResponse(GwCpTradeRequestInfo tradeRequest) {
		
		QuoteResponse response = new QuoteResponse();
		response.getHeader().setField(new TargetSubID(CTProperty.UserId));		
		response.setField(new QuoteRespID(CTProperty.OUR_ID 
									+ CTProperty.COUNTERPARTY_ID 
									+ "Q1_" 
									+ new SimpleDateFormat("yyyyMMddHHmmssSSS").format(DateHelper.getTodaysDate())));		
		response.setField(new QuoteID(tradeRequest.getPriceId()));
		response.setField(new QuoteRespType(1));		
		response.setField(new OrdType('D'));
		response.setField(new ClOrdID(tradeRequest.getCpCoverId()));
		
		// Looks up the request's pair in fxCurrencyPairs, turning the gateway's name into the
		// counterparty's symbol. Currency below still uses the gateway's name.
		response.setField(new Symbol(CTProperty.getFxCurrencyPairs().get(tradeRequest.getCurrencyPair())));		
		// Side 1 becomes '1'; any other value, including 0, becomes '2'.
		response.setField(new Side(tradeRequest.getSide() == 1 ? '1' : '2'));		
		response.setField(new OrderQty(tradeRequest.getAmount().doubleValue()));	
		response.setField(new Currency(tradeRequest.getCurrencyPair().substring(0, 3)));
		response.setField(new TransactTime(new Date()));
		response.setField(new Account(CTProperty.Account));
		
	    return response;
	}
	
	public static TradingSessionStatusRequest genStatusRequest(String tradSesReqID){
		TradingSessionStatusRequest request = new TradingSessionStatusRequest();
		
		request.getHeader().setField(new TargetSubID(CTProperty.UserId));
		
		// SubscriptionRequestType '0' is the FIX snapshot request, so it asks for one status reply
		// rather than ongoing updates.
		request.set(new SubscriptionRequestType('0'));
		request.set(new TradSesReqID(tradSesReqID));
		
		log.info(request.toString());
		
		return request;
	}
}
