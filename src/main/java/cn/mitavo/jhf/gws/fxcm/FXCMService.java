/*
 * A singleton that starts and stops the FXCM gateway. startService builds its parts in a fixed
 * order: the bug-rate worker and schedule, the shared FXCMMessageKeeper, the rate, trade-response
 * and status senders, and the trade-request receiver with its callback. It then creates the FIX
 * listener, whose constructor reads the keeper back through getInstance, and starts the initiator
 * last. Other classes reach these objects through the getters on getInstance(). endService tears
 * them down starting with the FIX connection, and logs any failure instead of throwing it.
 */
package cn.mitavo.jhf.gws.fxcm;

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
import cn.mitavo.jhf.gws.fxcm.callback.FXCMFXTradeCallback;
import cn.mitavo.jhf.gws.fxcm.common.FXCMMessageKeeper;
import cn.mitavo.jhf.gws.fxcm.common.FXCMProperty;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateFactory;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateWorkThread;

import org.apache.commons.logging.Log;

/**
 * 启动FXCM的全部服务
 *
 */
public class FXCMService implements Serviceable {
	private final static Log log = LogUtil.getLog(FXCMService.class);

	/**
	 * Created eagerly when the class loads; the private constructor only logs, so all real setup
	 * waits for startService.
	 */
	private static FXCMService _instance = new FXCMService();

	private FXCMMessageKeeper FXCMControl = null;

	private FXMessageReceiver tradeRequestReceiver = null;// 接收订单
	private FXTradeSender tradeResponseSender = null; // 发送应答执行结果给BO
	private FXRateSender rateSender = null; // 发送报价给BO
	private FXCMFixListener FXCMListener = null;// FIX listener

	private SimpleSender statusSender = null;

	private FXCMInitiator initiator = null;

	private BugRateWorkThread bugrate = null;

	private FXCMService() {
		log.info("Create object of FXCMService");
	}

	public static FXCMService getInstance() {
		return _instance;
	}

	@Override
	public void startService() throws GWException {
		log.info("Create MesFXCMgeSendFactory");
		try {
			// The returned worker is kept so endService can shut it down.
			this.bugrate = BugRateFactory.initService(PropertiesLoader.getProperties(FXCMProperty.BugRatePropertiesFile));
			SchduleSeason.getInstance().startUp();
			FXMsgTransFactory fxMessageSendFactory = FXMsgTransFactory.getInstance();
			// 1 FXCM Control
			FXCMControl = FXCMMessageKeeper.getInstance();

			// 2 RateSender
			log.info(" 1 Create rateSender");
			// Rates received from FXCM are published on this topic name.
			rateSender = fxMessageSendFactory.creatRateSender("topic/gwCounterPartyFXCMRateTopic");

			// 3 TradeSender
			log.info(" 2 Create tradeResponseSender");
			tradeResponseSender = fxMessageSendFactory.createTradeSender();

			// 4 status sender
			log.info(" 3 Create CPStatusSender");
			statusSender = fxMessageSendFactory.createStatusSender();

			// 5 trade receiver （消息接收器）
			log.info(" 4 Create tradeRequestReceiver");
			// The receiver is created for FXCMProperty.COUNTERPARTY_ID, and its callback is
			// registered before the FIX session exists.
			tradeRequestReceiver = fxMessageSendFactory.creatDppTradeReceiver(FXCMProperty.COUNTERPARTY_ID);

			IMessageCallback tradeRequestCallback = new FXCMFXTradeCallback(FXCMProperty.TRADE_COUNT);
			tradeRequestReceiver.addCallback(tradeRequestCallback);

			// 6 FIX listener (消息监听器)
			log.info(" 5 Create FXCM  Listener objcet");
			// This must come after the keeper assignment above, because the listener's constructor
			// reads getFXCMControl from this singleton.
			this.FXCMListener = new FXCMFixListener();

			// 7 FIX initiator (创建消息发送器)
			log.info(" 6 Create Fix initiator objcet");
			this.initiator = new FXCMInitiator();
			initiator.setApp(FXCMListener);

			// 8 建立session连接
			initiator.startUp();
			log.info("-------------Started FXCM Service-------------");
		} catch (Exception e) {
			log.error("Start up FXCM Service error", e);
			// Every startup failure, including the IllegalStateException from FXCMInitiator, is
			// wrapped in one GWException; parts created before the failure are not closed here.
			GWException ex = new GWException(e);
			throw ex;
		}
	}

	/**
	 * 关闭FXCM相关服务
	 */
	@Override
	public void endService() {
		try {
			log.info("End FXCM Service");
			// 1
			log.info("  Destroy initiator");
			// The initiator is stopped first, so the FIX session ends before the listener's
			// callbacks stop and the keeper is closed.
			if (this.initiator != null) {
				this.initiator.close();
				this.initiator = null;
			}

			// 2 停止 Rate Callback Thread 和 Trade Response Callback Thread ,清除独占cache
			log.info("  Close the FIX Listener");
			if (this.FXCMListener != null) {
				this.FXCMListener.colse();
				this.FXCMListener = null;
			}

			// 3 清除共享cache
			log.info("  Destroy LBControl");
			// The keeper is closed only after the listener has dropped its reference to it.
			if (this.FXCMControl != null) {
				this.FXCMControl.close();
				this.FXCMControl = null;
			}

			log.info("  Destroy tradeRequestReceiver");
			if (this.tradeRequestReceiver != null) {
				this.tradeRequestReceiver.close();
				this.tradeRequestReceiver = null;
			}

			log.info("  Destroy tradeResponseSender");
			if (this.tradeResponseSender != null) {
				this.tradeResponseSender.close();
				this.tradeResponseSender = null;
			}

			log.info("  Destroy CPStatusSender");
			if (this.statusSender != null) {
				this.statusSender.close();
				this.statusSender = null;
			}

			log.info("  Destroy rateSender");
			if (this.rateSender != null) {
				this.rateSender.close();
				this.rateSender = null;
			}

			// 4 bug rate
			if (this.bugrate != null) {
				this.bugrate.shutdown();
			}

			log.info(" Clear GWDataLogger");
			GWDataLogger.clear();

			log.info("------------Ended FXCM Service------------");

		} catch (Exception e) {
			// An exception at any step skips all later steps; it is wrapped and logged, so
			// endService never throws.
			CPConnectException cpce = new CPConnectException(e);
			log.error("Shut down GoldmanSachs Service error", cpce);
		}
	}

	/**
	 * Returns null before startService has assigned the keeper or after endService has cleared it.
	 */
	public FXCMMessageKeeper getFXCMControl() {
		return FXCMControl;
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

	public FXCMFixListener getFXCMListener() {
		return FXCMListener;
	}

	public BugRateWorkThread getBugrate() {
		return bugrate;
	}

}
