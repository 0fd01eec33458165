/*
 * Starts and stops the GS FIX gateway as one shared instance. startService builds the parts in a
 * fixed order: the bug-rate worker, the schedule, the message keeper, four JMS senders, and two
 * request receivers, each with its callback. It then builds the FIX listener and the initiator,
 * and the FIX session opens last. The callback classes call getInstance() and read the keeper and
 * senders through the getters, so those fields must be set before any callback is constructed.
 * endService closes the FIX session first, then the keeper, receivers and senders, and clears each
 * field as it goes.
 */
package cn.mitavo.jhf.gws.gsfix;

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
import cn.mitavo.jhf.gws.gsfix.callback.GSFXRFQQuoteCallback;
import cn.mitavo.jhf.gws.gsfix.callback.GSFXTradeCallback;
import cn.mitavo.jhf.gws.gsfix.callback.GSQuoteCancelCallback;
import cn.mitavo.jhf.gws.gsfix.callback.GSRateCallback;
import cn.mitavo.jhf.gws.gsfix.callback.GSSubscribeCallback;
import cn.mitavo.jhf.gws.gsfix.callback.GSTradeCallback;
import cn.mitavo.jhf.gws.gsfix.common.GSMessageKeeper;
import cn.mitavo.jhf.gws.gsfix.common.GSProperty;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateFactory;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateWorkThread;

import org.apache.commons.logging.Log;

/**
 * Every field stays null until startService reaches its step, and becomes null again once
 * endService closes it.
 */
public class GSService implements Serviceable {
    
    /**
     * Created on the first getInstance call and never reset, so a later startService after
     * endService reuses this object.
     */
    private static GSService _instance;

    /**
     * Shared state read by the FIX callbacks: subscription IDs, retry counts, the last bid and ask
     * quotes, and the connection flag.
     */
    private GSMessageKeeper GSControl = null;

    /**
     * Receives trade requests on the destination named COUNTERPARTY_ID plus "Fix";
     * GSFXTradeCallback handles them.
     */
    private FXMessageReceiver tradeRequestReceiver = null;

    private FXMessageReceiver quoteRequestReceiver = null;

    private FXTradeSender tradeResponseSender = null;
    
    private FXTQSender quoteResponseSender = null;

    /**
     * Publishes counterparty spot rates; GSRateCallback sends through it by way of
     * getRateSender().
     */
    private FXRateSender rateSender = null;

    /**
     * Holds the rate, subscribe, quote-cancel and trade callbacks set in startService.
     */
    private GSFixListener GSListener = null;

    private SimpleSender statusSender = null;

    /**
     * Owns the FIX session; GSListener is set as its app.
     */
    private GSInitiator initiator = null;
    
    /**
     * Rate-check worker built from the properties file named by GSProperty.BugRatePropertiesFile.
     */
    private BugRateWorkThread bugrate = null;
    private static final Log log = LogUtil.getLog(GSService.class);

    private GSService() {
        log.info("Create object of GSService");
    }

    /**
     * The first call creates the instance and later calls return the same object.
     */
    public static GSService getInstance() {
        if (_instance == null)
            _instance = new GSService();
        return _instance;
    }

