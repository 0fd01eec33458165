/*
 * Wraps a JmsSender bound to the queue named by GSProperty.SwiftMq_TradeQueueName and sends
 * MessageBase payloads through it. Trade messages go through sendMessage_Psis and all others
 * through sendMessage_NoPsis. Each send logs a JMSException and rethrows it unchanged, while any
 * other failure is logged and wrapped in CPMessageException. The constructor obtains the sender,
 * so an instance exists only if that lookup succeeded, and close releases it.
 */
package cn.mitavo.jhf.gws.gs.cptrans;

import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.CPMessageException;
import cn.mitavo.jhf.gws.gs.common.GSProperty;
import cn.mitavo.jhf.gws.swiftmq.JmsSender;

import com.gs.ficc.ete.exchange.generic.datatypes.MessageBase;

import org.apache.commons.logging.Log;

public class CPMsgSender {
	private static Log log=LogUtil.getLog(CPMsgSender.class);
	private JmsSender sender=null;
	
	public CPMsgSender() throws CPMessageException, JMSException{

		try {
			sender=JmsSender.getInstance(GSProperty.SwiftMq_TradeQueueName);
		} catch (JMSException e) {
			log.error("Destination cannot be found, Please chech SwiftMq config", e);
			// The JMSException is rethrown as is, so callers can tell JMS faults apart from the
			// wrapped CPMessageException.
			throw e;
		}catch (Exception e){
			log.error("Unknown Exception While Creat JMS Object",e);
			throw new CPMessageException("Unknown Excepion",e);
		}
	}
	
	public void sendTradeMessage(Object info) throws CPMessageException, JMSException{
		
		try {
			// An argument that is not a MessageBase fails the cast with ClassCastException, which
			// the generic catch turns into CPMessageException.
			sender.sendMessage_Psis((MessageBase)info);
		} catch (JMSException e) {
			log.error("JMS Message send Exception", e);
			throw e;
		}catch (Exception e){
			log.error("Unknown Exception While Creat JMS Object",e);
			throw new CPMessageException("Unknown Excepion",e);
		}
	}
	
	public void sendOtherMessage(Object info) throws CPMessageException, JMSException{
		
		try {
			// Same cast and error handling as sendTradeMessage; only the sender method differs.
			sender.sendMessage_NoPsis((MessageBase)info);
		} catch (JMSException e) {
			log.error("JMS Message send Exception", e);
			throw e;
		}catch (Exception e){
			log.error("Unknown Exception While Creat JMS Object",e);
			throw new CPMessageException("Unknown Excepion",e);
		}
	}
	
	public void close(){
		if(sender!=null)
			sender.close();
	}
}
