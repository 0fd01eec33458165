/*
 * Runs the mock counterparty gateway as a lazily created singleton. startService builds message
 * senders and request receivers from FXMsgTransFactory and attaches the mock callbacks, configured
 * from MockProperty. It then connects the mock API, subscribes the spot pairs and, optionally,
 * starts timed rate tasks. endService tears the same pieces down, nulling each field it closes so
 * that it tolerates a partial start and a second call. Components are held in fields so that other
 * code can reach the senders through the getters, which return null before a start and after an
 * end.
 */
package cn.mitavo.jhf.gws.mock;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.util.DataLogger;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.common.exception.CPConnectException;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.factory.FXMsgTransFactory;
import cn.mitavo.jhf.gws.common.fxtrans.AdminMessageReceiver;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;
import cn.mitavo.jhf.gws.common.fxtrans.FXRateSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXTQSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.service.Serviceable;
import cn.mitavo.jhf.gws.mock.callback.MockFXAdminCallback;
import cn.mitavo.jhf.gws.mock.callback.MockFXRFQQuoteCallback;
import cn.mitavo.jhf.gws.mock.callback.MockFXTradeCallback;
import cn.mitavo.jhf.gws.mock.callback.MockRateCallback;
import cn.mitavo.jhf.gws.mock.callback.MockStatusCallback;
import cn.mitavo.jhf.gws.mock.callback.MockSubscribeCallback;

import java.util.List;

import org.apache.commons.logging.Log;

import ratesapi.fx.FxApiListener;

/**
 * MockService
 *
 */
public class MockService implements Serviceable {
	// Instance
	private static MockService _instance;
	// Task
	private MockGenerateRate[] task;
	// Mock API Control Data, to keep Mock API Data
	private MockAPIControlData apiControlData = null;
	// Logger
	private static final Log log = LogUtil.getLog(MockService.class);

	// Connect, Subscribe and Unsubscribe Price Feed Mock API
	private MockAPIControl MockControl = null;
	// Receive trade request from FX Aggregation, the trade will be booked in
	// Mock
	private FXMessageReceiver tradeRequestReceiver = null;
	// Receive quote request request from FX Aggregation, the quote request will
	// be book in Mock
	private FXMessageReceiver RFQQuoteRequestReceiver = null;
	// Receive admin request from FX Aggregation
	private AdminMessageReceiver adminRequestReceiver = null;

	// Send trade response from Mock to FX Aggregation
	private FXTradeSender tradeResponseSender = null;
	// Send quotes response from Mock to FX Aggregation
	private FXTQSender quoteResponseSender = null;
	// Send spot quotes from Mock to FX Aggregation
	private FXRateSender rateSender = null;
	// Mock API listener for price feed and callback
	private MockAPIListener MockListener = null;
	// Send Mock connect and disconnect status to FX Aggregation
	private SimpleSender statusSender = null;

	/**
	 * constructor
	 */
	private MockService() {
		log.info("Create object of MockService");
	}

	/**
	 * get the instance of MockService
	 * 
	 * @return MockService
	 */
	public static synchronized MockService getInstance() {
		// Synchronized so that concurrent first calls create only one instance; nothing is started
		// until startService is called.
		if (_instance == null) {
			_instance = new MockService();
		}
		return _instance;
	}

