/*
 * Quote requests from queue/gwSATQRequestQueue reach the inherited FXMessageReceiver handling
 * through this object, registered as the callback of a SimpleReceiver. The constructor turns any
 * setup failure into FXMessageException, so no instance exists without a registered receiver.
 */
package cn.mitavo.jhf.gws.sa;

import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;

import org.apache.commons.logging.Log;

/**
 * SAXO询价请求接收: listens on queue/gwSATQRequestQueue and hands each request to the callback.
 */
public class SAFXRFQQuoteReceiver extends FXMessageReceiver {

	private static Log log = LogUtil.getLog(SAFXRFQQuoteReceiver.class);
	private SimpleReceiver receiver = null;

	/**
	 * A JMSException and any other exception are each logged and rethrown as FXMessageException,
	 * so the caller never gets a receiver left unregistered.
	 */
	public SAFXRFQQuoteReceiver() throws FXMessageException {
		try {
			receiver = new SimpleReceiver("queue/gwSATQRequestQueue");
			receiver.addCallback(this);
		} catch (JMSException e) {
			log.error("Name not found, Please chech Jboss config", e);
			throw new FXMessageException("NamingException", e);
		} catch (Exception e) {
			log.error("Other Excepion", e);
			throw new FXMessageException("Unknown Excepion", e);
		}
	}

	@Override
	public void close() {
		// The inherited part closes first, then the JMS receiver.
		super.close();
		if (receiver != null) {
			receiver.close();
		}
	}
}
