/*
 * Acts as the QuickFIX/J application for the FXCM session. On logon it sends a UserRequest with
 * the configured credentials, and the UserResponse that follows marks the shared FXCMMessageKeeper
 * as connected and starts the market-data subscription through FixUtil. Incoming full-refresh
 * snapshots and execution reports are put on the queues of the rate and trade callbacks, while
 * rejects are only logged. The keeper is read from the FXCMService singleton at construction, so
 * the service must have assigned it first. Logout clears the keeper's cache, and colse drops the
 * keeper and stops both callbacks.
 */
package cn.mitavo.jhf.gws.fxcm;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.fxcm.callback.FXCMRateCallback;
import cn.mitavo.jhf.gws.fxcm.callback.FXCMTradeCallback;
import cn.mitavo.jhf.gws.fxcm.common.FXCMMessageKeeper;
import cn.mitavo.jhf.gws.fxcm.common.FXCMProperty;
import cn.mitavo.jhf.gws.fxcm.common.FixUtil;

import java.util.UUID;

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
import quickfix.field.Password;
import quickfix.field.UserRequestID;
import quickfix.field.UserRequestType;
import quickfix.field.Username;
import quickfix.fix44.BusinessMessageReject;
import quickfix.fix44.ExecutionReport;
import quickfix.fix44.Logon;
import quickfix.fix44.MarketDataRequestReject;
import quickfix.fix44.MarketDataSnapshotFullRefresh;
import quickfix.fix44.MessageCracker;
import quickfix.fix44.UserRequest;
import quickfix.fix44.UserResponse;

/**
 * FXCM FIX 应用：把行情和成交回报交给各自的 callback 处理
 */
public class FXCMFixListener extends MessageCracker implements Application {

	private static Log log = LogUtil.getLog(FXCMFixListener.class);
	/**
	 * Both callbacks are cast to AsynchCallback when messages arrive, so a callback passed to
	 * either setter must be an AsynchCallback or the enqueue cast fails.
	 */
	private IMessageCallback rateCallback = null;
	private IMessageCallback tradeCallback = null;

	/**
	 * colse sets this to null, while the logout and UserResponse handlers dereference it, so those
	 * handlers rely on colse not having run yet.
	 */
	private FXCMMessageKeeper cache = null;

	public FXCMFixListener() {
		// FXCMService.startService assigns the keeper before creating this listener; if the keeper
		// is not yet assigned, cache stays null.
		cache = FXCMService.getInstance().getFXCMControl();
		rateCallback = new FXCMRateCallback(FXCMProperty.TRADE_COUNT);
		tradeCallback = new FXCMTradeCallback(FXCMProperty.TRADE_COUNT);
		log.info("Init FXCM FIX listener");
	}

	// ////////////////////////
	// Implement Application interface

	public void fromAdmin(Message message, SessionID sessionId) throws FieldNotFound,
			IncorrectDataFormat, IncorrectTagValue, RejectLogon {
		log.info(sessionId + " fromAdmin " + message);

	}

	/**
	 * 从FXCM收取price及交易消息
	 */
	public void fromApp(Message message, SessionID sessionID) throws FieldNotFound,
			IncorrectDataFormat, IncorrectTagValue, UnsupportedMessageType {
		// MsgType (tag 35) is read from the header and compared as a string to choose the typed
		// overload; each cast relies on the message factory having built the matching fix44 class.
		MsgType msgType = new MsgType();
		message.getHeader().getField(msgType);
		String msgTypeValue = msgType.getValue();

		if (msgTypeValue.equals(MsgType.MARKET_DATA_SNAPSHOT_FULL_REFRESH)) {
			onMessage((MarketDataSnapshotFullRefresh) message, sessionID);
		} else if (msgTypeValue.equals(MsgType.MARKET_DATA_REQUEST_REJECT)) {
			log.info("MARKET_DATA_REQUEST_REJECT = " + MsgType.MARKET_DATA_REQUEST_REJECT);
			onMessage((MarketDataRequestReject) message, sessionID);
		} else if (msgTypeValue.equals(MsgType.TRADING_SESSION_STATUS)) {
			// Trading session status is only logged and not dispatched anywhere.
			log.warn("TRADING_SESSION_STATUS = " + MsgType.TRADING_SESSION_STATUS);
		} else if (msgTypeValue.equals(MsgType.EXECUTION_REPORT)) {
			log.info("EXECUTION_REPORT = " + MsgType.EXECUTION_REPORT);
			onMessage((ExecutionReport) message, sessionID);
		} else if (msgTypeValue.equals(MsgType.BUSINESS_MESSAGE_REJECT)) {
			log.info("BUSINESS_MESSAGE_REJECT = " + MsgType.BUSINESS_MESSAGE_REJECT);
			onMessage((BusinessMessageReject) message, sessionID);
		} else if (msgTypeValue.equals(MsgType.USER_RESPONSE)) {
			log.info("USER_RESPONSE = " + MsgType.USER_RESPONSE);
			onMessage((UserResponse) message, sessionID);
		} else {
			log.info("OTHER MSG ===============================");
			// Any other type goes to the inherited MessageCracker overload for plain messages.
			onMessage(message, sessionID);
		}
	}

	// ****************************************
	public void onMessage(UserResponse msg, SessionID sessionId) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {
		// The response's status fields are not inspected: any UserResponse is treated as a
		// completed login, marking the keeper connected before the subscription is sent.
		log.info(sessionId + ":Password reset UserResponse:" + msg);
		cache.setConnectOn(true, " ============== FXCM has been connected");
		// 登录成功后发送行情订阅
		log.info("send subscribe msg start..............");
		FixUtil.subscribe();
	}