    @SuppressWarnings("static-access")
    @Override
    public void startService() throws GWException {
        log.info("Create MesGSgeSendFactory");
        try {
        	// This is the first step, so a failure here aborts startup before any JMS or FIX
        	// object is created.
        	this.bugrate = BugRateFactory.initService(PropertiesLoader.getProperties(GSProperty.BugRatePropertiesFile));
            SchduleSeason.getInstance().startUp();
            FXMsgTransFactory fxMessageSendFactory = FXMsgTransFactory.getInstance();

            // Must be set before any callback below is built: their constructors read it through
            // getGSControl(), and an assignment made later would leave them holding null.
            GSControl = GSMessageKeeper.getInstance();

            log.info(" 1 Create rateSender");
            // Rates are published on this fixed topic name.
            rateSender = fxMessageSendFactory
                    .creatRateSender("topic/gwCounterPartyGSRateTopic");

            log.info(" 2 Create quoteResponseSender");
            quoteResponseSender = fxMessageSendFactory.creatTQSender();

            log.info(" 3 Create tradeResponseSender");
            tradeResponseSender = fxMessageSendFactory.createTradeSender();

            log.info(" 4 Create CPStatusSender");
            statusSender = fxMessageSendFactory.createStatusSender();

            log.info(" 5 Create tradeRequestReceiver");
            // Both request receivers are keyed by COUNTERPARTY_ID with "Fix" appended, and each
            // gets one callback sized by TRADE_COUNT or TQ_COUNT.
            tradeRequestReceiver = fxMessageSendFactory.creatDppTradeReceiver(GSProperty.COUNTERPARTY_ID
                    + "Fix");
            IMessageCallback tradeRequestCallback = new GSFXTradeCallback(GSProperty.TRADE_COUNT);
            tradeRequestReceiver.addCallback(tradeRequestCallback);

            log.info(" 6 Create quoteRequestReceiver");
            quoteRequestReceiver = fxMessageSendFactory.creatTqReceiver(GSProperty.COUNTERPARTY_ID + "Fix");
            IMessageCallback tqCallback = new GSFXRFQQuoteCallback(GSProperty.TQ_COUNT);
            quoteRequestReceiver.addCallback(tqCallback);

            fxMessageSendFactory = null;

            log.info(" 8 Create GS  Listener objcet");
            GSListener = new GSFixListener();

            log.info(" 9 Create Fix initiator objcet");
            initiator = new GSInitiator();
            // This only binds the listener; no FIX message flows until initiator.startUp() below.
            initiator.setApp(GSListener);

           
            // GSRateCallback and GSTradeCallback take TRADE_COUNT, while the subscribe and
            // quote-cancel callbacks take no count.
            IMessageCallback rateCallback = new GSRateCallback(GSProperty.TRADE_COUNT);
            GSListener.setRateCallback(rateCallback);

            IMessageCallback subscribeCallback = new GSSubscribeCallback();
            GSListener.setSubscribeCallback(subscribeCallback);

            IMessageCallback quoteCancelCallback = new GSQuoteCancelCallback();
            GSListener.setQuoteCancelCallback(quoteCancelCallback);
            
            IMessageCallback tradeCallback = new GSTradeCallback(GSProperty.TRADE_COUNT);
            GSListener.setTradeCallback(tradeCallback);
            // The FIX session starts once the listener's callbacks are set.
            initiator.startUp();

            log.info("-------------Started GS Service-------------");
        } catch (Exception e) {
            // Any failure, checked or unchecked, is logged and rethrown as GWException. Fields set
            // by earlier steps stay set, and endService closes whichever ones are non-null.
            log.error("Start up GoldmanSachs Service error", e);
            GWException ex = new GWException(e);

            throw ex;
        }
    }

    /**
     * The FIX session is closed first, so no new inbound messages arrive while the keeper,
     * receivers and senders shut down. Each field is nulled after close, so a repeated call skips
     * it. Each step has its own try: an exception in one close is logged and the later steps
     * still run.
     */
    public void endService() {
        log.info("End GS Service");
        log.info(" 1 Destroy initiator");
        try {
            if (initiator != null) {
                initiator.close();
                initiator = null;
            }
        } catch (Exception e) {
            log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
        }

        log.info(" 2 Close the FIX Listener");
        try {
            if (GSListener != null) {
                GSListener.colse();
                GSListener = null;
            }
        } catch (Exception e) {
            log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
        }

        log.info(" 3 Destroy LBControl");
        try {
            if (GSControl != null) {
                GSControl.close();
                GSControl = null;
            }
        } catch (Exception e) {
            log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
        }

        log.info(" 4 Destroy tradeRequestReceiver");
        try {
            if (tradeRequestReceiver != null) {
                tradeRequestReceiver.close();
                tradeRequestReceiver = null;
            }
        } catch (Exception e) {
            log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
        }

        log.info(" 5 Destroy quoteRequestReceiver");
        try {
            if (quoteRequestReceiver != null) {
                quoteRequestReceiver.close();
                quoteRequestReceiver = null;
            }
        } catch (Exception e) {
            log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
        }

        log.info(" 6 Destroy tradeResponseSender");
        try {
            if (tradeResponseSender != null) {
                tradeResponseSender.close();
                tradeResponseSender = null;
            }
        } catch (Exception e) {
            log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
        }

        log.info(" 7 Destroy CPStatusSender");
        try {
            if (statusSender != null) {
                statusSender.close();
                statusSender = null;
            }
        } catch (Exception e) {
            log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
        }

        log.info(" 8 Destroy quoteResponseSender");
        try {
            if (quoteResponseSender != null) {
                quoteResponseSender.close();
                quoteResponseSender = null;
            }
        } catch (Exception e) {
            log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
        }

        log.info(" 9 Destroy rateSender");
        try {
            if (rateSender != null) {
                rateSender.close();
                rateSender = null;
            }
        } catch (Exception e) {
            log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
        }
        try {
            if(bugrate!=null){
            	bugrate.shutdown();
            }
        } catch (Exception e) {
            log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
        }

        log.info("10 Clear GWDataLogger");
        try {
            // Runs on every call, after all connections above have been closed.
            GWDataLogger.clear();
        } catch (Exception e) {
            log.error("Shut down GoldmanSachs Service error", new CPConnectException(e));
        }

        log.info("------------Ended GS Service------------");
    }

    /**
     * Returns null before startService and after endService; a callback constructed at those times
     * holds null.
     */
    public GSMessageKeeper getGSControl() {
        return GSControl;
    }

    /**
     * GSRateCallback reads this for every rate that passes the bug-rate check, so it must stay set
     * while rates arrive.
     */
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

    public GSFixListener getGSListener() {
        return GSListener;
    }

	
	public BugRateWorkThread getBugrate() {
		return bugrate;
	}
    
}
