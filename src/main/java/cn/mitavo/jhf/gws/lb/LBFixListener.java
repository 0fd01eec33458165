/*
 * Acts as the QuickFIX/J application for the LB FIX session. It stores the session in FixUtil when
 * the session is created, sends a trading-status request on logon, and on logout marks the
 * connection down and clears the shared LBMessageKeeper. Incoming application messages are cracked
 * into typed onMessage handlers, and each handler passes its message to a callback that LBService
 * installs through the setters before the initiator starts. Trade reports and quotes are queued on
 * AsynchCallback instances; the other message types are handed to dealItem directly. Handler
 * errors are logged with GAL0011 and are not thrown back to the engine.
 */
package cn.mitavo.jhf.gws.lb;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.lb.common.FixUtil;
import cn.mitavo.jhf.gws.lb.common.GwErrorCodeHelper;
import cn.mitavo.jhf.gws.lb.common.LBMessageKeeper;
import cn.mitavo.jhf.gws.lb.common.LBProperty;
import cn.mitavo.jhf.gws.lb.common.MailUtil;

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
import quickfix.fix44.ExecutionReport;
import quickfix.fix44.MessageCracker;
import quickfix.fix44.Quote;
import quickfix.fix44.QuoteCancel;
import quickfix.fix44.QuoteRequestReject;
import quickfix.fix44.TradingSessionStatus;

/**
 * Lehman Broadhit Fix消息监听处理类
 */
public class LBFixListener extends MessageCracker implements Application 
{ 
	/**
	 * The handler for each inbound type stays null until its setter runs. A message arriving
	 * earlier throws NullPointerException, which the handler's catch only logs.
	 */
	private IMessageCallback rateCallback = null;
	private IMessageCallback tradeCallback = null;
	private IMessageCallback subscribeCallback = null;
	private IMessageCallback quoteCancelCallback = null;
	private IMessageCallback statusCallback = null;
	/**
	 * Holds the shared connection flag and the latest quote per symbol. The reference comes from
	 * LBService and is cleared by colse.
	 */
	private LBMessageKeeper cache = null;
	
	private static Log log = LogUtil.getLog(LBFixListener.class);
	
    /**
     * 构造方法  
     */
    public LBFixListener() 
    {
		// Reads the keeper that LBService.startService assigns before it constructs this listener;
		// built any earlier, cache would be null.
		this.cache = LBService.getInstance().getLBControl();
        log.info("Init GoldmanSachs MQ listener");
    }

    /*
     * (non-Javadoc)
     * @see quickfix.Application#fromAdmin(quickfix.Message, quickfix.SessionID)
     */
    public void fromAdmin(Message message, SessionID sessionId) 
    throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue, RejectLogon 
    {
    } 
    
    /*
     * (non-Javadoc)
     * @see quickfix.Application#fromApp(quickfix.Message, quickfix.SessionID)
     */
    public void fromApp(Message message, SessionID sessionId) 
    throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue, UnsupportedMessageType 
    {
        // crack dispatches on the message type to the matching onMessage overload below. For a
        // type with no overload, MessageCracker raises UnsupportedMessageType.
        crack(message, sessionId);
    }

    /*
     * (non-Javadoc)
     * @see quickfix.Application#onCreate(quickfix.SessionID)
     */
    public void onCreate(SessionID sessionId) 
    {
    	// Stores the session in FixUtil, because this class later calls FixUtil.sendMessage
    	// without naming a session.
    	FixUtil.setSessionID(sessionId);
    	log.info(new StringBuilder("Session established with ").append(sessionId.toString()).append("/").append(sessionId.getTargetCompID()).toString());
    }