	/**
	 * startService
	 * 
	 * @see cn.mitavo.jhf.gws.common.service.Serviceable#startService()
	 */
	public void startService() throws GWException {
		log.info("Create MessageSendFactory");
		try {
			// Main Session
			DbSessionFactory.beginTransaction(100);
			// Each session key is begun and committed at once with no work in between, so a
			// database failure surfaces here and aborts the start before any messaging is set up.
			DbSessionFactory.commitTransaction(100);
			System.out.println("Main Session Creatied!");
			// Unique Session
			DbSessionFactory.beginTransaction(300);
			DbSessionFactory.commitTransaction(300);
			System.out.println("Unique Session Creatied!");
			log.info(" 1 Create Mock apiControlData object");
			// Fetched first because endService later needs it to decide whether to disconnect.
			apiControlData = MockAPIControlData.getInstance();
			// Create FXMsgTransFactory
			FXMsgTransFactory messageSendFactory = FXMsgTransFactory.getInstance();
			log.info(" 2 Create rateSender");
			// The rate sender is bound to a fixed topic name, while the other senders are created
			// without a destination.
			rateSender = messageSendFactory.creatRateSender("topic/gwCounterPartyMOCKRateTopic");
			log.info(" 3 Create quoteResponseSender");
			quoteResponseSender = messageSendFactory.creatTQSender();
			log.info(" 4 Create tradeResponseSender");
			tradeResponseSender = messageSendFactory.createTradeSender();
			log.info(" 5 Create CPStatusSender");
			statusSender = messageSendFactory.createStatusSender();

			log.info(" 6 Create tradeRequestReceiver");
			// This is the first use of MockProperty here. If its static initializer fails, it
			// calls endService on this same instance, closing the senders created above, and
			// throws ExceptionInInitializerError, which as an Error passes all three catch blocks
			// below.
			tradeRequestReceiver = messageSendFactory.creatDppTradeReceiver(MockProperty.COUNTERPARTY_ID);
			// Each callback takes its count setting from MockProperty, which is fully loaded by
			// this point.
			IMessageCallback tradeRequestCallback = new MockFXTradeCallback(MockProperty.TRADE_COUNT);
			tradeRequestReceiver.addCallback(tradeRequestCallback);

			log.info(" 7 Creat QuoteRequestReceiver");
			RFQQuoteRequestReceiver = messageSendFactory.creatTqReceiver(MockProperty.COUNTERPARTY_ID);
			IMessageCallback TqCallback = new MockFXRFQQuoteCallback(MockProperty.TQ_COUNT);
			RFQQuoteRequestReceiver.addCallback(TqCallback);

			log.info(" 8 Create adminRequestReceiver");
			adminRequestReceiver = messageSendFactory.creatAdminReceiver();
			IMessageCallback adminRequestCallback = new MockFXAdminCallback(MockProperty.ADMIN_COUNT);
			adminRequestReceiver.addCallback(adminRequestCallback);

			log.info("Destroy messageSendFactory");
			messageSendFactory = null;

			log.info(" 9 Create Mock API Listener objcet");
			MockListener = new MockAPIListener();
			IMessageCallback rateCallback = new MockRateCallback();
			MockListener.setRateCallback(rateCallback);
			IMessageCallback statusCallback = new MockStatusCallback();
			MockListener.setStatusCallback(statusCallback);
			// The subscribe callback is given the number of CP pairs, the same list subscribed in
			// step 11.
			IMessageCallback subscribeCallback = new MockSubscribeCallback(MockProperty.getCpPairList().size());
			MockListener.setSubscribeCallback(subscribeCallback);

			log.info(" 10 Connect to Mock");
			MockControl = new MockAPIControl();
			// All listener callbacks are attached before the connection is made; a failed connect
			// is reported as CPConnectException.
			if (!MockControl.connect()) {
				log.error("API connect faild.");
				throw new CPConnectException("API connect faild.");
			}
			log.info(" 11 Mock API subscribe spot");
			MockControl.subscribe(MockProperty.getCpPairList());

			// This is an exact, case-sensitive match: only the text TRUE starts the timed rate
			// tasks, and endService applies the same test before stopping them.
			if (MockProperty.USE_TIME.equals("TRUE")) {
				expandRate(MockProperty.ladderPairList);
			}
			log.info("-------------Started Mock Service-------------");

		} catch (FXMessageException fxme) {
			log.error("Start up Mock Service error", fxme);
			// Rethrown unchanged so callers see the specific type; any other exception is wrapped
			// in GWException below.
			throw fxme;
		} catch (CPConnectException cpce) {
			log.error("Start up Mock Service error", cpce);
			throw cpce;
		} catch (Exception e) {
			log.error("Start up Mock Service error", e);
			GWException ex = new GWException(e);
			throw ex;
		}
	}

	/**
	 * expandRate
	 * 
	 * @param list
	 */
	public void expandRate(Object list) {
		try {
			// new Long throws NumberFormatException for a non-numeric TIME_DELAY; the catch below
			// only logs it, so startService still completes, just without rate tasks.
			long period = (new Long(MockProperty.TIME_DELAY)).longValue();
			List currencyPairList = (List) list;
			int currencyPairCount = currencyPairList.size();
			// The array is sized for all pairs before any task starts. If a constructor or
			// ExecuteTask throws midway, later slots stay null and the earlier tasks keep running.
			task = new MockGenerateRate[currencyPairCount];
			for (int i = 0; i < currencyPairCount; i++) {
				String currencyPair = (String) currencyPairList.get(i);
				task[i] = new MockGenerateRate(currencyPair, period);
				// Every task gets the same period; for example, three ladder pairs and TIME_DELAY
				// 500 give three tasks, each with period 500.
				task[i].ExecuteTask();
			}
		} catch (Exception e) {
			log.error("Subscribe error", e);
		}
	}

