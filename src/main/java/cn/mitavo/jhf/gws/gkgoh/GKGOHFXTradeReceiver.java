/*
 * Connects the GKGOH order request queue to the FXMessageReceiver base class. The constructor
 * opens a SimpleReceiver on the fixed name and registers this object as callback. close() stops
 * the base before the consumer.
 */
package cn.mitavo.jhf.gws.gkgoh;

import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;

import org.apache.commons.logging.Log;

/**
 * GKGOH交易请求接收: listens on queue/gwGKGOHOrderRequestQueue and hands each request to the callback.
 */
public class GKGOHFXTradeReceiver extends FXMessageReceiver {

	private static Log log = LogUtil.getLog(GKGOHFXTradeReceiver.class);
	private SimpleReceiver receiver = null;

	public GKGOHFXTradeReceiver() throws FXMessageException {
		try {
			receiver = new SimpleReceiver("queue/gwGKGOHOrderRequestQueue");
			receiver.addCallback(this);
		} catch (JMSException e) {
			// Both branches log the cause and rethrow FXMessageException, labelled NamingException
			// for a JMSException and Unknown Excepion otherwise.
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
