/*
 * Connects the GS quote request queue to the FXMessageReceiver base class. The constructor opens a
 * SimpleReceiver on that fixed name and registers this object as the callback. close() stops the
 * base and then the JMS consumer.
 */
package cn.mitavo.jhf.gws.gs;

import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;

import org.apache.commons.logging.Log;

/**
 * Listens on queue/gwGSTQRequestQueue and hands each message to this receiver through the
 * callback.
 */
public class GSFXRFQQuoteReceiver extends FXMessageReceiver {

	private static Log log = LogUtil.getLog(GSFXRFQQuoteReceiver.class);
	private SimpleReceiver receiver = null;

	public GSFXRFQQuoteReceiver() throws FXMessageException {
		try {
			// 获取receiver
			receiver = new SimpleReceiver("queue/gwGSTQRequestQueue");
			receiver.addCallback(this);
		} catch (JMSException e) {
			// A JMSException is wrapped as NamingException and any other exception as Unknown
			// Excepion. Each is logged first, and no instance is returned.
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
