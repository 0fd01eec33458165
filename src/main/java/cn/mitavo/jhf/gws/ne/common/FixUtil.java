/*
 * Builds FIX messages for the counterparty and sends them over two QuickFIX sessions held in
 * static fields: a stream session for market-data subscriptions and a trade session for orders.
 * The session IDs must be set through setStreamSessionID and setTradeSessionID before any send
 * that uses them. subscribe and initiateQuoteRequest walk the configured currency pairs from
 * NEProperty, build one MarketDataRequest per pair with genMarketDataRequest, and push it onto the
 * stream session. genNewOrder and genUserRequest only build messages, which callers pass to one of
 * the send methods. Each send method catches SessionNotFound, logs it and returns false.
 */
package cn.mitavo.jhf.gws.ne.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.ne.NEService;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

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
import quickfix.field.MDUpdateAction;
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
	 * Written by setStreamSessionID and read by sendQuoteMessage and sendStreamMessage.
	 */
	private static SessionID streamSessionID;
	/**
	 * Written by setTradeSessionID and read only by sendTradeMessage.
	 */
	private static SessionID tradeSessionID;
	
    private static Log log = LogUtil.getLog(FixUtil.class);
    /**
     *
     * 订阅
     *
     */
    public static void subscribe(){
        // NEProperty stores each pair as both key and value, so iterating values here visits the
        // same pairs as the key loop in initiateQuoteRequest.
        for(String ccy : NEProperty.getFxPairs().values()){
            subscribe(ccy);
        }
    }

    /**
     *
     * 订阅
     * @param ccy 币对
     */
    public static void subscribe(String ccy){
        log.info("NE subscribe :"+ccy);
        Message request = genMarketDataRequest(ccy);
        // The boolean result is discarded, so a request that was not sent is not retried here.
        sendStreamMessage(request);
        log.info(request.toString());
    }
    /**
     * 发送币对订阅
     * */
    public static void initiateQuoteRequest() {
        log.info("initiate QuoteRequest");
        Set<Map.Entry<String, String>> s=NEProperty.getFxPairs().entrySet();
        for(Iterator it=s.iterator();it.hasNext();){
        	Map.Entry<String, String> ent=(Map.Entry<String, String>)it.next();
            String ccy = ent.getKey();
        	// The random id is recorded against the pair in the subscription ID map, while the
        	// request itself carries the pair as its MDReqID, set in genMarketDataRequest.
        	String id=UUID.randomUUID().toString();
            Message request=genMarketDataRequest(ccy);
            sendQuoteMessage(request);
            NEService.getInstance().getNEControl().getSubscribeIDMap().put(id, ccy);
            // Each call resets the retry counter for every configured pair to 0.
            NEService.getInstance().getNEControl().getSubscribeRetryMap().put(ccy, 0);
            log.info(request.toString());
		}
    }

    
    /**
     *
     * 向流发送Message
     */
    public static boolean sendQuoteMessage(Message msg){

        try {
            // Sends on the stream session, the same session that sendStreamMessage uses.
            return Session.sendToTarget(msg, streamSessionID);
        } catch (SessionNotFound e) {
        	log.error("Session Not Found",e);
        }

        return false;

    }

    /**
     * 生成订阅定单
     *
     * @param ccy
     */
    public static Message genMarketDataRequest(String ccy) {
        Message mdr = new MarketDataRequest();
        // The request ID is the pair string itself, e.g. "USDJPY", so each pair's request ID
        // equals its symbol.
        mdr.setString(MDReqID.FIELD, ccy);
        // Snapshot plus updates, combined with the incremental refresh type set below, asks for
        // one initial snapshot followed by incremental changes rather than repeated full
        // snapshots.
        mdr.setChar(SubscriptionRequestType.FIELD,
                SubscriptionRequestType.SNAPSHOT_PLUS_UPDATES);
        // A depth of 1 limits each side to the best level.
        mdr.setInt(MarketDepth.FIELD, 1);
        mdr.setInt(MDUpdateType.FIELD,
                MDUpdateType.INCREMENTAL_REFRESH);
        mdr.setBoolean(AggregatedBook.FIELD, true);
        // The count of 2 must match the two groups added next, one BID and one OFFER.
        mdr.setInt(NoMDEntryTypes.FIELD, 2);


        MarketDataRequest.NoMDEntryTypes entityTypesBid = new MarketDataRequest.NoMDEntryTypes();
        entityTypesBid.setChar(MDEntryType.FIELD, MDEntryType.BID);
        mdr.addGroup(entityTypesBid);
        // The same group object is switched to OFFER and added a second time, which gives the
        // second of the two entry types.
        entityTypesBid.setChar(MDEntryType.FIELD, MDEntryType.OFFER);
        mdr.addGroup(entityTypesBid);

        // One related-symbol group is added, for the single pair that this request covers.
        mdr.setInt(NoRelatedSym.FIELD, 1);
        MarketDataRequest.NoRelatedSym relatedSym = new MarketDataRequest.NoRelatedSym();
        relatedSym.setString(Symbol.FIELD, ccy);
        mdr.addGroup(relatedSym);

        mdr.setInt(MDUpdateAction.FIELD, 0);
        return mdr;
    }
    /**
     * 生成TradeRequest定单
     */
    public static NewOrderSingle  genNewOrder(GwCpTradeRequestInfo tradeRequest) {
        NewOrderSingle req = new NewOrderSingle();
        req.setField(new HandlInst('1'));
        req.setField(new OrdType('F'));
        req.setField(new QuoteID(tradeRequest.getPriceId()));
        req.setField(new ClOrdID(tradeRequest.getCpCoverId()));
        // Product 4 is the FIX code for currency.
        req.setField(new Product(4));
        req.setField(new Symbol(tradeRequest.getCurrencyPair()));
        // The first three characters of the pair become the currency, so "EURUSD" gives "EUR". A
        // pair shorter than three characters throws StringIndexOutOfBoundsException.
        req.setField(new Currency(tradeRequest.getCurrencyPair().substring(0, 3)));
        // A side of 1 maps to FIX Side '1' (buy), and every other value maps to '2' (sell).
        req.setField(new Side(tradeRequest.getSide()==1?'1':'2'));
        // The amount and the rate are converted from their numeric objects to double for the FIX
        // fields.
        req.setField(new OrderQty(tradeRequest.getAmount().doubleValue()));
        req.setField(new Price(tradeRequest.getRate().doubleValue()));
        req.setField(new TransactTime(new Date()));
        // TimeInForce '4' is fill or kill.
        req.setField(new TimeInForce('4'));
        return req;
    }
    
    /**
     * 生成UserRequest定单
     */
    public static UserRequest  genUserRequest() {
    	UserRequest ur = new UserRequest();
        // The request ID is the current time in milliseconds, so two requests built in the same
        // millisecond share an ID.
        ur.setField(new UserRequestID(String.valueOf(System.currentTimeMillis())));
        // UserRequestType 3 is change password, which is why NewPassword is set as well.
        ur.setField(new UserRequestType(3));
        ur.setField(new Username("USERNAME_PLACEHOLDER"));
        ur.setField(new Password("PASSWORD_PLACEHOLDER"));
        ur.setField(new NewPassword("PASSWORD_PLACEHOLDER"));
        return ur;
    }
    /**
     * 发送Message
     */
    public static boolean sendUserRequest(Message mdr,SessionID sessionId){
    	
        try {
            log.info("Send UserRequest sessionId : "+sessionId);
            return Session.sendToTarget(mdr, sessionId);
        } catch (SessionNotFound e) {
        	log.error("Session Not Found",e);
        }
        return false;

    }
    /**
     * reset  PWD
     */
    public static boolean  resetPWD(SessionID sessionID) {
		try {
			// Catches any exception from building or sending, not only SessionNotFound, and
			// reports the failure as false.
			return sendUserRequest(FixUtil.genUserRequest(),sessionID);
		} catch (Exception e) {
			log.error("Reset PWD",e);
		}
		return false;
	}
    /**
     * 向流发送Message
     */
    public static boolean sendStreamMessage(Message msg){
    	
        try {
            return Session.sendToTarget(msg, streamSessionID);
        } catch (SessionNotFound e) {
        	log.error("Session Not Found",e);
        }
        return false;
    }

    /**
     * 向TRADE流发送Message
     */
    public static boolean sendTradeMessage(Message msg){

        try {
            return Session.sendToTarget(msg, tradeSessionID);
        } catch (SessionNotFound e) {
        	log.error("Session Not Found",e);
        }

        return false;

    }
    
    /**
     * 发送Message
     */
    public static boolean sendMessage(Message msg,SessionID sessionId){
    	try {
    		return Session.sendToTarget(msg, sessionId);
		} catch (SessionNotFound e) {
			log.error("Session Not Found",e);
		}
		return false;
    }
    /**
     * Must run before sendStreamMessage or sendQuoteMessage is called. Until then the field is
     * null.
     */
    public static void setStreamSessionID(SessionID id){
        streamSessionID = id;
    }
    
    public static void setTradeSessionID(SessionID id){
        tradeSessionID = id;
    }
    
}
