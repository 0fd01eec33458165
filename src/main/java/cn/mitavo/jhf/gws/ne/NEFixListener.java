/*
 * Handles the FIX sessions to NE. The engine calls the Application callbacks, and fromApp hands
 * application messages to MessageCracker, which dispatches them to the onMessage overloads by
 * type. Each session's logon state is tracked by target comp ID, and the shared connection flag is
 * set on only when every tracked session is logged on. Rate and trade messages are queued on
 * asynchronous callbacks instead of being processed here. Trading session status messages switch
 * the flag, subscribe or request a password reset.
 */
package cn.mitavo.jhf.gws.ne;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.ne.callback.NERateCallback;
import cn.mitavo.jhf.gws.ne.callback.NETradeCallback;
import cn.mitavo.jhf.gws.ne.common.FixUtil;
import cn.mitavo.jhf.gws.ne.common.MailUtil;
import cn.mitavo.jhf.gws.ne.common.NEMessageKeeper;
import cn.mitavo.jhf.gws.ne.common.NEProperty;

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
import quickfix.fix42.ExecutionReport;
import quickfix.fix42.MarketDataIncrementalRefresh;
import quickfix.fix42.MarketDataRequestReject;
import quickfix.fix42.MessageCracker;
import quickfix.fix42.TradingSessionStatus;
import quickfix.fix44.UserResponse;

public class NEFixListener extends MessageCracker implements Application {

    private static Log log = LogUtil.getLog(NEFixListener.class);
    private IMessageCallback rateCallback = null;
    private IMessageCallback tradeCallback = null;
    private IMessageCallback subscribeCallback = null;
    private IMessageCallback quoteCancelCallback = null;
    private IMessageCallback statusCallback = null;
    /**
     * Control object taken from the NE service; it holds the connection flag and the cache that is
     * cleared on logout.
     */
    private NEMessageKeeper cache = null;
    /**
     * Logged-on flag per target comp ID; two sessions with the same target comp ID share one
     * entry.
     */
    private Hashtable<String, Boolean> sessionable = null;

