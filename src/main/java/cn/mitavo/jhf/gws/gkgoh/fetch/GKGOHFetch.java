/*
 * Runs a QuickFIX/J FIX 4.4 initiator application and hands each received TradeCaptureReport to an
 * asynchronous callback. A single instance is built in a static block and returned by getInstance.
 * startUp must run first, so the callback exists and the initiator holds this instance before
 * connecting. QuickFIX/J drives the session: onCreate records the session ID in GKGOHFetchUtil,
 * toAdmin adds the password to the Logon, onLogon calls GKGOHFetchUtil.requestReport, and fromApp
 * cracks application messages into the typed onMessage overloads. Other handled messages and admin
 * traffic are only logged.
 */
package cn.mitavo.jhf.gws.gkgoh.fetch;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;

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
import quickfix.field.TradeRequestResult;
import quickfix.field.TradeRequestStatus;
import quickfix.fix44.BusinessMessageReject;
import quickfix.fix44.Heartbeat;
import quickfix.fix44.Logon;
import quickfix.fix44.Logout;
import quickfix.fix44.MessageCracker;
import quickfix.fix44.ResendRequest;
import quickfix.fix44.TestRequest;
import quickfix.fix44.TradeCaptureReport;
import quickfix.fix44.TradeCaptureReportAck;
import quickfix.fix44.TradeCaptureReportRequest;
import quickfix.fix44.TradeCaptureReportRequestAck;

public class GKGOHFetch extends MessageCracker implements Application {

	private static Log	log;
	/**
	 * Shared instance created once in the static block below; startUp passes this same object to
	 * the initiator.
	 */
	private static GKGOHFetch inst;
	private GKGOHFetchInitiator initiator = new GKGOHFetchInitiator();
	
	public static GKGOHFetch getInstance(){
		return inst;
	}
	
	static {
		log = LogUtil.getLog(GKGOHFetch.class);
		inst = new GKGOHFetch();
	}
	
	/**
	 * Must be set by startUp before any TradeCaptureReport arrives, because that onMessage
	 * overload casts and uses it directly.
	 */
	private IMessageCallback tradeCallback = null;

	public void startUp() {
		log.info(" [ GKGOH Fectch Initiator Starting ... ] ");
		// TRADE_COUNT from GKGOHFetchProperty is passed unchanged to the AsynchCallback
		// constructor.
		tradeCallback = new GKGOHFetchCallback(GKGOHFetchProperty.TRADE_COUNT);
		// The application must be set before initiator.startUp, because SocketInitiator is
		// constructed with it there.
		initiator.setApp(inst);
		initiator.startUp();
		log.info(" [ GKGOH Fectch Initiator OK   ] ");
	}
	
	public void shutDown() {
		System.out.println("GKGOH Fectch Shuting Down ...");
		initiator.close();
	}

	public void onMessage(TradeCaptureReportRequest message, SessionID sessionID) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {
		log.info("receive Message 1 :" + message);
	}

	public void onMessage(TradeCaptureReportRequestAck message, SessionID sessionID) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {
		log.info("[ TradeCaptureReportRequestAck Received ] :" + message);
		TradeRequestResult trr = new TradeRequestResult();
		TradeRequestStatus trs = new TradeRequestStatus();
		// Success requires both TradeRequestResult and TradeRequestStatus to be 0 (Successful and
		// Accepted in FIX 4.4). getField throws FieldNotFound if either tag is absent, and that
		// exception propagates out of the cracker.
		if (message.getField(trr).getValue() == 0 && message.getField(trs).getValue() == 0) {
			log.info("[ Receive a Successful TradeCaptureReportRequestAck  ]  a successful request has been made :"
					+ message);
		} else {
			log.info("[ Receive Not Successful TradeCaptureReportRequestAck ]" + message.getField(trr).getValue()
					+ " but SUCCESSFUL=" + 0 + ",TradeRequestStatus:" + message.getField(trs).getValue()+" but ACCEPTED=" + 0+ ",MSG:"
					+ message);
		}
	}