	/**
	 * stopExpandRate
	 */
	public void stopExpandRate() {
		// No tasks were created if rate expansion never started
		if (task == null) {
			return;
		}
		for (int i = 0; i < task.length; i++) {
			// Slots can be null when expandRate failed partway through filling the array.
			if (task[i] != null) {
				task[i].stopTask();
			}
		}
	}

	/**
	 * endService
	 * 
	 * @see cn.mitavo.jhf.gws.common.service.Serviceable#endService()
	 */
	public void endService() {
		try {
			log.info("End Mock Service");

			// Any exception from this step or the steps below, including a null USE_TIME, ends
			// teardown at that point; the catch logs it and does not rethrow.
			if (MockProperty.USE_TIME.equals("TRUE")) {
				stopExpandRate();
			}

			log.info(" 1 Close the API Listener");
			if (MockListener != null) {
				MockListener.colse();
				MockListener = null;
			}

			log.info(" 2 Disconnect Mock");
			if (MockControl != null) {
				// Disconnects only while the control data reports an active connection.
				// apiControlData is set before MockControl in startService and cleared after it
				// here, so it is non-null whenever MockControl is.
				if (apiControlData.isConnectOn()) {
					MockControl.disconnect();
				}
				MockControl = null;
			}

			// Destroy tradeRequestReceiver
			log.info(" 3 Destroy tradeRequestReceiver");
			if (tradeRequestReceiver != null) {
				// Each component is closed and then nulled, so a later endService call skips it.
				tradeRequestReceiver.close();
				tradeRequestReceiver = null;
			}
			log.info(" 4 Destroy RFQQuoteRequestReceiver");
			if (RFQQuoteRequestReceiver != null) {
				RFQQuoteRequestReceiver.close();
				RFQQuoteRequestReceiver = null;
			}
			log.info(" 5 Destroy adminRequestReceiver");
			if (adminRequestReceiver != null) {
				adminRequestReceiver.close();
				adminRequestReceiver = null;
			}
			log.info(" 6 Destroy tradeResponseSender");
			if (tradeResponseSender != null) {
				tradeResponseSender.close();
				tradeResponseSender = null;
			}
			log.info(" 7 Destroy CPStatusSender");
			if (statusSender != null) {
				statusSender.close();
				statusSender = null;
			}
			log.info(" 8 Destroy quoteResponseSender");
			if (quoteResponseSender != null) {
				quoteResponseSender.close();
				quoteResponseSender = null;
			}
			log.info(" 9 Destroy rateSender");
			if (rateSender != null) {
				rateSender.close();
				rateSender = null;
			}
			log.info(" 10 Clear Mock API Control Data object");
			if (apiControlData != null) {
				// Cleared after disconnect has read its connection flag.
				apiControlData.clear();
				apiControlData = null;
			}

			log.info(" 11 Clear DataLogger");
			DataLogger.clear();
			log.info("------------Ended Mock Service------------");
		} catch (Exception e) {
			// Failures are wrapped and logged only, so endService never throws an Exception; this
			// lets MockProperty call it from a failed initializer and still throw its own error.
			CPConnectException cpce = new CPConnectException(e);
			log.error("Shut down Mock Service error", cpce);
		}
	}

	/**
	 * get the instance of MockAPIControl
	 * 
	 * @return MockAPIControl
	 */
	public MockAPIControl getMockControl() {
		// Returns null before startService reaches step 10 and after endService.
		return MockControl;
	}

	/**
	 * get the instance of MockListener
	 * 
	 * @return FxApiListener
	 */
	public FxApiListener getMockListener() {
		// Exposed through the FxApiListener type.
		return MockListener;
	}

	/**
	 * get the instance of rateSender
	 * 
	 * @return FXRateSender
	 */
	public FXRateSender getRateSender() {
		return rateSender;
	}

	/**
	 * get the instance of tradeResponseSender
	 * 
	 * @return FXTradeSender
	 */
	public FXTradeSender getTradeResponseSender() {
		return tradeResponseSender;
	}

	/**
	 * get the instance of statusSender
	 * 
	 * @return SimpleSender
	 */
	public SimpleSender getStatusSender() {
		return statusSender;
	}

	/**
	 * get the instance of quoteResponseSender
	 * 
	 * @return FXTQSender
	 */
	public FXTQSender getQuoteResponseSender() {
		return quoteResponseSender;
	}
}
