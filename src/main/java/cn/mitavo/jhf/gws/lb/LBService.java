/*
 * Singleton that wires up the LB gateway. startService initialises the bug-rate component when its
 * switch is on, then starts the schedule job. Next it creates JMS senders for rates, quote
 * responses, trade responses and connection status, and receivers for client trade, quote and
 * admin requests, each with its callback. Finally it builds the FIX listener with five callbacks
 * and starts the FIX initiator. Other classes reach the shared senders, keeper and listener
 * through the getters. endService closes the initiator first, then the listener and keeper it
 * feeds, then the receivers and senders, and logs rather than throws any failure.
 */
package cn.mitavo.jhf.gws.lb;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.PropertiesLoader;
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
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.SchduleSeason;
import cn.mitavo.jhf.gws.lb.callback.LBFXAdminCallback;
import cn.mitavo.jhf.gws.lb.callback.LBFXRFQQuoteCallback;
import cn.mitavo.jhf.gws.lb.callback.LBFXTradeCallback;
import cn.mitavo.jhf.gws.lb.callback.LBQuoteCancelCallback;
import cn.mitavo.jhf.gws.lb.callback.LBRateCallback;
import cn.mitavo.jhf.gws.lb.callback.LBStatusCallback;
import cn.mitavo.jhf.gws.lb.callback.LBSubscribeCallback;
import cn.mitavo.jhf.gws.lb.callback.LBTradeCallback;
import cn.mitavo.jhf.gws.lb.common.GwErrorCodeHelper;
import cn.mitavo.jhf.gws.lb.common.LBMessageKeeper;
import cn.mitavo.jhf.gws.lb.common.LBProperty;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateFactory;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateWorkThread;

import java.util.Properties;

import org.apache.commons.logging.Log;

/**
 * LB服务
 */
public class LBService implements Serviceable 
{
	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	private static LBService _instance;
	
	/**
	 * Assigned in startService and read by LBFixListener's constructor through getLBControl.
	 */
	private LBMessageKeeper lbControl = null;
	
	private FXMessageReceiver tradeRequestReceiver = null;    //交易请求接收
	private FXMessageReceiver quoteRequestReceiver = null;  //询价请求接收
	
	private FXTradeSender tradeResponseSender = null;   //交易返回发送
	private FXTQSender quoteResponseSender = null; //询价返回发送
	
	private FXRateSender rateSender = null;
	
	private LBFixListener lbListener = null;
	
	private SimpleSender statusSender = null; //连接状态发送
	
	private AdminMessageReceiver adminRequestReceiver = null;  //客户需求消息接收
	
	private LBInitiator initiator = null;
	
    /* BugRateWorkThread 例外货币对报价服务组件*/
    private BugRateWorkThread bugrate = null;
	
	private static Log log = LogUtil.getLog(LBService.class);
	
	 private LBService()
	 {
		 log.info("Create object of LBService");
	 }
	
	 /**
	  * 取得服务实例
	  * @return LBService
	  */
	 public static synchronized LBService getInstance() 
	 {
		 // Because the method is synchronized, concurrent first calls see one check-and-create and
		 // all get the same instance.
		 if (_instance == null)
		 {
	            _instance = new LBService();
	     }
		 
	     return _instance;
	 }

