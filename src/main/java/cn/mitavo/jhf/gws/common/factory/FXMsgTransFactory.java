/*
 * Builds the gateway's FX-side message senders and receivers. Callers take the one shared factory
 * from getInstance and call one create method per endpoint; each call builds a new object, and the
 * factory keeps no other state. Senders are built directly with fixed or caller-given
 * destinations. Receivers are built by reflection: the CP name plus a suffix is mapped by
 * GwClassNameConstant to a class name, which is loaded and created through its no-argument
 * constructor, and any failure there is logged and rethrown as FXMessageException.
 */
package cn.mitavo.jhf.gws.common.factory;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.constant.GwClassNameConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.AdminMessageReceiver;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;
import cn.mitavo.jhf.gws.common.fxtrans.FXRateSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXSwapTQSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXSwapTradeSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXTQSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;

import java.lang.reflect.Constructor;

import org.apache.commons.logging.Log;

/**
 * ClassName: FXMsgTransFactory     <br/>
 * Function: gateway服务，与FX通信的消息发送/接收者生成器                            <br/>
 *
 */
public class FXMsgTransFactory {
    private static Log log = LogUtil.getLog(FXMsgTransFactory.class);
    
    /**
     * Lazily created single instance; it is only read and written inside the synchronized
     * getInstance.
     */
    private static FXMsgTransFactory _instance;
    
    /**
     * 
     * getInstance:(获得实例对象). <br/>
     * @return  FXMsgTransFactory 返回实例对象. <br/>
     */
    public static synchronized FXMsgTransFactory getInstance(){
    	// Synchronizing the whole method keeps two threads from each building an instance on first
    	// use.
    	if(_instance == null)
    		_instance = new FXMsgTransFactory();
    	return _instance;
    }
    
    /**
     * 
     * Creates a new instance of FXMsgTransFactory.
     *
     */
    private FXMsgTransFactory(){
    }
    
    /**
     * methodName: creatRateSender   <br/>
     * Function: 创建FX汇率发送者        <br/>
     * @return   <br/>
     * @throws FXMessageException   <br/>
     * @throws JMSException.
     */
    public FXRateSender creatRateSender(String name) throws FXMessageException, JMSException {
        // FXRateSender's constructor logs a failed destination lookup itself instead of throwing,
        // so this returns an object even when name cannot be resolved.
        FXRateSender rateSender = new FXRateSender(name);
        return rateSender;
    }
    
    /**
     * Unlike the rate sender, this and the next three constructors rethrow lookup failures, so a
     * missing destination surfaces here as JMSException or FXMessageException.
     */
    public FXTQSender creatTQSender() throws FXMessageException, JMSException {
        FXTQSender sender = new FXTQSender();
        return sender;
    }
    
    public FXSwapTQSender createSwapTQSender() throws FXMessageException, JMSException {
    	FXSwapTQSender sender = new FXSwapTQSender();
        return sender;
    }
    
    public FXTradeSender createTradeSender() throws FXMessageException, JMSException {
    	FXTradeSender sender = new FXTradeSender();
        return sender;
    }
    
    public FXSwapTradeSender createSwapTradeSender() throws FXMessageException, JMSException {
    	FXSwapTradeSender sender = new FXSwapTradeSender();
        return sender;
    }
    
    public SimpleSender createStatusSender() throws JMSException {
        // Returns the library's SimpleSender for the CP status topic directly, with no gateway
        // wrapper and therefore no data logging.
        SimpleSender sender = SimpleSender.getInstance("topic/CPStatusMessageTopic");
        return sender;
    }
   
