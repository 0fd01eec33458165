/*
 * QuickFIX/J application for the CS FIX 4.2 sessions. Session lifecycle callbacks track which
 * sessions are logged on in a map keyed by target comp id, and inbound application messages are
 * cracked by type into onMessage overloads that hand them to callbacks set by CSService. When
 * every known session is logged on, it marks the shared CSMessageKeeper as connected, sends a
 * status mail and requests trading session status; a logout while connected marks it disconnected
 * and clears its cache. The setters must be called before the initiator starts, since the handlers
 * use the callbacks directly.
 */
package cn.mitavo.jhf.gws.cs;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.cs.common.CSMessageKeeper;
import cn.mitavo.jhf.gws.cs.common.CSProperty;
import cn.mitavo.jhf.gws.cs.common.FixUtil;
import cn.mitavo.jhf.gws.cs.common.MailUtil;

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
import quickfix.fix42.Email;
import quickfix.fix42.ExecutionReport;
import quickfix.fix42.MessageCracker;
import quickfix.fix42.Quote;
import quickfix.fix42.QuoteAcknowledgement;
import quickfix.fix42.QuoteCancel;
import quickfix.fix42.TradingSessionStatus;

/**
 * CreditSuisse's Fix listener Implementer
 *  
 */
public class CSFixListener extends MessageCracker implements Application {
    
    
    /**
     * Each callback is set once by CSService; the rate and trade callbacks must be AsynchCallback
     * instances because their handlers cast to that type and enqueue, while the others are called
     * directly on the FIX thread.
     */
    private IMessageCallback rateCallback       = null;
    private IMessageCallback tradeCallback      = null;
    private IMessageCallback subscribeCallback  = null;
    private IMessageCallback quoteCancelCallback  = null;
    private IMessageCallback statusCallback     = null;

    /**
     * Shared connection state and quote cache taken from CSService at construction; colse sets it
     * to null.
     */
    private CSMessageKeeper cache = null;

    // logon state per target comp id
    private Hashtable<String, Boolean> sessionable = null;

    private static Log log = LogUtil.getLog(CSFixListener.class);
    
    /**
     * CSService must have created its CSMessageKeeper before this constructor runs, otherwise
     * cache is stored as null.
     */
    public CSFixListener() {
        super();
        cache = CSService.getInstance().getCSControl();
        sessionable = new Hashtable<String, Boolean>();
        log.info("Init CS FIX listener");
    }

    public void fromAdmin(Message message, SessionID sessionId)
            throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue,
            RejectLogon {

    }

    public void fromApp(Message message, SessionID sessionId)
            throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue,
            UnsupportedMessageType {
        // crack routes the message to the onMessage overload matching its FIX 4.2 type; a type
        // with no overload raises UnsupportedMessageType back to the engine.
        crack(message, sessionId);
    }

    /**
     * Every created session starts as not logged on, so getSessionManagerActive stays false until
     * all of them log on. The session's sender comp id is compared with the configured QUOTE and
     * TRADE target ids to record the quote and trade session ids in FixUtil.
     */
    public void onCreate(SessionID sessionId) {
        sessionable.put(sessionId.getTargetCompID(), false);
        if(sessionId.getSenderCompID().equals(CSProperty.QUOTE_TargetCompID)){
            FixUtil.setQuoteSessionID(sessionId);
        }
        if(sessionId.getSenderCompID().equals(CSProperty.TRADE_TargetCompID)){
            FixUtil.setTradeSessionID(sessionId);
        }
        log.info("Session established with " + sessionId.toString() + "/"
                + sessionId.getTargetCompID());
    }

    public void onLogon(SessionID sessionId) {
        log.info("Connected to CS FIX Engine: " + sessionId.toString());
        try {
            sessionable.put(sessionId.getTargetCompID(), true);
            // Only the logon that completes the set acts. For example, with a quote and a trade
            // session created, the first logon finds the other entry false and does nothing here,
            // and the second finds both true.
            if (getSessionManagerActive()) {
                cache.setConnectOn(true, "CS has been connected");
                MailUtil.sendStatusSysMail("GW-CS1505", "CS has been connected");
                // Each request id ends in " QUPTE" or " TRADE". The TradingSessionStatus
                // handler tests for the "QUPTE" suffix, so the two strings must change
                // together. Both go out here, whichever session logged on last.
                FixUtil.sendStatusMessage(FixUtil.genStatusRequest(CSProperty.OUR_ID + CSProperty.COUNTERPARTY_ID + " QUPTE" ));
                FixUtil.sendStatusMessage(FixUtil.genStatusRequest(CSProperty.OUR_ID + CSProperty.COUNTERPARTY_ID + " TRADE" ));
            }
            
        } catch (Exception e) {
            log.error("Message from CP error", e);
        }
    }

