/*
 * Receives callbacks from the QuickFIX/J engine for the SAXO quote and trade sessions and routes
 * them. Application messages are split by FIX 4.3 type into the onMessage overloads: quotes and
 * execution reports are queued onto asynchronous callbacks, while session status, quote cancels
 * and quote request rejects are handled directly. A logon flag is kept per session, keyed by
 * target comp id. Only when every created session is logged on does onLogon mark the shared
 * message keeper connected, send a status mail, request quotes and start the subscribe timer.
 * Outgoing admin messages get account header fields, and logon messages also get per-session
 * credentials.
 */
package cn.mitavo.jhf.gws.sa;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.sa.common.FixUtil;
import cn.mitavo.jhf.gws.sa.common.MailUtil;
import cn.mitavo.jhf.gws.sa.common.SAMessageKeeper;
import cn.mitavo.jhf.gws.sa.common.SAProperty;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;

import quickfix.Application;
import quickfix.DoNotSend;
import quickfix.FieldNotFound;
import quickfix.IncorrectDataFormat;
import quickfix.IncorrectTagValue;
import quickfix.Message;
import quickfix.RejectLogon;
import quickfix.SessionID;
import quickfix.UnsupportedMessageType;
import quickfix.field.MsgType;
import quickfix.field.OnBehalfOfCompID;
import quickfix.field.Password;
import quickfix.field.SenderSubID;
import quickfix.field.Username;
import quickfix.fix43.ExecutionReport;
import quickfix.fix43.MessageCracker;
import quickfix.fix43.Quote;
import quickfix.fix43.QuoteCancel;
import quickfix.fix43.QuoteRequestReject;
import quickfix.fix43.TradingSessionStatus;

public class SAFixListener extends MessageCracker implements Application {

    /* CallBacks for each Message */
    private IMessageCallback rateCallback = null;

    private IMessageCallback tradeCallback = null;

    private IMessageCallback subscribeCallback = null;

    private IMessageCallback quoteCancelCallback = null;

    private IMessageCallback statusCallback = null;

    /**
     * Shared message keeper taken from SAService at construction; it holds the connection flag and
     * the latest quote for each symbol.
     */
    private SAMessageKeeper cache = null;
    
    /**
     * Maps the target comp id of every session the engine has created to whether that session is
     * logged on.
     */
    private Hashtable<String,Boolean> sessionable = null;
    
    private SASubscribeTimer timer = null;
    
    private static Log log = LogUtil.getLog(SAFixListener.class);

    public SAFixListener() {
        // SAService must create its message keeper before it builds this listener, otherwise cache
        // is null.
        this.cache = SAService.getInstance().getSAControl();
        this.sessionable = new Hashtable<String,Boolean>();
		this.timer = new SASubscribeTimer();
        log.info("Init SA FIX listener");
    }

    public void fromAdmin(Message message, SessionID sessionID) throws FieldNotFound, IncorrectDataFormat,
        IncorrectTagValue, RejectLogon {
    }

    public void fromApp(Message message, SessionID sessionID) throws FieldNotFound, IncorrectDataFormat,
        IncorrectTagValue, UnsupportedMessageType {
        // Dispatches to the onMessage overload that matches the message type; types with no
        // overload here fall to MessageCracker's default handling, which reports them as
        // unsupported.
        crack(message, sessionID);
    }

    @Override
    public void onCreate(SessionID sessionID) {
    	// Every new session starts as not logged on, so getSessionManagerActive stays false until
    	// each one logs on. Sessions whose target matches the quote or trade id are also
    	// registered with FixUtil for sending.
    	sessionable.put(sessionID.getTargetCompID(), false);
       
        if(sessionID.getTargetCompID().equals(SAProperty.QUOTE_TargetCompID)){
    		FixUtil.setQuoteSessionID(sessionID);
    	}else if(sessionID.getTargetCompID().equals(SAProperty.TRADE_TargetCompID)){
    		FixUtil.setTradeSessionID(sessionID);
    	}
        log.info("Session established with " + sessionID.toString() + "/" + sessionID.getTargetCompID());
    }

    public void onLogon(SessionID sessionID) {
        log.info("Connected to SAXO FIX Engine: " + sessionID.toString());
		try{
			// The flag is set before the check so that this session counts toward the
			// all-logged-on test.
			this.sessionable.put(sessionID.getTargetCompID(), true);
			// only report connected once every session is logged on
			if(this.getSessionManagerActive()){
				this.cache.setConnectOn(true,"SAXO has been connected");
				MailUtil.sendStatusSysMail("GW-SA1505", "SAXO has been connected");
				FixUtil.initiateQuoteRequest();
                timer.startUp();
			}
		}catch(Exception e){
			log.error("Message from CP error", e);
		}
    }
	
    /**
     * ANDs the logged-on flags of all known sessions: with quote true and trade false it returns
     * false, and with no sessions it returns true.
     */
    private boolean getSessionManagerActive(){
    	boolean bool = true;
    	String tempName = null;
    	for(Enumeration<String> sessionName = sessionable.keys();sessionName.hasMoreElements();){
    		tempName = sessionName.nextElement();
    		bool = bool && sessionable.get(tempName).booleanValue();
    	}
    	return bool;
    }

