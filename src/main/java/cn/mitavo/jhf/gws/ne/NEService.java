/*
 * Holds the one NE gateway service object, which creates, shares and closes the gateway's
 * messaging pieces. startService builds them in a fixed sequence: the bug-rate worker and
 * schedule, the message keeper, the rate, trade-response and status senders, the trade-request
 * receiver with its callback, and finally the FIX listener and initiator. Callbacks such as
 * NERateCallback reach these pieces through getInstance and the getters, which return null before
 * startService runs and after endService clears them. endService closes every non-null piece,
 * beginning with the initiator.
 */
package cn.mitavo.jhf.gws.ne;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.common.exception.CPConnectException;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.factory.FXMsgTransFactory;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;
import cn.mitavo.jhf.gws.common.fxtrans.FXRateSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.service.Serviceable;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.SchduleSeason;
import cn.mitavo.jhf.gws.ne.callback.NEFXTradeCallback;
import cn.mitavo.jhf.gws.ne.common.NEMessageKeeper;
import cn.mitavo.jhf.gws.ne.common.NEProperty;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateFactory;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateWorkThread;

import org.apache.commons.logging.Log;

public class NEService implements Serviceable {

    private static final Log log = LogUtil.getLog(NEService.class);
    /**
     * Created eagerly when the class loads, and the constructor is private, so getInstance always
     * returns this same object.
     */
    private static NEService _instance = new NEService();
    private NEMessageKeeper NEControl = null;
    private FXMessageReceiver tradeRequestReceiver = null;
    private FXTradeSender tradeResponseSender = null;
    private FXRateSender rateSender = null;
    private NEFixListener neListener = null;
    private SimpleSender statusSender = null;
    private NEInitiator initiator = null;
    private BugRateWorkThread bugrate = null;

    private NEService() {
        log.info("Create object of NEService");
    }
    public static NEService getInstance() {
        return _instance;
    }

    /**
     * Any exception in these steps is logged and rethrown wrapped in GWException; pieces created
     * before the failure stay in their fields, where endService can still close them.
     */
    public void startService() throws GWException {
        log.info("Create MesNEgeSendFactory");
        try {

            // The worker is kept in a field so endService can shut it down and getBugrate can
            // expose it.
            bugrate = BugRateFactory.initService(PropertiesLoader.getProperties(
                    NEProperty.BugRatePropertiesFile));

            SchduleSeason.getInstance().startUp();

            FXMsgTransFactory fxMessageSendFactory = FXMsgTransFactory.getInstance();
            NEControl = NEMessageKeeper.getInstance();

            log.info(" 1 Create rateSender");

            // Rates built by NERateCallback are published on this topic through this sender.
            rateSender = fxMessageSendFactory.creatRateSender("topic/gwCounterPartyNERateTopic");

            log.info(" 2 Create tradeResponseSender");
            tradeResponseSender = fxMessageSendFactory.createTradeSender();
            log.info(" 3 Create CPStatusSender");
            statusSender = fxMessageSendFactory.createStatusSender();

            log.info(" 4 Create tradeRequestReceiver");

            tradeRequestReceiver = fxMessageSendFactory.creatDppTradeReceiver(NEProperty.COUNTERPARTY_ID);
            // Trade requests received for NEProperty.COUNTERPARTY_ID go to this callback, which is
            // given NEProperty.TRADE_COUNT.
            IMessageCallback tradeRequestCallback = new NEFXTradeCallback(NEProperty.TRADE_COUNT);
            tradeRequestReceiver.addCallback(tradeRequestCallback);

            log.info(" 5 Create NE  Listener objcet");
            neListener = new NEFixListener();

            log.info(" 6 Create Fix initiator objcet");
            // The listener is attached before startUp, and the initiator is the last piece
            // started, so the keeper and senders that callbacks read through the getters are
            // already assigned by then.
            initiator = new NEInitiator();
            initiator.setApp(neListener);
            initiator.startUp();

            log.info("-------------Started NE Service-------------");

        } catch (Exception e) {
            log.error("Start up NE Service error", e);
            GWException ex = new GWException(e);
            throw ex;
        }
    }

    /**
     * Each step checks for null, so after a partial start only the pieces that were created are
     * closed. An exception from any close is logged without being rethrown, and the steps after it
     * do not run.
     */
    public void endService() {

        try {
            log.info("End NE Service");
            log.info("  Destroy initiator");
            if (initiator != null) {
                initiator.close();
                initiator = null;
            }
            log.info("  Close the FIX Listener");
            if (neListener != null) {
                neListener.colse();
                neListener = null;
            }
            log.info("  Destroy LBControl");
            if (NEControl != null) {
                NEControl.close();
                NEControl = null;
            }
            log.info("  Destroy tradeRequestReceiver");
            if (tradeRequestReceiver != null) {
                tradeRequestReceiver.close();
                tradeRequestReceiver = null;
            }
            log.info("  Destroy tradeResponseSender");
            if (tradeResponseSender != null) {
                tradeResponseSender.close();
                tradeResponseSender = null;
            }
            log.info("  Destroy CPStatusSender");
            if (statusSender != null) {
                statusSender.close();
                statusSender = null;
            }
            log.info("  Destroy rateSender");
            if (rateSender != null) {
                rateSender.close();
                rateSender = null;
            }
            if (bugrate != null) {
                bugrate.shutdown();
            }
            log.info(" Clear GWDataLogger");
            GWDataLogger.clear();
            log.info("------------Ended NE Service------------");

        } catch (Exception e) {
            CPConnectException cpce = new CPConnectException(e);
            log.error("Shut down GoldmanSachs Service error", cpce);
        }
    }

    /**
     * Returns null until startService has assigned the keeper and again after endService;
     * NERateCallback reads it once, in its constructor.
     */
    public NEMessageKeeper getNEControl() {
        return NEControl;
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

    public NEFixListener getNEListener() {
        return neListener;
    }

    public BugRateWorkThread getBugrate() {
        return bugrate;
    }
}
