/*
 * Sends QuickFIX messages over one session ID kept in a static field, and builds the trade capture
 * report request that subscribes to trades. setStreamSessionID must run before any send, because
 * until then the field is null. Each send method returns the Session.sendToTarget result, or logs
 * the error and returns false when no session matches the stored ID.
 */
package cn.mitavo.jhf.gws.gkgoh.fetch;

import cn.mitavo.jhf.core.idgenerate.IdGenerateFacade;
import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.util.LogUtil;

import org.apache.commons.logging.Log;

import quickfix.Message;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionNotFound;
import quickfix.field.SubscriptionRequestType;
import quickfix.field.Symbol;
import quickfix.field.TradeRequestID;
import quickfix.field.TradeRequestType;
import quickfix.fix44.TradeCaptureReportRequest;

public class GKGOHFetchUtil {
	/**
	 * Shared by all send methods and every caller; it is written only by setStreamSessionID.
	 */
	private static SessionID streamSessionID;
	private static Log log = LogUtil.getLog(GKGOHFetchUtil.class);

	/**
	 * 发送TradeCaptureReportRequest
	 * 
	 * @param msg
	 * @return
	 */
	public static boolean sendCaptureReportRequestMessage(Message msg) {
		try {
			log.info("streamSessionID ============>:" + streamSessionID);
			return Session.sendToTarget(msg, streamSessionID);
		} catch (SessionNotFound e) {
			log.error("Session Not Found", e);
			return false;
		}
	}

	/**
	 * 发送CaptureReportAck
	 * 
	 * @param msg
	 * @return
	 */
	public static boolean sendCaptureReportAckMessage(Message msg) {
		try {
			return Session.sendToTarget(msg, streamSessionID);
		} catch (SessionNotFound e) {
			log.error("Session Not Found", e);
			return false;
		}
	}

	/**
	 * 发送Heartbeat
	 * 
	 * @param msg
	 * @return
	 */
	public static boolean sendHeartbeatMessage(Message msg) {
		try {
			return Session.sendToTarget(msg, streamSessionID);
		} catch (SessionNotFound e) {
			log.error("Session Not Found", e);
			return false;
		}
	}

	/**
	 * 设定streamSessionID
	 * 
	 * @param id
	 */
	public static void setStreamSessionID(SessionID id) {
		streamSessionID = id;
	}

	/**
	 * 获取成交明细
	 * 
	 * @param sessionId
	 */
	public static void requestReport(SessionID sessionId) {
		TradeCaptureReportRequest tcrr = new TradeCaptureReportRequest();

		try {
			// If ID generation fails, the stack trace is printed and the request is still built
			// and sent without a TradeRequestID.
			tcrr.set(new TradeRequestID(IdGenerateFacade.getCpCoverId()));
		} catch (IdGenerateException e) {
			e.printStackTrace();
		}

		tcrr.set(new TradeRequestType(0));// Trades
		tcrr.set(new SubscriptionRequestType('1')); // 1=Snapshot + Updates
													// (Subscribe)
		tcrr.set(new Symbol("NA"));
		// Tag 1408 has no typed setter call here, so it is written as a raw string field.
		tcrr.setString(1408, "2.0");

		// The request goes to the static streamSessionID, not to the sessionId argument, which is
		// only read by the log line after the send; a null argument throws NullPointerException
		// there after the message has gone out.
		GKGOHFetchUtil.sendCaptureReportRequestMessage(tcrr);

		log.info("[ Sended  TradeCaptureReportRequest Message  ] : " + tcrr
				+ " , session:" + sessionId.toString());
	}

}