    public void setStatusCallback(IMessageCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    /**
     * The callbacks are built with the configured TRADE_COUNT, and the setters can replace them
     * later; NEService.getInstance must already be usable when the listener is constructed.
     */
    public NEFixListener() {
        cache = NEService.getInstance().getNEControl();
        sessionable = new Hashtable<String, Boolean>();
        rateCallback = new NERateCallback(NEProperty.TRADE_COUNT);
        tradeCallback = new NETradeCallback(NEProperty.TRADE_COUNT);
        log.info("Init NE FIX listener");
    }

    @Override
    public void fromAdmin(Message message, SessionID sessionId)
            throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue, RejectLogon {
        log.info(sessionId + " fromAdmin " + message);
    }

    @Override
    public void fromApp(Message message, SessionID sessionID)
            throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue, UnsupportedMessageType {
        crack(message, sessionID);
    }

    @Override
    public void onCreate(SessionID sessionId) {
        // Each new session starts as not logged on, so getSessionManagerActive stays false until
        // every session has logged on.
        sessionable.put(sessionId.getTargetCompID(), false);
        // The sender comp ID decides which FixUtil slot holds the session; a session matching
        // neither ID is tracked only in sessionable.
        if (sessionId.getSenderCompID().equals(NEProperty.STREAM_SENDER_ID)) {
            FixUtil.setStreamSessionID(sessionId);
        } else if (sessionId.getSenderCompID().equals(NEProperty.TRADE_SENDER_ID)) {
            FixUtil.setTradeSessionID(sessionId);
        }
       
        log.info("Session established with " + sessionId.toString() + "/" + sessionId.getTargetCompID());
    }

    @Override
    public void onLogon(SessionID sessionId) {
        log.info("===== On Logon msg  Connected to NE FIX Engine: " + sessionId.toString());
        try {
            sessionable.put(sessionId.getTargetCompID(), true);
            // Only the logon that completes the set marks the connection on and sends the
            // GW-NE1505 mail; with two sessions, the first logon leaves the flag unchanged.
            if (getSessionManagerActive()) {
                cache.setConnectOn(true, "ne has been connected");
                MailUtil.sendStatusSysMail("GW-NE1505", "ne has been connected");
            }
        } catch (Exception e) {
            log.error("Message from CP error", e);
        }
    }

    /**
     * ANDs the flags of all tracked sessions: {a=true, b=false} gives false, and an empty table
     * gives true.
     */
    private boolean getSessionManagerActive() {
        boolean bool = true;
        String tempName = null;
        Enumeration<String> sessionName = sessionable.keys();
        while (sessionName.hasMoreElements()) {
            tempName = sessionName.nextElement();
            bool = bool && sessionable.get(tempName);
        }
        return bool;
    }

    @Override
    public void onLogout(SessionID sessionId) {
        log.info("====== On  Logout  Disconnected to NE FIX Engine: " + sessionId.toString());
        // A logout by any one session turns the flag off and clears the cache, but only while the
        // flag is on, so a second logout does nothing more.
        sessionable.put(sessionId.getTargetCompID(), false);
        if (cache.isConnectOn()) {
            String reason = "NewEdge Closed";
            cache.setConnectOn(false, reason);
            cache.clearCache();
        }
    }

    @Override
    public void toAdmin(Message message, SessionID sessionId) {
        try {
            MsgType msgType = new MsgType();
            // Throws FieldNotFound when the header has no MsgType; the catch logs it and the
            // message is sent without a password.
            message.getHeader().getField(msgType);
            // captured before the password is added so it never reaches the log
            String logText = message.toString();
            if (message.getHeader().getField(msgType).valueEquals("A")) {
                // Tag 554 is the FIX Password field, added only to Logon (type A) messages.
                message.setString(554, NEProperty.PASSWORD);
            }
            log.info("toAdmin Message : " + logText);
        } catch (FieldNotFound e) {
            log.error("Failed to determine message type", e);
        }
    }

    public void setRateCallback(IMessageCallback rateCallback) {
        this.rateCallback = rateCallback;
    }

    public void setTradeCallback(IMessageCallback tradeCallback) {
        this.tradeCallback = tradeCallback;
    }

    /**
     * Outgoing application messages pass through unchanged.
     */
    public void toApp(Message message, SessionID sessionId) throws DoNotSend {
    }

    @Override
    public void onMessage(TradingSessionStatus msg, SessionID sessionId)
            throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
        log.info("============ onMessage(TradingSessionStatus   ：[" + msg + "]");
        int status = msg.getTradSesStatus().getValue();
        log.info("status-------------:" + status);
        // FIX defines TradSesStatus 1 as halted, 2 as open and 5 as pre-close; every other value
        // only logs a warning.
        switch (status) {
            case 1:
                log.info("============  TradingSessionStatus  [HALTED] ：" + msg.getTradSesStatus().getValue());
                // On a halt, a password reset request goes out through FixUtil for this session;
                // its result is only logged, and the flag goes off whatever the result.
                boolean res = FixUtil.resetPWD(sessionId);
                log.info("Send UserRequest Result : " + res);
                cache.setConnectOn(false, "============ ne is going to HALTED,maybe need to reste pwd");
                break;
            case 2:
                log.info("============  TradingSessionStatus  [OPEN] ：" + msg.getTradSesStatus().getValue());
                cache.setConnectOn(true, " ============== ne has been connected");
                // The subscription is sent after the flag is set on.
                FixUtil.subscribe();
                break;
            case 5:
                cache.setConnectOn(false, "============ ne is going to logoff");
                break;
            default:
                log.warn("============ unknow TradingSessionStatus  ：[" + msg + "]");
        }
    }

    @Override
    public void onMessage(ExecutionReport msg, SessionID sessionId)
            throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
        try {
            log.info("Process Trade");
            ((AsynchCallback) tradeCallback).enQueue(msg);
        } catch (Exception e) {
            log.error("Message from CP error", e);
        }
    }

    public void onMessage(UserResponse msg, SessionID sessionId)
            throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
        try {
            log.info("UserResponse : " + msg.toString());
        } catch (Exception e) {
            log.error("Message from CP error", e);
        }
    }

    @Override
    public void onMessage(MarketDataIncrementalRefresh msg, SessionID sessionID)
            throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
        try {
            log.info("Process Rate");
            ((AsynchCallback) rateCallback).enQueue(msg);
        } catch (Exception e) {
            log.warn("Message from CP error", e);
        }
    }

    @Override
    public void onMessage(MarketDataRequestReject msg, SessionID sessionID)
            throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
        try {
            // Rejects are logged only while the connection is on and are otherwise ignored.
            if (cache.isConnectOn()) {
                log.warn("Process MarketDataRequestReject msg  ==========");
            }
        } catch (Exception e) {
            log.error("Message from CP error", e);
        }
    }

    /**
     * Drops the control reference and stops each callback that is set; the listener should receive
     * no more messages after this.
     */
    public void colse() {
        cache = null;
        if (rateCallback != null) {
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