    /**
     * ANDs the logon flags of all sessions created so far; an empty map yields true.
     */
    private boolean getSessionManagerActive() {
        boolean bool = true;
        String tempName = null;
        Enumeration<String> sessionName = sessionable.keys();
        while (sessionName.hasMoreElements()) {
            tempName = ((String) sessionName.nextElement());
            bool = bool && (sessionable.get(tempName)).booleanValue();
        }
        return bool;
    }

    public void onLogout(SessionID sessionId) {
        log.info("Disconnected to CS FIX Engine: " + sessionId.toString());
        sessionable.put(sessionId.getTargetCompID(), false);
        // Guarded by the connected flag, so when both sessions drop, only the first logout sends
        // the mail and clears the cache.
        if (cache.isConnectOn()) {
            String reason = "CS Closed";;
            cache.setConnectOn(false, reason);
            MailUtil.sendStatusSysMail("GW-CS1506", reason);
            cache.clearCache();
        }

    }

    public void toAdmin(Message message, SessionID sessionId) {
    }

    public void toApp(Message arg0, SessionID arg1) throws DoNotSend {
    }

    // Quotecancel
    public void onMessage(QuoteCancel msg, SessionID sessionId)
            throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
        try {
            log.info("Process QuoteCancel");
            // Exceptions from the handlers are logged and swallowed, so a failing callback does
            // not surface to the FIX engine.
            quoteCancelCallback.dealItem(msg);
        } catch (Exception e) {
            log.error("Message from CP error", e);
        }
    }
    
    // ExecutionReport
    public void onMessage(ExecutionReport msg, SessionID sessionId)
            throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
        try {
            log.info("Process Trade");
            ((AsynchCallback)tradeCallback).enQueue(msg);
        } catch (Exception e) {
            log.error("Message from CP error", e);
        }
    }

    // quote RATE
    public void onMessage(Quote msg, SessionID sessionId) throws FieldNotFound,
            UnsupportedMessageType, IncorrectTagValue {
        log.info("subscribe success: " + msg.toString());
        try {
             log.info("Process Rate");
            //put quote to Quotekeeper
             cache.getQuoteMap().put(msg.getSymbol().getValue(), msg);
             
            ((AsynchCallback)rateCallback).enQueue(msg);
        } catch (Exception e) {
            log.error("Message from CP error", e);
        }
    }

    // TradingSessionStatus
    public void onMessage(TradingSessionStatus msg, SessionID sessionId)
            throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
        try {
             log.info("============Process TradingSessionStatus======================");
            // Only the reply to the request ending in QUPTE, sent from onLogon, reaches the status
            // callback; the TRADE reply is just logged.
            if(msg.getTradSesReqID().getValue().endsWith("QUPTE")){
                log.info("QuoteSession,next will subscribe quote.");
                statusCallback.dealItem(msg);
            }else{
                log.info("TradingSession.");
            }
        } catch (Exception e) {
            log.error("Message from CP error", e);
        }
    }
    
    // QuoteAcknowledgement
    public void onMessage(QuoteAcknowledgement msg, SessionID sessionId)
            throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
        log.info("subscribe fail: " + msg.toString());
        try {
            log.info("Process Quote Request Reject ");
            // A QuoteAcknowledgement is treated as a failed subscription and passed to the
            // subscribe callback.
            subscribeCallback.dealItem(msg);
        } catch (Exception e) {
            log.error("Message from CP error", e);
        }
    }
    
    
    public void onMessage(Email msg, SessionID sessionId) throws FieldNotFound,
    UnsupportedMessageType, IncorrectTagValue {
        log.info("Receive Email : " + msg.toString());
        
        // Each incoming Email gets a generated reply; unlike the other handlers this one is not
        // wrapped in a try, so its exceptions reach the engine.
        boolean sendRes = FixUtil.sendEmailMessage(FixUtil.genNewEmailReplay(msg));
        log.info("Send Email Replay Result : "+sendRes);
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
     * Drops the keeper reference and stops every callback that was set; the FIX sessions
     * themselves are stopped separately through CSInitiator.
     */
    public void colse(){
        cache = null;
            
        if(rateCallback != null){
            rateCallback.stop();
        }
        if (tradeCallback != null) {
            tradeCallback.stop();
        }
        if (subscribeCallback != null) {
            subscribeCallback.stop();
        }
        if (statusCallback != null) {
            statusCallback.stop();
        }
        if (quoteCancelCallback != null) {
            quoteCancelCallback.stop();
        }
        
    }


}
