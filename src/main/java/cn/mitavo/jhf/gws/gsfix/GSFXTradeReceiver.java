/*
 * Connects the GS FIX order request queue to the FXMessageReceiver base class. The constructor
 * opens a SimpleReceiver on that name and registers this object as the callback. close() releases
 * the base first and then the JMS consumer.
 */
package cn.mitavo.jhf.gws.gsfix;

import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;

import org.apache.commons.logging.Log;

/**
 * GS FIX交易请求接收: listens on queue/gwGSFixOrderRequestQueue (DPP and RFQ trades) and hands each
 * request to the callback.
 */
public class GSFXTradeReceiver extends FXMessageReceiver {

	private static Log log = LogUtil.getLog(GSFXTradeReceiver.class);
	private SimpleReceiver receiver = null;

	public GSFXTradeReceiver() throws FXMessageException {
		try {
			receiver = new SimpleReceiver("queue/gwGSFixOrderRequestQueue");
			receiver.addCallback(this);
		} catch (JMSException e) {
			// Any setup error is logged and becomes FXMessageException, named NamingException for
			// JMS failures and Unknown Excepion for others.
			log.error("Name not found, Please chech Jboss config", e);
			throw new FXMessageException("NamingException", e);
		} catch (Exception e) {
			log.error("Other Excepion", e);
			throw new FXMessageException("Unknown Excepion", e);
		}
	}

	@Override
	public void close() {
		super.close();
		if (receiver != null) {
			receiver.close();
		}
	}
}
