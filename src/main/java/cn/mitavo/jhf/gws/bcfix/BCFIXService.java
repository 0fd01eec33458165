/*
 * Singleton that wires up and tears down the BC FIX gateway. startService starts the BugRate
 * service and SchduleSeason, then creates the JMS rate, quote, trade and status senders and the
 * trade request receiver. It then builds the FIX listener with its five callbacks and starts the
 * initiator last. The message keeper is fetched before the listener is built, because the
 * listener's constructor reads it back through getInstance. endService stops the FIX side first,
 * then the keeper, receivers and senders, and finally clears GWDataLogger. Other classes reach the
 * shared senders, keeper and listener through the getters.
 */
package cn.mitavo.jhf.gws.bcfix;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.bcfix.callback.BCFIXFXTradeCallback;
import cn.mitavo.jhf.gws.bcfix.callback.BCFIXQuoteCancelCallback;
import cn.mitavo.jhf.gws.bcfix.callback.BCFIXRateCallback;
import cn.mitavo.jhf.gws.bcfix.callback.BCFIXStatusCallback;
import cn.mitavo.jhf.gws.bcfix.callback.BCFIXSubscribeCallback;
import cn.mitavo.jhf.gws.bcfix.callback.BCFIXTradeCallback;
import cn.mitavo.jhf.gws.bcfix.common.BCFIXMessageKeeper;
import cn.mitavo.jhf.gws.bcfix.common.BCFIXProperty;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.common.exception.CPConnectException;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.factory.FXMsgTransFactory;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;
import cn.mitavo.jhf.gws.common.fxtrans.FXRateSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXTQSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.service.Serviceable;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.SchduleSeason;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateFactory;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateWorkThread;

import org.apache.commons.logging.Log;

public class BCFIXService implements Serviceable {

	private static BCFIXService _instance;
	private BCFIXMessageKeeper BCFIXControl = null;
	private FXMessageReceiver tradeRequestReceiver = null;
	private FXMessageReceiver quoteRequestReceiver = null;
	private FXTradeSender tradeResponseSender = null;
	private FXTQSender quoteResponseSender = null;
	private FXRateSender rateSender = null;
	private BCFIXFixListener BCFIXListener = null;
	private SimpleSender statusSender = null;
	private BCFIXInitiator initiator = null;
	private BugRateWorkThread bugrate = null;
	
	private static final Log log = LogUtil.getLog(BCFIXService.class);

	private BCFIXService() {
		log.info("Create object of CSService");
	}

	/**
	 * Creates the instance on the first call, so the listener's constructor gets the same object
	 * whose startService is running.
	 */
	public static BCFIXService getInstance() {
		if (_instance == null){
			_instance = new BCFIXService();
		}
		return _instance;
	}

