/*
 * Process-wide singleton that wires up and tears down the CS gateway. startService creates the
 * bug-rate service, the season schedule, JMS senders for rates, quote and trade responses and
 * status, and the JMS trade request receiver. It then builds the FIX listener with its five
 * callbacks and the initiator that connects to CS. endService releases them in roughly the reverse
 * order, and the getters expose these objects, returning null before startService and after
 * endService.
 */
package cn.mitavo.jhf.gws.cs;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.PropertiesLoader;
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
import cn.mitavo.jhf.gws.cs.callback.CSFXTradeCallback;
import cn.mitavo.jhf.gws.cs.callback.CSQuoteCancelCallback;
import cn.mitavo.jhf.gws.cs.callback.CSRateCallback;
import cn.mitavo.jhf.gws.cs.callback.CSStatusCallback;
import cn.mitavo.jhf.gws.cs.callback.CSSubscribeCallback;
import cn.mitavo.jhf.gws.cs.callback.CSTradeCallback;
import cn.mitavo.jhf.gws.cs.common.CSMessageKeeper;
import cn.mitavo.jhf.gws.cs.common.CSProperty;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateFactory;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateWorkThread;

import org.apache.commons.logging.Log;

/**
 * CreditSuisse Service
 * 
 * 
 */
public class CSService implements Serviceable {

    /**
     * Created lazily by getInstance without locking; CSFixListener reads CSControl through it.
     */
    private static CSService _instance;

    // control variables
    private CSMessageKeeper CSControl = null;

    // receivers
    private FXMessageReceiver tradeRequestReceiver = null;

    private FXMessageReceiver quoteRequestReceiver = null;

    // senders
    private FXTradeSender tradeResponseSender = null;

    private FXTQSender quoteResponseSender = null;

    private FXRateSender rateSender = null;

    private CSFixListener CSListener = null;

    private SimpleSender statusSender = null;

    private CSInitiator initiator = null;
    
    private BugRateWorkThread bugrate = null;
    
    private static final Log log = LogUtil.getLog(CSService.class);

    /**
     * Private, so getInstance is the only way to obtain the service.
     */
    private CSService() {
        log.info("Create object of CSService");
    }

    public static CSService getInstance() {
        if (_instance == null) {
            _instance = new CSService();
        }
        return _instance;
    }