	 /*
	  * (non-Javadoc)
	  * @see cn.mitavo.jhf.gws.common.service.Serviceable#startService()
	  */
	 public void startService()
	 throws GWException
	 {
		 log = LogUtil.getLog(LBService.class);
		 log.info("Create MessageSendFactory");
		 
		 try 
		 {
			 /* 例外货币对服务组件初始化开始 */
			 if (LBProperty.BugRateSwitchValue.compareToIgnoreCase("true") == 0)
			 {
	                // Runs only when BugRateSwitchValue equals "true", ignoring case. A properties
	                // file that fails to load aborts startup through the generic catch as a
	                // GWException.
	                Properties p = PropertiesLoader
	                        .getProperties(LBProperty.BugRatePropertiesFile);
	                if (p == null)
	                {
	                    throw new Exception(LBProperty.BugRatePropertiesFile
	                            + "Property file is null.");
	                }
	                
	                bugrate = BugRateFactory.getBugRateService();
	                bugrate.initContext();
	            }
			 /* 例外货币对服务组件初始化结束 */
			
			/*
			 * 启动定时器
			 */
			SchduleSeason job = SchduleSeason.getInstance();
			// The schedule job is started before any sender or receiver exists.
			job.startUp();
			
			FXMsgTransFactory fxMessageSendFactory = FXMsgTransFactory.getInstance();
			
			// Must be assigned before the LBFixListener is constructed below, since its
			// constructor reads this field.
			lbControl = LBMessageKeeper.getInstance();
			
			log.info(" 1 Create rateSender");
			// Rates are published on topic/gwCounterPartyBCRateTopic.
			rateSender = fxMessageSendFactory.creatRateSender("topic/gwCounterPartyBCRateTopic");
			
			log.info(" 2 Create quoteResponseSender");
			quoteResponseSender = fxMessageSendFactory.creatTQSender();
			
			log.info(" 3 Create tradeResponseSender");
			tradeResponseSender = fxMessageSendFactory.createTradeSender();
			
			log.info(" 4 Create CPStatusSender");
			statusSender = fxMessageSendFactory.createStatusSender();
			
			/*** GW Request Part */
			// 5.Start to receive trade request from Client
			log.info(" 5 Create tradeRequestReceiver");
			// Trade and quote receivers are created for LBProperty.COUNTERPARTY_ID; trade requests
			// are then handed to LBFXTradeCallback, sized by TRADE_COUNT.
			tradeRequestReceiver = fxMessageSendFactory.creatDppTradeReceiver(LBProperty.COUNTERPARTY_ID);
			
			// 交易请求初始化COUNTER线程--交易请求接收线程
             IMessageCallback tradeRequestCallback = new LBFXTradeCallback(
            		 LBProperty.TRADE_COUNT);
             tradeRequestReceiver.addCallback(tradeRequestCallback);
			
			// 6.Start to receive quote request from Client
			log.info(" 6 Creat QuoteRequestReceiver");
			quoteRequestReceiver = fxMessageSendFactory.creatTqReceiver(LBProperty.COUNTERPARTY_ID);
			
			/*** GW Request Part End */
		    
            // 询价请求初始化COUNTER线程--客户询价请求接收线程
            IMessageCallback TqCallback = new LBFXRFQQuoteCallback(
           		 LBProperty.TQ_COUNT); // TQ_COUNT 参数配置
            quoteRequestReceiver.addCallback(TqCallback);
            
			// 7.Start to receive admin request from Client
			log.info(" 7 Create adminRequestReceiver");
			adminRequestReceiver = fxMessageSendFactory.creatAdminReceiver();
			adminRequestReceiver.addCallback(new LBFXAdminCallback(LBProperty.ADMIN_COUNT));
            
			// Clears only the local reference; the factory singleton itself is untouched.
			fxMessageSendFactory = null;
			
			// 8.Start to receive response from BC
			log.info(" 8 Create LB  Listener objcet");
			// Built after lbControl is set, so the listener's keeper is not null.
			lbListener = new LBFixListener();
			
			// 9.Create Initiator Thread
			log.info(" 9 Create Fix initiator objcet"); 
			initiator = new LBInitiator();
			
			// Must precede initiator.startUp, since the SocketInitiator receives the listener when
			// it is constructed.
			initiator.setApp(lbListener);
			
			// The callbacks are attached before the initiator starts. The rate callback is sized
			// by TRADE_COUNT.
			IMessageCallback rateCallback = new LBRateCallback(LBProperty.TRADE_COUNT); /* Rate 返回的Callback*/
			lbListener.setRateCallback(rateCallback);
			
			IMessageCallback subscribeCallback = new LBSubscribeCallback(); /* 订阅返回的Callback*/
			lbListener.setSubscribeCallback(subscribeCallback);
			
			IMessageCallback statusCallback = new LBStatusCallback(); /*连接状态 Callback*/
			lbListener.setStatusCallback(statusCallback);
		
			IMessageCallback quoteCancelCallback = new LBQuoteCancelCallback(); /*报价取消 Callback*/
			lbListener.setQuoteCancelCallback(quoteCancelCallback);
			
			IMessageCallback tradeCallback = new LBTradeCallback(LBProperty.TRADE_COUNT); /*交易返回 Callback*/
			lbListener.setTradeCallback(tradeCallback);
			// Runs last, once every listener callback is set. A failure here surfaces as
			// IllegalStateException and is wrapped in GWException below.
			initiator.startUp();
			
		    log.info("-------------Started LB Service-------------");
		 }
		 catch(FXMessageException fxme)
		 {
			log.error(GwErrorCodeHelper.getMessage("GLB0001"), fxme);
			throw fxme;
		 }
		 catch (Exception e) 
		 {
			 log.error(GwErrorCodeHelper.getMessage("GLB0001"), e);
			 // Any other failure is wrapped in GWException, including the bug-rate file check and
			 // the initiator's IllegalStateException. endService closes only fields that are
			 // non-null, so it can follow a partial start.
			 GWException ex = new GWException(e);
			 throw ex;
		}
	 }


