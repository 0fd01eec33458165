/*
 * Bridges the QuickFIX/J engine to the gateway: it tracks whether every FIX session is logged on,
 * adds the logon password to outgoing logon messages, and routes incoming application messages to
 * callbacks. The session table is filled in onCreate and updated by onLogon and onLogout. It
 * decides when the shared connection flag in the message keeper flips, and that flip starts or
 * cancels quote subscriptions. Callbacks must be set before sessions start, and colse stops them
 * at shutdown.
 */
package cn.mitavo.jhf.gws.mc;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.mc.common.FixUtil;
import cn.mitavo.jhf.gws.mc.common.MCMessageKeeper;
import cn.mitavo.jhf.gws.mc.common.MCProperty;
import cn.mitavo.jhf.gws.mc.common.MailUtil;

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
import quickfix.field.RawData;
import quickfix.field.RawDataLength;
import quickfix.fix42.ExecutionReport;
import quickfix.fix42.MarketDataIncrementalRefresh;
import quickfix.fix42.MarketDataRequestReject;
import quickfix.fix42.MessageCracker;

public class MCFixListener extends MessageCracker implements Application {
	private IMessageCallback rateCallback = null;
	private IMessageCallback tradeCallback = null;
	private IMessageCallback subscribeCallback = null;
	private IMessageCallback quoteCancelCallback = null;
	private IMessageCallback statusCallback = null;
	private MCMessageKeeper cache = null;
	/**
	 * Keyed by target CompID and false until that session logs on, so getSessionManagerActive can
	 * require every created session to be up.
	 */
	private Hashtable<String, Boolean> sessionable = null; // 存放所有Session的状态
	private static Log log = LogUtil.getLog(MCFixListener.class);

	public MCFixListener() {
		// MCService must have loaded its message keeper before this runs, otherwise cache stays
		// null; startService does that before building the listener.
		this.cache = MCService.getInstance().getMCControl();
		this.sessionable = new Hashtable<String, Boolean>();
		log.info("Init JPMC FIX listener");
	}
	public void fromAdmin(Message msg, SessionID sessionID)
			throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue,
			RejectLogon {

	}

	public void fromApp(Message msg, SessionID sessionID) throws FieldNotFound, IncorrectDataFormat,
			IncorrectTagValue, UnsupportedMessageType {
	
		// MessageCracker dispatches by message type to the matching onMessage overload below;
		// types with no overload fall to the cracker's default handling.
		crack(msg, sessionID);// 该句话让程序中关于onMessage的代码生效
	}

	public void onCreate(SessionID sessionID) {
		// A session that has been created but has not yet logged on is registered as down, which
		// keeps the combined state false.
		sessionable.put(sessionID.getTargetCompID(), false);
		// set session
		if(sessionID.getTargetCompID().equals(MCProperty.QUOTE_TargetCompID)){
			FixUtil.setQuoteSessionID(sessionID);
		} else if(sessionID.getTargetCompID().equals(MCProperty.TRADE_TargetCompID)){
			FixUtil.setTradeSessionID(sessionID);
		}
		log.info("Session established with "
				+ sessionID.toString() + "/"
				+ sessionID.getTargetCompID());

	}

	/**
	 * Synchronized with onLogout so a table update and the all-sessions check are not interleaved
	 * between session threads.
	 */
	public synchronized void onLogon(SessionID sessionID) {
		log.info("Connected to JPMC FIX Engine: "
				+ sessionID.toString());
		try {
			// 连接状态
			sessionable.put(sessionID.getTargetCompID(), true);
			// Example: the quote session logs on first, so the table is {quote=true, trade=false},
			// the check is false and nothing happens. When the trade session logs on, the check
			// becomes true, the flag is set, the mail goes out and quote subscriptions are sent.
			if (getSessionManagerActive()) {
				cache.setConnectOn(true, "JPMC has been connected");
				// 发送Email
				MailUtil.sendStatusSysMail("GW-JPMC1505", "JPMC has been connected");
				//send quote subscription  request only when both ports are alive again 
				FixUtil.initiateQuoteRequest();
			}
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	/**
	 * ANDs every value in the table, so it returns false as soon as any session is marked down and
	 * true on an empty table.
	 */
	private boolean getSessionManagerActive() {
		boolean bool = true;
		String tempName = "";
		Enumeration<String> sessionName = sessionable.keys();
		while (sessionName.hasMoreElements()) {
			tempName = sessionName.nextElement();
			bool = bool && sessionable.get(tempName).booleanValue();
		}
		return bool;
	}

	public synchronized void onLogout(SessionID sessionID) {
		log.info("Disconnected to JPMC FIX Engine: "
				+ sessionID.toString());
		sessionable.put(sessionID.getTargetCompID(), false);
		// Only the first session to drop while connected does the teardown; a later logout finds
		// the flag already off and just updates the table.
		if (cache.isConnectOn()) {
			//cancel all quote
			FixUtil.cancelAllQuoteRequest();
			String reason = "JPMC Closed";
			cache.setConnectOn(false, reason);
			// 发送Email
			MailUtil.sendStatusSysMail("GW-JPMC1506", reason);
			// if JPMC disconnected then刷新本地缓存，移除以发出待响应的订阅信息
			cache.clearCache();
		}
	}

	public void toAdmin(Message msg, SessionID sessionID) {
		try {
			MsgType msgType = new MsgType();
			msg.getHeader().getField(msgType);
			// FIX MsgType A is Logon; other admin messages such as heartbeats go out unchanged.
			if (msgType.getValue().equals("A")) {
				// set password for logon message
				msg.getHeader().setField(new RawDataLength(MCProperty.Password.length()));
				msg.getHeader().setField(new RawData(MCProperty.Password));
			}
		} catch (FieldNotFound e) {
			log.error("Failed to determine message type", e);
		}
	}

	public void toApp(Message msg, SessionID sessionID) throws DoNotSend {

	}

	public void onMessage(ExecutionReport msg, SessionID sessionID) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {
		// Queues the report for the callback's own processing instead of handling it on the FIX
		// thread; any exception is logged at warn and swallowed, so it never reaches the engine.
		try {
			log.info("Process Trade");
			((AsynchCallback) tradeCallback).enQueue(msg);
		} catch (Exception e) {
			// 仅记录错误
			log.warn("Message from CP error", e);
		}
	}

	public void onMessage(MarketDataIncrementalRefresh msg, SessionID sessionID)
			throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
		// Same hand-off as for execution reports, into the rate callback's queue.
		try {
			log.info("Process Rate");
			((AsynchCallback) rateCallback).enQueue(msg);
		} catch (Exception e) {
			// 仅记录错误
			log.warn("Message from CP error", e);
		}

	}

	public void onMessage(MarketDataRequestReject msg, SessionID sessionID) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {
		
		try {
			// Rejects that arrive while the keeper marks the connection off are dropped; otherwise
			// they are handled synchronously on the FIX thread through dealItem.
			if (cache.isConnectOn()) {
				log.info("Process Quote Request Reject ");
				subscribeCallback.dealItem(msg);
			}
			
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
	 * Drops the keeper reference first, then stops each callback that was set; unset ones are
	 * skipped.
	 */
	public void colse() {
		this.cache = null;
		if (rateCallback != null) {
			rateCallback.stop();
		}
		if (tradeCallback != null) {
			this.tradeCallback.stop();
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