	public void onMessage(MarketDataRequestReject msg, SessionID sessionId) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {
		// The generated getters throw FieldNotFound if the reject lacks MDReqID or MDReqRejReason,
		// so a reject without a reason is not logged here.
		log.warn(new StringBuilder(" MarketDataRequestReject ").append(sessionId)
				.append(msg.getMDReqID().getValue()).append(msg.getMDReqRejReason().getValue())
				.append(msg).toString());
	}

	/**
	 * Only enqueues the snapshot; parsing and forwarding happen on the rate callback's queue.
	 */
	public void onMessage(MarketDataSnapshotFullRefresh msg, SessionID sessionId)
			throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
		((AsynchCallback) rateCallback).enQueue(msg);
	}

	public void onMessage(BusinessMessageReject msg, SessionID sessionId) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {
		log.warn(new StringBuilder(" BusinessMessageReject ").append(sessionId)
				.append(msg.getRefMsgType().getValue()).append(msg.getRefSeqNum().getValue())
				.append(msg.getBusinessRejectReason()).append(msg).toString());
	}

	/**
	 * Only enqueues the report, so the trade callback handles it from its own queue.
	 */
	public void onMessage(ExecutionReport msg, SessionID sessionId) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {
		((AsynchCallback) tradeCallback).enQueue(msg);
	}

	/**
	 * 连接之后设置 session
	 */
	public void onCreate(SessionID sessionId) {
		log.info(new StringBuilder("on Create ").append(sessionId.toString()).toString());
		// The same session ID is used for both streaming and trading, so prices and orders share
		// one FIX session.
		FixUtil.setStreamSessionID(sessionId);
		FixUtil.setTradeSessionID(sessionId);
		log.info(new StringBuilder("Session established with ").append(sessionId.toString())
				.append("/").append(sessionId.getTargetCompID()).toString());
		log.info(new StringBuilder("on Create  set StreamSessionID  ,TradeSessionID  OK  ")
				.append(".").append(sessionId.toString()).toString());
	}

	/**
	 * 登录后发送 UserRequest
	 */
	public void onLogon(SessionID sessionId) {
		log.info(new StringBuilder("onLogon").append(sessionId.toString()).toString());
		UserRequest userRequest = new UserRequest();
		userRequest.set(new Password(FXCMProperty.PASSWORD));
		userRequest.set(new Username(FXCMProperty.USERNAME));
		// In FIX 4.4, UserRequestType 1 is LogOnUser; the matching UserResponse is what fromApp
		// uses to mark the connection as up.
		userRequest.set(new UserRequestType(1));
		// A random UUID gives each logon attempt its own request ID, and that ID is logged while
		// the password is not.
		String userRequestId = UUID.randomUUID().toString();
		userRequest.set(new UserRequestID(userRequestId));
		FixUtil.sendMessage(userRequest, sessionId);
		log.info(new StringBuilder("============ after onLogon send UserRequest message :")
				.append(userRequestId).toString());
	}

	public void onLogout(SessionID sessionId) {
		log.info(new StringBuilder(" On  Logout  Disconnected to FXCM FIX Engine: ")
				.append(sessionId.toString()).toString());
		// 断开连接后清除缓存
		if (cache.isConnectOn()) {
			String reason = "FXCM Closed";
			cache.setConnectOn(false, reason);
			cache.clearCache();
		}
	}

	public void toAdmin(Message message, SessionID sessionId) {
		if (message instanceof MarketDataSnapshotFullRefresh) {
			log.info("#####################################");
		}
		log.info(sessionId + " toAdmin " + message);
		try {
			// Tag 35 is MsgType; if it is missing, the FieldNotFound is only logged and the admin
			// message still goes out.
			String type = message.getHeader().getString(35);
			// type为“A”代表Logon消息
			if (type.equals("A")) {
				// 如果是LogOn消息加141=Y;重置SeqNum
				log.info(new StringBuilder(" On  LogOn   ").append(sessionId.toString()).toString());
				Logon logon = (Logon) message;
				// Tag 141 is ResetSeqNumFlag; setting it on every Logon restarts both sides'
				// sequence numbers at 1 on each connect.
				logon.setBoolean(141, true);
				log.info(new StringBuilder("LogOn message=").append(message.toString()).toString());
			}
		} catch (FieldNotFound e) {
			log.error(e, e);
		}
	}

	public void toApp(Message message, SessionID sessionId) throws DoNotSend {
		// UserRequest 含密码，不记录内容
		if (message instanceof UserRequest) {
			log.info(sessionId + " toApp UserRequest");
		} else {
			log.info(sessionId + " toApp " + message);
		}
	}

	/**
	 * Replaces the callback built in the constructor; colse stops whichever callback is set at
	 * that time.
	 */
	public void setRateCallback(IMessageCallback rateCallback) {
		this.rateCallback = rateCallback;
	}

	public void setTradeCallback(IMessageCallback tradeCallback) {
		this.tradeCallback = tradeCallback;
	}

	/**
	 * FXCMService calls this after closing the initiator; it releases the keeper reference and
	 * stops each callback that is non-null.
	 */
	public void colse() {
		cache = null;
		if (rateCallback != null) {
			rateCallback.stop();
		}
		if (tradeCallback != null) {
			tradeCallback.stop();
		}
	}
}