	 /*
	  * (non-Javadoc)
	  * @see cn.mitavo.jhf.gws.common.service.Serviceable#endService()
	  */
	 public void endService()
	 {
		try 
		{
			log.info("End LB Service");

			log.info(" 1 Destroy initiator");
			
			// Each component is closed only if non-null, and most are then set to null, so a
			// second call skips them.
			if(initiator != null)
			{
				// Stopping the initiator first ends FIX callbacks before the listener and keeper
				// they use are closed.
				initiator.close();
				initiator = null;
			}
			
			log.info(" 2 Close the FIX Listener");
			
			if(lbListener != null)
			{
				lbListener.colse();
				lbListener = null;
			}
			
			log.info(" 3 Destroy LBControl");
			
			if(lbControl != null)
			{
				lbControl.close();
				lbControl = null;
			}
			
			log.info(" 4 Destroy tradeRequestReceiver");
			
			if(this.tradeRequestReceiver != null)
			{
				tradeRequestReceiver.close();
				tradeRequestReceiver = null;
			}
			
			log.info(" 5 Destroy quoteRequestReceiver");
			
			if(this.quoteRequestReceiver != null)
			{
				quoteRequestReceiver.close();
				quoteRequestReceiver = null;
			}
			
			if(this.adminRequestReceiver != null)
			{
				adminRequestReceiver.close();
				adminRequestReceiver = null;
			}
			
			log.info(" 6 Destroy tradeResponseSender");
			
			if(this.tradeResponseSender != null)
			{
				tradeResponseSender.close();
				tradeResponseSender = null;
			}
			
			log.info(" 7 Destroy CPStatusSender");
			
			if(this.statusSender != null)
			{
				statusSender.close();
				statusSender = null;
			}
			
			log.info(" 8 Destroy quoteResponseSender");
			
			if(this.quoteResponseSender != null)
			{
				quoteResponseSender.close();
				quoteResponseSender = null;
			}
			
			log.info(" 9 Destroy rateSender");
			
			if(this.rateSender != null)
			{
				rateSender.close();
				rateSender = null;
			}
			
			if( bugrate != null )
			{
				bugrate.shutdown();
			}
			
			log.info("11 Clear GWDataLogger");
			
			GWDataLogger.clear();
 
			log.info("------------Ended LB Service------------");
		}
		catch (Exception e) 
		{
			// The first failure skips all remaining teardown steps. It is wrapped in
			// CPConnectException only for logging and is not thrown.
			CPConnectException cpce = new CPConnectException(e);
			log.error(GwErrorCodeHelper.getMessage("GLB0002"), cpce);
		}
	}
	
	/**
	 * Get LBControl
	 * @return LBControl
	 */
	public LBMessageKeeper getLBControl() 
	{
		// Null before startService and after endService.
		return lbControl;
	}

	
	/**
	 * Get Rate Sender
	 */
	public FXRateSender getRateSender()
	{
		return rateSender;
	}
	
	/**
	 * Get Trage Response Sender
	 * @return FXTradeSender
	 */
	public FXTradeSender getTradeResponseSender() 
	{
		return tradeResponseSender;
	}
	
	/**
	 * 连接状态Sender
	 * @return SimpleSender
	 */
	public SimpleSender getStatusSender()
	{
		return statusSender;
	}


	/**
	 * 取得Quote Reponse Sender
	 * @return FXTQSender
	 */
	public FXTQSender getQuoteResponseSender()
	{
		return this.quoteResponseSender;
	}

	/**
	 * 取得LBFixListener
	 * @return LBFixListener
	 */
	public LBFixListener getLBListener() 
	{
		// Null before startService and after endService.
		return lbListener;
	}

	/**
	 * Return BugRateWorkThread
	 * @return BugRateWorkThread
	 */
	public BugRateWorkThread getBugrate() {
		return bugrate;
	}
}
