/*
 * Receives FX trade requests from the BC FIX order request JMS queue by registering itself as the
 * callback of a queue receiver, and closes that receiver after the base class on close. Any
 * failure while creating the receiver is logged and rethrown as FXMessageException.
 */
package cn.mitavo.jhf.gws.bcfix;

import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;

import org.apache.commons.logging.Log;

public class BCFIXFXTradeReceiver extends FXMessageReceiver{

	private static Log log = LogUtil.getLog(BCFIXFXTradeReceiver.class);
	private SimpleReceiver receiver = null;
	
	public BCFIXFXTradeReceiver() throws FXMessageException{
		try{
			receiver = new SimpleReceiver("queue/gwBCFixOrderRequestQueue");
			// The receiver hands messages from the queue to this object, so registration must
			// happen here before any request can be processed.
			receiver.addCallback(this);
		}catch (JMSException e) {
			log.error("Destination cannot be found, Please check Jboss config", e);
			throw new FXMessageException("NamingException",e);
		}catch (Exception ex) {
			log.error("Unknown Exception While Creat JMS Object", ex);
			throw new FXMessageException("Unknown Excepion",ex);
		}
	}
	
	@Override
	public void close(){
		super.close();
		if(receiver != null){
			receiver.close();
		}
	}
	
}
