/*
 * Runs the lifecycle of the SAXO gateway; getInstance returns one lazily created service through
 * which other classes reach its senders, message keeper and FIX listener. startService builds
 * everything in a fixed order: bug rate checking and schedulers first, then the message keeper,
 * the outbound rate, quote, trade and status senders, and the inbound trade and quote request
 * receivers with their callbacks. The FIX listener and initiator come last, and the FIX connection
 * is opened only after that. endService tears these down, FIX side first, and then clears the data
 * logger.
 */
package cn.mitavo.jhf.gws.sa;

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
import cn.mitavo.jhf.gws.sa.callback.SAFXRFQQuoteCallback;
import cn.mitavo.jhf.gws.sa.callback.SAFXTradeCallback;
import cn.mitavo.jhf.gws.sa.callback.SAQuoteCancelCallback;
import cn.mitavo.jhf.gws.sa.callback.SARateCallback;
import cn.mitavo.jhf.gws.sa.callback.SAStatusCallback;
import cn.mitavo.jhf.gws.sa.callback.SASubscribeCallback;
import cn.mitavo.jhf.gws.sa.callback.SATradeCallback;
import cn.mitavo.jhf.gws.sa.common.SAMessageKeeper;
import cn.mitavo.jhf.gws.sa.common.SAProperty;
import cn.mitavo.jhf.gws.sa.cron.SAXOSeason;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateFactory;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateWorkThread;

import org.apache.commons.logging.Log;

/**
 * Description: SA Gateway Service Central Class. <br>
 */

public class SAService implements Serviceable {

    private static SAService _instance;

    private SAMessageKeeper saControl = null;

    private FXMessageReceiver tradeRequestReceiver = null;

    private FXMessageReceiver quoteRequestReceiver = null;

    private FXTradeSender tradeResponseSender = null;

    private FXTQSender quoteResponseSender = null;

    private FXRateSender rateSender = null;
    
    private SAFixListener saListener = null;

    private SimpleSender statusSender = null;
    
    private SAInitiator initiator = null;
    
    private BugRateWorkThread bugrate = null;
    
    private static final Log log = LogUtil.getLog(SAService.class);

    /**
     * Constructor
     */
    private SAService() {
        log.info("Create object of SAService");
    }

    /**
     * Get SAService instance
     */
    public static SAService getInstance() {
        // Created on the first call and reused afterwards; the listener calls this in its own
        // constructor to reach the message keeper.
        if (_instance == null) {
            _instance = new SAService();
        }
        return _instance;
    }

    /**
     * Start the SA service.
     */
    public void startService() throws GWException {

        log.info("Create MessageSendFactory");
        try {
        	// Starts bug rate checking from the properties file named in SAProperty; endService
        	// shuts its thread down.
        	this.bugrate = BugRateFactory.initService(PropertiesLoader.getProperties(SAProperty.BugRatePropertiesFile));
            
        	/** 初始化任务调度*/
        	SchduleSeason.getInstance().startUp();
        	// SAXO 定时订阅, RFQ, 登出
        	SAXOSeason.getInstance().startUp();
        	
            // Factory that creates every sender and receiver below; the local reference is dropped
            // once they all exist.
            FXMsgTransFactory fxMessageSendFactory = FXMsgTransFactory.getInstance();

            // Must be set before the listener is built in step 8, because SAFixListener reads it
            // from this service in its constructor.
            this.saControl = SAMessageKeeper.getInstance();
            
            /** TradeReceiver and Sender */
            log.info(" 1 Create rateSender");
            // The rate sender publishes to this topic.
            this.rateSender = fxMessageSendFactory.creatRateSender("topic/gwCounterPartySARateTopic");
            
            log.info(" 2 Create quoteResponseSender");
            this.quoteResponseSender = fxMessageSendFactory
                .creatTQSender();

            log.info(" 3 Create tradeResponseSender");
            this.tradeResponseSender = fxMessageSendFactory.createTradeSender();

            log.info(" 4 Create CPStatusSender");
            this.statusSender = fxMessageSendFactory.createStatusSender();

            log.info(" 5 Create tradeRequestReceiver");
            // Incoming trade and quote requests for this counterparty go to callbacks built with
            // counts from SAProperty.
            this.tradeRequestReceiver = fxMessageSendFactory.creatDppTradeReceiver(SAProperty.COUNTERPARTY_ID);
            IMessageCallback tradeRequestCallback = new SAFXTradeCallback(SAProperty.TRADE_COUNT);
            this.tradeRequestReceiver.addCallback(tradeRequestCallback);

            log.info(" 6 Create quoteRequestReceiver");
            this.quoteRequestReceiver = fxMessageSendFactory.creatTqReceiver(SAProperty.COUNTERPARTY_ID);
            IMessageCallback tqCallback = new SAFXRFQQuoteCallback(SAProperty.TQ_COUNT);
            this.quoteRequestReceiver.addCallback(tqCallback);

            fxMessageSendFactory = null;

            log.info(" 8 Create sa  Listener objcet");
            this.saListener = new SAFixListener();

            log.info(" 9 Create Fix initiator objcet");
            this.initiator = new SAInitiator();
            // The listener must be set before startUp, because the socket initiator is built with
            // it.
            this.initiator.setApp(this.saListener);

            // Rate, subscribe, status, quote cancel and trade callbacks are attached to the
            // listener; the rate and trade ones must be asynchronous callbacks, because the
            // listener queues onto them.
            IMessageCallback rateCallback = new SARateCallback(SAProperty.TRADE_COUNT);
            saListener.setRateCallback(rateCallback);

            IMessageCallback subscribeCallback = new SASubscribeCallback();
            saListener.setSubscribeCallback(subscribeCallback);

            IMessageCallback statusCallback = new SAStatusCallback();
            saListener.setStatusCallback(statusCallback);

            IMessageCallback quoteCancelCallback = new SAQuoteCancelCallback();
            saListener.setQuoteCancelCallback(quoteCancelCallback);

            IMessageCallback tradeCallback = new SATradeCallback(SAProperty.TRADE_COUNT);
            saListener.setTradeCallback(tradeCallback);
            // The FIX connection is started once the callbacks above are attached to the listener.
            this.initiator.startUp();
            
            log.info("-------------Started SAXO Service-------------");
        } catch (Exception e) {
            // A failure in any step above is logged and rethrown as GWException, and the objects
            // already built stay in their fields for endService to close.
            log.error("Start up SA Service error", e);
            GWException ex = new GWException(e);
            throw ex;
        }
    }

