/*
 * Publishes trade responses to the fixed topic gwOrderResponseTopic with a plain sendMessage and
 * records each one that was sent in the FxTradeResponse data log.
 */
package cn.mitavo.jhf.gws.common.fxtrans;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;

import org.apache.commons.logging.Log;

public class FXTradeSender {
    private static Log log = LogUtil.getLog(FXTradeSender.class);
    
    private SimpleSender sender = null;
    
    private GWDataLogger logger = GWDataLogger.getInstance("FxTradeResponse");
    
    public FXTradeSender() throws FXMessageException, JMSException {
        super();
        // When the lookup fails no sender is built: JMSException is rethrown as is, and anything
        // else is wrapped in FXMessageException.
        try {
            sender = SimpleSender.getInstance("topic/gwOrderResponseTopic");
        }catch (JMSException e){
            log.error("Destination cannot be found, Please chech Jboss config",e);
            throw e;
        }catch (Exception e){
            log.error("Unknown Exception While Creat JMS Object",e);
            throw new FXMessageException("Unknown Excepion", e);
        }
    }
    
    public void sendTrade(GwCpTradeResponseInfo info) throws FXMessageException, JMSException{
        try {
            // Sending precedes logging, so the data log lists only responses that were sent; a
            // logging failure still surfaces as FXMessageException after the send.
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