    /**
     * Order matters: CSControl is assigned before CSFixListener is constructed because the
     * listener copies it in its constructor, and every callback is attached before
     * initiator.startUp, so no FIX message reaches an unset callback. Any failure is wrapped in
     * GWException; objects created before it stay in their fields, and endService's null checks
     * let it release them.
     */
    public void startService() throws GWException {

        log.info("Create MesCSgeSendFactory");

        try {
        	// Bug-rate settings come from the properties file named in CSProperty; the returned
        	// thread is shut down in endService.
        	bugrate = BugRateFactory.initService(PropertiesLoader.getProperties(CSProperty.BugRatePropertiesFile));

            SchduleSeason.getInstance().startUp();

            // get message factory
            FXMsgTransFactory fxMessageSendFactory = FXMsgTransFactory
                    .getInstance();

            // create control object
            CSControl = CSMessageKeeper.getInstance();

            // create rate Sends
            log.info(" 1 Create rateSender");
            // Rates are published on the CS-specific topic; the other senders use the factory's
            // defaults.
            rateSender = fxMessageSendFactory.creatRateSender("topic/gwCounterPartyCSRateTopic");

            // create ordersender
            log.info(" 2 Create quoteResponseSender");
            quoteResponseSender = fxMessageSendFactory.creatTQSender();

            log.info(" 3 Create tradeResponseSender");
            tradeResponseSender = fxMessageSendFactory.createTradeSender();

            log.info(" 4 Create CPStatusSender");
            statusSender = fxMessageSendFactory.createStatusSender();

            // create orderReceiver
            log.info(" 5 Create tradeRequestReceiver");
            // The receiver is identified by the counterparty id with a Fix suffix; incoming trade
            // requests go to CSFXTradeCallback.
            tradeRequestReceiver = fxMessageSendFactory.creatDppTradeReceiver(CSProperty.COUNTERPARTY_ID + "Fix");

            // Build callback object
            IMessageCallback tradeRequestCallback = new CSFXTradeCallback(CSProperty.TRADE_COUNT);
            
            // Add callback to tradeRequestReceiver
            tradeRequestReceiver.addCallback(tradeRequestCallback);

            // Only clears the local reference to the singleton factory.
            fxMessageSendFactory = null;

            // create CS Fix listener
            log.info(" 8 Create CS  Listener objcet");
             
            CSListener = new CSFixListener();
            
            // create Fix initiator and set CS listener on it.
            log.info(" 9 Create Fix initiator objcet");
            // The listener is set on the initiator before its callbacks are added, which works
            // because startUp, which hands the listener to QuickFIX/J, runs after them.
            initiator = new CSInitiator();

            initiator.setApp(CSListener);
            
         // Build status callback object
            IMessageCallback tradeStatusCallback = new CSStatusCallback();
            
            // Add status callback to CS listener
            CSListener.setStatusCallback(tradeStatusCallback);
            
            // Build callback object
            IMessageCallback rateCallback = new CSRateCallback(CSProperty.TRADE_COUNT);
            
            // Add rate callback to CS listener
            CSListener.setRateCallback(rateCallback);
            
            // Build callback object
            IMessageCallback subscribeCallback = new CSSubscribeCallback();
            
            // Add subscribe callback to CS listener
            CSListener.setSubscribeCallback(subscribeCallback);
            
            // Build callback object
            IMessageCallback quoteCancelCallback = new CSQuoteCancelCallback();
            
            // Add quote cancel callback to CS listener
            CSListener.setQuoteCancelCallback(quoteCancelCallback);
            
            // Build callback object
            IMessageCallback tradeCallback = new CSTradeCallback(CSProperty.TRADE_COUNT);
            
            // Add trade callback to CS listener
            CSListener.setTradeCallback(tradeCallback);
            
            // start CS initiator once the callbacks are attached
            initiator.startUp();
            
            // Reached only if the initiator started; startUp throws IllegalStateException on
            // failure, which the catch turns into GWException.
            log.info("-------------Started CS Service-------------");

        } catch (Exception e) {
        	log.error("Start up CreditSuisse Service error", e);
            GWException ex = new GWException(e);
            throw ex;
        }
    }

    /**
     * The initiator is stopped first, so no further FIX callbacks arrive while the listener's
     * callbacks are stopped and CSControl is closed; the JMS receivers, the senders and the
     * bug-rate service follow. Each field is null-checked and cleared, so a second call, or a call
     * after a failed start, only handles what exists. An exception stops the remaining steps and
     * is logged as CPConnectException, never thrown.
     */
    public void endService() {
        try {
            log.info("End CS Service");
            log.info(" 1 Destroy initiator");
            if (initiator != null) {
                initiator.close();
                initiator = null;
            }
            log.info(" 2 Close the FIX Listener");
            if (CSListener != null) {
                CSListener.colse();
                CSListener = null;
            }

            log.info(" 3 Destroy LBControl");
            if (CSControl != null) {
                // CSControl is closed only after the listener's callbacks have been told to stop.
                CSControl.close();
                CSControl = null;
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
            
            // shutdown runs only when startService got as far as creating the bug-rate service.
            if (bugrate != null){
            	bugrate.shutdown();
            }
            
            log.info("10 Clear GWDataLogger");
            // Runs last, after all senders and receivers are closed.
            GWDataLogger.clear();
            log.info("------------Ended CS Service------------");
        } catch (Exception e) {
            CPConnectException cpce = new CPConnectException(e);
            log.error("Shut down CreditSuisse Service error", cpce);
        }
    }

    // getters for key control objects
    public CSMessageKeeper getCSControl() {
        return CSControl;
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
    
    public CSFixListener getGSListener() {
        return CSListener;
    }

	public BugRateWorkThread getBugrate() {
		return bugrate;
	}

 
}
