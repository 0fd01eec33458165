/*
 * Sends swap trade responses to the fixed queue gwSwapOrderResponseQueue with a plain sendMessage,
 * and records each one that was sent in the FxSwapTradeResponse data log.
 */
package cn.mitavo.jhf.gws.common.fxtrans;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.GwSwapTradeResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;

import org.apache.commons.logging.Log;

public class FXSwapTradeSender {
    private static Log log = LogUtil.getLog(FXSwapTradeSender.class);
    
    private SimpleSender sender = null;
    
    private GWDataLogger logger = GWDataLogger.getInstance("FxSwapTradeResponse");
    
    public FXSwapTradeSender() throws FXMessageException, JMSException {
        super();
        // A failed lookup aborts construction: JMSException passes through unchanged and any other
        // exception becomes FXMessageException.
        try {
            sender = SimpleSender.getInstance("queue/gwSwapOrderResponseQueue");
        }catch (JMSException e){
            log.error("Destination cannot be found, Please chech Jboss config",e);
            throw e;
        }catch (Exception e){
            log.error("Unknown Exception While Creat JMS Object",e);
            throw new FXMessageException("Unknown Excepion", e);
        }
    }
    
    public void sendTrade(GwSwapTradeResponseInfo info) throws FXMessageException, JMSException{
        try {
            // Sending before logging keeps unsent responses out of the data log; if logging
            // throws, the message has still been sent and the caller sees FXMessageException.
            sender.sendMessage(info);
            logger.write(info);
        }catch (JMSException e){
            log.error("JMS Message send Exception",e);
            throw e;
        }catch (Exception e){
            log.error("Unknown Exception",e);
            throw new FXMessageException("Unknown Excepion", e);
        }
    }
    
    public void close() {
        if(sender != null)
            sender.close();
    }
}