	public void onMessage(TradeCaptureReport message, SessionID sessionID) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {
		// The report is passed to the AsynchCallback created in startUp;
		// GKGOHFetchCallback.dealItem is where such reports are stored and acknowledged.
		log.info("[ TradeCaptureReport Received ] :" + message);
		((AsynchCallback)tradeCallback).enQueue(message);
	}

	public void onMessage(TradeCaptureReportAck message, SessionID sessionID) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {
		log.error(" Server Side Fire This Method  4 :" + message);
	}

	public void onMessage(BusinessMessageReject message, SessionID sessionID) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {
		log.info("receive Message BusinessMessageReject :" + message);
	}
	
	@Override
	public void fromAdmin(Message message, SessionID sessionId) throws FieldNotFound, IncorrectDataFormat,
			IncorrectTagValue, RejectLogon {
		if (message instanceof Logon) {
			log.info("fromAdmin Message - type [ Logon         ] ");
		} else if (message instanceof Heartbeat) {
			log.info("fromAdmin Message - type [ Heartbeat     ] ." + message.toXML());
		} else if (message instanceof ResendRequest) {
			log.info("fromAdmin Message - type [ ResendRequest ] ." + message.toXML());
		} else if (message instanceof TestRequest) {
			log.info("fromAdmin Message - type [ TestRequest   ] ." + message.toXML());
		} else if (message instanceof Logout) {
			log.info("fromAdmin Message - type [ Logout        ] ." + message.toXML());
		}
	}
	

	@Override
	public void fromApp(Message message, SessionID sessionId) throws FieldNotFound, IncorrectDataFormat,
			IncorrectTagValue, UnsupportedMessageType {
		log.info("receive Message 6 :" + message);
		// The cast assumes every application message is FIX 4.4. crack44 then dispatches to the
		// matching onMessage overload, and a type with no overload raises UnsupportedMessageType.
		crack44((quickfix.fix44.Message) message, sessionId);
	}

	@Override
	public void toAdmin(Message message, SessionID sessionId) {
		try {
			if (message instanceof Logon) {
				log.info("[ toAdmin Message - type  'LOGON'  ]  " + "set password : 554=******"
						+ "," + message.toString());
				// Tag 554 is the FIX Password field. It is set after the log line, so the logged
				// message text does not include the password.
				message.setString(554, GKGOHFetchProperty.PASSWORD);
			}
		} catch (Exception e) {
			log.error("Failed to determine message type", e);
		}
	}
	
	@Override
	public void toApp(Message message, SessionID sessionId) throws DoNotSend {
		log.info("toApp Message : " + message.toString());
	}
	
	/* (non-Javadoc)
	 * @see quickfix.Application#onCreate(quickfix.SessionID)
	 */
	@Override
	public void onCreate(SessionID sessionId) {
		log.info("[ onCreate session Message ] : SessionID=" + sessionId);
		// QuickFIX/J calls onCreate when the session is created, before logon, so the ID is
		// recorded before any report traffic.
		GKGOHFetchUtil.setStreamSessionID(sessionId);
		log.info("Session established with " + sessionId.toString() + ",TargetCompID:" + sessionId.getTargetCompID());
	}

	/* (non-Javadoc)
	 * @see quickfix.Application#onLogon(quickfix.SessionID)
	 */
	@Override
	public void onLogon(SessionID sessionId) {
		log.info("[ onLogon Message ] ," + "session:" + sessionId.toString());

		try {
			log.info("[ After onLogon Message  ]  , send CaptureReportRequestMessage ....." + sessionId);
			// Runs on every logon, including reconnects; any exception is logged and not rethrown.
			GKGOHFetchUtil.requestReport(sessionId);
			log.info("[ After onLogon Message  ]  , send CaptureReportRequestMessage over." + sessionId);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}

	}

	/* (non-Javadoc)
	 * @see quickfix.Application#onLogout(quickfix.SessionID)
	 */
	@Override
	public void onLogout(SessionID sessionId) {
		log.info("=== [ onLogout Message ] === " + ": " + " session:" + sessionId.toString());
	}
}