    public void onLogout(SessionID sessionID) {
        log.info("Disconnected to SAXO FIX Engine: " + sessionID.toString());
		// Only the first logout after a connected state resets the keeper, sends the mail and
		// closes the timer, because isConnectOn is false afterwards.
		this.sessionable.put(sessionID.getTargetCompID(), false);
		if(this.cache.isConnectOn()){
			String reason = "SAXO Closed";
			this.cache.setConnectOn(false,reason);
			MailUtil.sendStatusSysMail("GW-SA1506", reason);
			this.cache.clearCache();
            timer.close();
		}
    }

    public void toAdmin(Message message, SessionID sessionID) {
        Message.Header header = message.getHeader();
        try {
            // Every admin message, not only logon, carries the customer id and user id in its
            // header.
            header.setField(new OnBehalfOfCompID(SAProperty.CustomerId));
            header.setField(new SenderSubID(SAProperty.UserId));
            MsgType msgType = new MsgType();
            // Credentials are added only to logon messages and are chosen by the session's target;
            // a session that matches neither target gets no credentials.
            if (header.getField(msgType).valueEquals(MsgType.LOGON)) {
            	if(sessionID.getTargetCompID().equals(SAProperty.QUOTE_TargetCompID)){
                	message.setField(new Username(SAProperty.Quote_Username));
                    message.setField(new Password(SAProperty.Quote_Password));
                }else if(sessionID.getTargetCompID().equals(SAProperty.TRADE_TargetCompID)){
                	message.setField(new Username(SAProperty.Trade_Username));
                    message.setField(new Password(SAProperty.Trade_Password));
                }
                
            }
        } catch (FieldNotFound e) {
            log.error("Message from CP error", e);
        }
    }

    public void toApp(Message message, SessionID sessionID) throws DoNotSend {
    }

    public void onMessage(TradingSessionStatus message, SessionID sessionID) throws FieldNotFound,
        UnsupportedMessageType, IncorrectTagValue {
        try {
            log.info("Process TradingSessionStatus");
            // Runs on the engine's thread; any exception is logged here and not passed back to the
            // engine.
            statusCallback.dealItem(message);
        } catch (Exception e) {
            log.error("Message from CP error", e);
        }
    }

    public void onMessage(QuoteCancel message, SessionID sessionID) throws FieldNotFound, UnsupportedMessageType,
        IncorrectTagValue {
        try {
            log.info("Process QuoteCancel");
            quoteCancelCallback.dealItem(message);
        } catch (Exception e) {
            log.error("Message from CP error", e);
        }
    }

    public void onMessage(ExecutionReport message, SessionID sessionID) throws FieldNotFound, UnsupportedMessageType,
        IncorrectTagValue {
        try {
            // Trade and rate callbacks must be AsynchCallback instances, because these messages
            // are queued for later processing rather than handled on the engine thread.
            log.info("Process Trade");
            ((AsynchCallback) tradeCallback).enQueue(message);
        } catch (Exception e) {
            log.error("Message from CP error", e);
        }
    }

    public void onMessage(Quote message, SessionID sessionID) throws FieldNotFound, UnsupportedMessageType,
        IncorrectTagValue {
        try {
            log.info("Process Rate");
            // The latest quote for each symbol is stored in the keeper before it is queued, so it
            // is there before the rate callback processes it.
            this.cache.getQuoteMap().put(message.getSymbol().getValue(), message);
            ((AsynchCallback) rateCallback).enQueue(message);
        } catch (Exception e) {
            log.error("Message from CP error", e);
        }
    }

    public void onMessage(QuoteRequestReject message, SessionID sessionID) throws FieldNotFound,
        UnsupportedMessageType, IncorrectTagValue {
        try {
            log.info("Process Quote Request Reject ");
            subscribeCallback.dealItem(message);
        } catch (Exception e) {
            log.error("Message from CP error", e);
        }
    }

    public void setRateCallback(IMessageCallback rateCallback) {
        this.rateCallback = rateCallback;
    }

    public void setTradeCallback(IMessageCallback tradeCallback) {
        this.tradeCallback = tradeCallback;
    }

    public void setSubscribeCallback(IMessageCallback subscribeCallback) {
        this.subscribeCallback = subscribeCallback;
    }

    public void setQuoteCancelCallback(IMessageCallback quoteCancelCallback) {
        this.quoteCancelCallback = quoteCancelCallback;
    }

    public void setStatusCallback(IMessageCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    /**
     * Drops the keeper reference and stops each callback that was set; the FIX engine itself is
     * stopped by SAInitiator.close.
     */
    public void colse() {
    	this.cache = null;
        if (this.rateCallback != null) {
            this.rateCallback.stop();
        }
        if (this.tradeCallback != null) {
            this.tradeCallback.stop();
        }
        if (this.subscribeCallback != null) {
            this.subscribeCallback.stop();
        }
        if (this.statusCallback != null) {
            this.statusCallback.stop();
        }
        if (this.quoteCancelCallback != null) {
            this.quoteCancelCallback.stop();
        }
    }

}