    /*
     * (non-Javadoc)
     * @see quickfix.Application#onLogon(quickfix.SessionID)
     */
    public void onLogon(SessionID sessionId)
    {
        log.info(new StringBuilder("Connected to Lehman FIX Engine: ").append(sessionId.toString()).toString());
        
        try
        {
        	// The request id joins OUR_ID, COUNTERPARTY_ID, "TR_" and 0; for example, ids "A" and
        	// "B" give "ABTR_0". A send failure is only logged, so logon still completes.
        	FixUtil.sendMessage(FixUtil.genStatusRequest(new StringBuilder(String.valueOf(LBProperty.OUR_ID)).append(LBProperty.COUNTERPARTY_ID).append("TR_").append(0).toString()));
        }
        catch (Exception e)
        {
        	log.error(GwErrorCodeHelper.getMessage("GAL0011"), e);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see quickfix.Application#onLogout(quickfix.SessionID)
     */
    public void onLogout(SessionID sessionId)
    {
    	log.info(new StringBuilder("Disconnected to Lehman FIX Engine: ").append(sessionId.toString()).toString());
    	
    	// Only a logout while the connection is marked on sends the GW-LB1406 mail and clears the
    	// cache. A logout while already marked down just logs.
    	if(cache.isConnectOn())
    	{
    		String reason = "LB Closed";
			cache.setConnectOn(false,reason);
			MailUtil.sendStatusSysMail("GW-LB1406",reason);
			cache.clearCache();
    	}
    }

    /*
     * (non-Javadoc)
     * @see quickfix.Application#toAdmin(quickfix.Message, quickfix.SessionID)
     */
    public void toAdmin(Message message, SessionID sessionId) 
    {
    	
    }

    /*
     * (non-Javadoc)
     * @see quickfix.Application#toApp(quickfix.Message, quickfix.SessionID)
     */
    public void toApp(Message message, SessionID sessionId)
            throws DoNotSend 
    {
    	
    }
	
    /**
     * Process TradingSessionStatus
     * @param msg
     * @param sessionId
     * @throws FieldNotFound
     * @throws UnsupportedMessageType
     * @throws IncorrectTagValue
     */
    public void onMessage(TradingSessionStatus msg, SessionID sessionId) 
    throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue 
    {
    	try 
    	{
    		log.info("Process TradingSessionStatus");
    		// Status messages are handled synchronously on the calling engine thread through
    		// dealItem.
    		statusCallback.dealItem(msg);
    	}
    	catch (Exception e) 
    	{
    		log.error(GwErrorCodeHelper.getMessage("GAL0011"), e);
		}
    }
    
    /**
     * Quote cancel
     * @param msg
     * @param sessionId
     * @throws FieldNotFound
     * @throws UnsupportedMessageType
     * @throws IncorrectTagValue
     */
    public void onMessage(QuoteCancel msg, SessionID sessionId) 
    throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue 
    {
    	try 
    	{
    		log.info("Process QuoteCancel");
    		quoteCancelCallback.dealItem(msg);
    	}
    	catch (Exception e) 
    	{
    		log.error(GwErrorCodeHelper.getMessage("GAL0011"), e);
		}
    }
    
    /**
     * 处理交易Trade返回
     * @param msg
     * @param sessionId
     * @throws FieldNotFound
     * @throws UnsupportedMessageType
     * @throws IncorrectTagValue
     */
    public void onMessage(ExecutionReport msg, SessionID sessionId) 
    throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue 
    {
    	try 
    	{
    		 // The trade callback must be an AsynchCallback. The report is queued rather than
    		 // handled here, and a failed cast is caught and logged.
    		 log.info("Process Trade");
 	         ((AsynchCallback)this.tradeCallback).enQueue(msg);
    	}
    	catch (Exception e) 
    	{
    		log.error(GwErrorCodeHelper.getMessage("GAL0011"), e);
		}
    }
    
    /**
     * 处理询价Rate返回
     * @param msg
     * @param sessionId
     * @throws FieldNotFound
     * @throws UnsupportedMessageType
     * @throws IncorrectTagValue
     */
    public void onMessage(Quote msg, SessionID sessionId) 
    throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue 
    {
    	try 
    	{
    		// While the keeper reports the connection down, each arriving quote is dropped and
    		// triggers the same status request sent at logon. Quotes are therefore ignored until
    		// isConnectOn returns true again.
    		if(!cache.isConnectOn()) /* 如果连接不在线则需要状态询问 */
    		{
    			FixUtil.sendMessage(FixUtil.genStatusRequest(new StringBuilder(String.valueOf(LBProperty.OUR_ID)).append(LBProperty.COUNTERPARTY_ID).append("TR_").append(0).toString()));
    			
    			return;
    		}
    		
    		log.info("Process Rate");
    		// The quote replaces any earlier one stored for the same symbol before it is queued to
    		// the rate callback.
    		cache.getQuoteMap().put(msg.getSymbol().getValue(), msg);
    		
    		 ((AsynchCallback)this.rateCallback).enQueue(msg);
    	}
    	catch (Exception e) 
    	{
    		log.error(GwErrorCodeHelper.getMessage("GAL0011"), e);
		}
    }
    
    /**
     * 处理订阅请求返回
     * @param msg
     * @param sessionId
     * @throws FieldNotFound
     * @throws UnsupportedMessageType
     * @throws IncorrectTagValue
     */
    public void onMessage(QuoteRequestReject msg, SessionID sessionId) 
    throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue 
    {
    	try 
    	{
    		log.info("Process Quote Request Reject ");
    		// Quote request rejects are handled synchronously through dealItem.
    		subscribeCallback.dealItem(msg);
    	}
    	catch (Exception e) 
    	{
    		log.error(GwErrorCodeHelper.getMessage("GAL0011"), e);
		}
    }
    
    ////////--- Set Callback ---////////////
    /**
     * 设置Rate相应Callback
     * @param rateCallback
     */
    public void setRateCallback(IMessageCallback rateCallback)
    {
		this.rateCallback = rateCallback;
	}

    /**
     * 设置Trade相应Callback
     * @param tradeCallback
     */
    public void setTradeCallback(IMessageCallback tradeCallback) 
    {
		this.tradeCallback = tradeCallback;
	}

    /**
     * 设置订阅响应Callback
     * @param subscribeCallback
     */
    public void setSubscribeCallback(IMessageCallback subscribeCallback) 
    {
		this.subscribeCallback = subscribeCallback;
	}

	/**
	 * Must be called before any QuoteCancel arrives, or the handler's dealItem call fails and is
	 * only logged.
	 */
	public void setQuoteCancelCallback(IMessageCallback quoteCancelCallback) 
    {
		this.quoteCancelCallback = quoteCancelCallback;
	}

	/**
	 * Must be called before the TradingSessionStatus that follows logon arrives.
	 */
	public void setStatusCallback(IMessageCallback statusCallback) 
	{
		this.statusCallback = statusCallback;
	}

	/**
	 * 关闭FIXListener
	 */
	public void colse() 
	{
		// LBService stops the initiator before calling this. The keeper reference is then dropped,
		// and each callback that was set is stopped; the callback fields keep their references.
		this.cache = null;
		if(null != this.rateCallback)
		{
			this.rateCallback.stop();
		}
		if(null != this.tradeCallback)
		{
			this.tradeCallback.stop();
		}
		if(null != this.subscribeCallback)
		{
			this.subscribeCallback.stop();
		}
		if(null != this.statusCallback)
		{
			this.statusCallback.stop();
		}
		if(null != this.quoteCancelCallback)
		{
			this.quoteCancelCallback.stop();
		}
	}
}