    public FXMessageReceiver creatTqReceiver(String CPName) throws FXMessageException {
        try {
            // The lookup key is the CP name with a fixed suffix, e.g. CPName "ABC" gives
            // "ABCRFQQuote"; the other receiver methods differ only in the suffix and the error
            // text.
            String implClassName = GwClassNameConstant.getGwClassName(CPName + "RFQQuote"); 
            // The cast is unchecked: a class that is not an FXMessageReceiver fails only at the
            // assignment from newInstance below, and that ClassCastException is still inside the
            // try.
            Class<FXMessageReceiver> implClass = (Class<FXMessageReceiver>)Class.forName(implClassName);
            // getDeclaredConstructor finds a no-argument constructor of any visibility, but
            // newInstance still needs it accessible from here; an exception thrown by the
            // constructor arrives wrapped in InvocationTargetException.
            Constructor<FXMessageReceiver> cons = implClass.getDeclaredConstructor();
            FXMessageReceiver receiver = cons.newInstance();
            return receiver;
        }catch (Exception e){
            log.error("Create JMS Object Error",e);
            throw new FXMessageException("Create TQ Receiver Error", e);
        }
    }
    
    public FXMessageReceiver creatDppTradeReceiver(String CPName) throws FXMessageException {
        try {
            // Only this receiver method logs the input name and the resolved class name before
            // loading.
            log.info("CPName : " + CPName);
            String implClassName = GwClassNameConstant.getGwClassName(CPName + "DPPTrade"); 
            log.info("implClassName : " + implClassName);
            Class<FXMessageReceiver> implClass = (Class<FXMessageReceiver>)Class.forName(implClassName);
            Constructor<FXMessageReceiver> cons = implClass.getDeclaredConstructor();
            FXMessageReceiver receiver = cons.newInstance();
            return receiver;
        }catch (Exception e){
            log.error("Create JMS Object Error",e);
            throw new FXMessageException("Create DPP Trade Receiver Error", e);
        }
    }
    
    public FXMessageReceiver creatRfqTradeReceiver(String CPName) throws FXMessageException {
        try {
            String implClassName = GwClassNameConstant.getGwClassName(CPName + "RFQTrade");
            Class<FXMessageReceiver> implClass = (Class<FXMessageReceiver>)Class.forName(implClassName);
            Constructor<FXMessageReceiver> cons = implClass.getDeclaredConstructor();
            FXMessageReceiver receiver = cons.newInstance();
            return receiver;
        }catch (Exception e){
            log.error("Create JMS Object Error",e);
            throw new FXMessageException("Create RFQ Trade Receiver Error", e);
        }
    }
    
    public FXMessageReceiver creatSwapTradeReceiver(String CPName) throws FXMessageException {
        try {
            String implClassName = GwClassNameConstant.getGwClassName(CPName + "SWAPTrade");
            Class<FXMessageReceiver> implClass = (Class<FXMessageReceiver>)Class.forName(implClassName);
            Constructor<FXMessageReceiver> cons = implClass.getDeclaredConstructor();
            FXMessageReceiver receiver = cons.newInstance();
            return receiver;
        }catch (Exception e){
            log.error("Create JMS Object Error",e);
            throw new FXMessageException("Create SWAP Trade Receiver Error", e);
        }
    }
    
    public FXMessageReceiver creatSWAPQuoteReceiver(String CPName) throws FXMessageException {
        try {
            String implClassName = GwClassNameConstant.getGwClassName(CPName + "SWAPQuote");
            Class<FXMessageReceiver> implClass = (Class<FXMessageReceiver>)Class.forName(implClassName);
            Constructor<FXMessageReceiver> cons = implClass.getDeclaredConstructor();
            FXMessageReceiver receiver = cons.newInstance();
            return receiver;
        }catch (Exception e){
            log.error("Create JMS Object Error",e);
            throw new FXMessageException("Create SWAP Quote Receiver Error", e);
        }
    }
    
    public AdminMessageReceiver creatAdminReceiver() throws FXMessageException {
    	// Needs no CP name: unlike the other receivers it is a fixed class built directly.
    	AdminMessageReceiver receiver = new AdminMessageReceiver();
        return receiver;
    }
}