	public void startService() throws GWException {
		log.info("Create MesCSgeSendFactory");
		try {
			// The BugRate service is created first, and endService shuts it down if it exists.
			bugrate = BugRateFactory.initService(PropertiesLoader.getProperties(BCFIXProperty.BugRatePropertiesFile));
			SchduleSeason.getInstance().startUp();
			FXMsgTransFactory fxMessageSendFactory = FXMsgTransFactory.getInstance();
			
			BCFIXControl = BCFIXMessageKeeper.getInstance();
			
			log.info(" 1 Create rateSender");
			rateSender = fxMessageSendFactory.creatRateSender("topic/gwCounterPartyBCFixRateTopic");
			log.info(" 2 Create quoteResponseSender");
			quoteResponseSender = fxMessageSendFactory.creatTQSender();
			log.info(" 3 Create tradeResponseSender");
			tradeResponseSender = fxMessageSendFactory.createTradeSender();
			log.info(" 4 Create CPStatusSender");
			statusSender = fxMessageSendFactory.createStatusSender();
			log.info(" 5 Create tradeRequestReceiver");
			// The receiver name is the counterparty ID followed by Fix, so an ID of X gives XFix.
			tradeRequestReceiver = fxMessageSendFactory.creatDppTradeReceiver(new StringBuilder(String.valueOf(BCFIXProperty.COUNTERPARTY_ID)).append("Fix").toString());
			IMessageCallback tradeRequestCallback = new BCFIXFXTradeCallback(BCFIXProperty.TRADE_COUNT);
			tradeRequestReceiver.addCallback(tradeRequestCallback);
			fxMessageSendFactory = null;
			
			log.info(" 8 Create BCFIX  Listener objcet");
			// Must come after BCFIXControl is set, because the listener reads the keeper from this
			// instance in its constructor.
			BCFIXListener = new BCFIXFixListener();
			log.info(" 9 Create BCFIX initiator objcet");
			
			initiator = new BCFIXInitiator();
			initiator.setApp(BCFIXListener);

			IMessageCallback tradeStatusCallback = new BCFIXStatusCallback();
			BCFIXListener.setStatusCallback(tradeStatusCallback);
			IMessageCallback rateCallback = new BCFIXRateCallback(BCFIXProperty.TRADE_COUNT);
			BCFIXListener.setRateCallback(rateCallback);
			IMessageCallback subscribeCallback = new BCFIXSubscribeCallback();
			BCFIXListener.setSubscribeCallback(subscribeCallback);
			IMessageCallback quoteCancelCallback = new BCFIXQuoteCancelCallback();
			BCFIXListener.setQuoteCancelCallback(quoteCancelCallback);
			IMessageCallback tradeCallback = new BCFIXTradeCallback(BCFIXProperty.TRADE_COUNT);
			BCFIXListener.setTradeCallback(tradeCallback);
			// Sessions start once the callbacks are attached, so the first messages are not lost.
			initiator.startUp();
			
			log.info("-------------Started BCFIX Service-------------");
		} catch (Exception e) {
			log.error("Start up CreditSuisse Service error",e);
			// Any failure, including the IllegalStateException from startUp, is wrapped in
			// GWException. Anything created before the failure stays open until endService is
			// called.
			GWException ex = new GWException(e);
			throw ex;
		}
	}
	public void endService() {
		try {
			log.info("End BCFIX Service");
			log.info(" 1 Destroy initiator");
			// The initiator is stopped first so that no more FIX messages reach the listener while
			// it and the keeper are torn down.
			if (initiator != null) {
				initiator.close();
				initiator = null;
			}
			log.info(" 2 Close the FIX Listener");
			if (BCFIXListener != null) {
				// Stops every callback that was set and drops the listener's reference to the
				// keeper.
				BCFIXListener.colse();
				BCFIXListener = null;
			}
			log.info(" 3 Destroy LBControl");
			if (BCFIXControl != null) {
				BCFIXControl.close();
				BCFIXControl = null;
			}
			log.info(" 4 Destroy tradeRequestReceiver");
			if (tradeRequestReceiver != null) {
				tradeRequestReceiver.close();
				tradeRequestReceiver = null;
			}
			log.info(" 5 Destroy quoteRequestReceiver");
			if (quoteRequestReceiver != null) {
				quoteRequestReceiver.close();
				quoteRequestReceiver = null;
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
			
			if(bugrate != null) {
				bugrate.shutdown();
			}
			
			log.info("10 Clear GWDataLogger");
			GWDataLogger.clear();
			log.info("------------Ended CS Service------------");
		} catch (Exception e) {
			// The first failing step skips all later ones. The error is wrapped and logged but not
			// rethrown.
			CPConnectException cpce = new CPConnectException(e);
			log.error("Shut down CreditSuisse Service error",cpce);
		}
	}

	/**
	 * The getters return null before startService and after endService.
	 */
	public BCFIXMessageKeeper getBCFIXControl() {
		return BCFIXControl;
	}

	public FXRateSender getRateSender() {
		return rateSender;
	}

	public FXTradeSender getTradeResponseSender() {
		return tradeResponseSender;
	}

	public SimpleSender getStatusSender() {
		return statusSender;
	}

	public FXTQSender getQuoteResponseSender() {
		return quoteResponseSender;
	}

	public BCFIXFixListener getBCFIXListener() {
		return BCFIXListener;
	}

	public BugRateWorkThread getBugrate() {
		return bugrate;
	}

}