    /**
     * End SAService process.
     */
    public void endService() {
        try {
            log.info("End sa Service");

            log.info(" 1 Destroy initiator");
            // Stopping the initiator first ends FIX traffic before the listener's callbacks and
            // the keeper are shut down.
            if (initiator != null) {
                this.initiator.close();
                this.initiator = null;
            }

            log.info(" 2 Close the FIX Listener");
            if (this.saListener != null) {
                // Stops each callback the listener holds and drops its keeper reference.
                this.saListener.colse();
                this.saListener = null;
            }

            log.info(" 3 Destroy LBControl");
            if (this.saControl != null) {
                this.saControl.close();
                this.saControl = null;
            }

            log.info(" 4 Destroy tradeRequestReceiver");
            if (this.tradeRequestReceiver != null) {
                this.tradeRequestReceiver.close();
                this.tradeRequestReceiver = null;
            }
            
            log.info(" 5 Destroy quoteRequestReceiver");
            if (this.quoteRequestReceiver != null) {
                this.quoteRequestReceiver.close();
                this.quoteRequestReceiver = null;
            }

            log.info(" 6 Destroy tradeResponseSender");
            if (this.tradeResponseSender != null) {
                this.tradeResponseSender.close();
                this.tradeResponseSender = null;
            }
            
            log.info(" 7 Destroy CPStatusSender");
            if (this.statusSender != null) {
                this.statusSender.close();
                this.statusSender = null;
            }
            
            log.info(" 8 Destroy quoteResponseSender");
            if (this.quoteResponseSender != null) {
                this.quoteResponseSender.close();
                this.quoteResponseSender = null;
            }
            
            log.info(" 9 Destroy rateSender");
            if (this.rateSender != null) {
                this.rateSender.close();
                this.rateSender = null;
            }
            if(this.bugrate!=null){
            	// Shuts down the bug rate thread started in startService.
            	this.bugrate.shutdown();
            }

            log.info("10 Clear GWDataLogger");
            GWDataLogger.clear();

            log.info("------------Ended SAXO Service------------");
        } catch (Exception e) {
            // An exception in any step skips the steps after it; it is wrapped in
            // CPConnectException and logged, not thrown to the caller.
            CPConnectException cpce = new CPConnectException(e);
            log.error("Shut down SA Service error", cpce);
        }
    }

    /**
     * Return SAMessageKeeper Instance.
     */
    public SAMessageKeeper getSAControl() {
        // Null before startService sets it and after endService clears it.
        return saControl;
    }

    /**
     * return rateSender.
     * 
     * @return FXRateSender rateSender
     */
    public FXRateSender getRateSender() {
        return rateSender;
    }

    /**
     * return tradeResponseSender.
     * 
     * @return FXTradeSender tradeResponseSender
     */
    public FXTradeSender getTradeResponseSender() {
        return tradeResponseSender;
    }
    
    /**
     * return SimpleSender.
     * 
     * @return SimpleSender statusSender
     */
    public SimpleSender getStatusSender() {
        return statusSender;
    }

    /**
     * @return the quoteResponseSender
     */
    public FXTQSender getQuoteResponseSender() {
        return quoteResponseSender;
    }

    /**
     * @return the SA FIX listener
     */
    public SAFixListener getSAListener() {
        return saListener;
    }
    
    /**
     * @return the bug rate work thread
     */
    public BugRateWorkThread getBugrate() {
        return bugrate;
    }
}
