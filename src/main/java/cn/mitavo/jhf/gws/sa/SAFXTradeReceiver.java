/*
 * Trade requests from queue/gwSAOrderRequestQueue are delivered to the inherited FXMessageReceiver
 * handling, with this object registered as the SimpleReceiver's callback. Setup errors of any kind
 * come out of the constructor as FXMessageException.
 */
package cn.mitavo.jhf.gws.sa;

import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;

import org.apache.commons.logging.Log;

/**
 * SAXO交易请求接收: listens on queue/gwSAOrderRequestQueue and hands each request to the callback.
 */
public class SAFXTradeReceiver extends FXMessageReceiver {

	private static Log log = LogUtil.getLog(SAFXTradeReceiver.class);
	private SimpleReceiver receiver = null;

	/**
	 * The queue name is fixed here; both catch branches log and wrap the cause, so construction
	 * either fully succeeds or throws.
	 */
	public SAFXTradeReceiver() throws FXMessageException {
		try {
			receiver = new SimpleReceiver("queue/gwSAOrderRequestQueue");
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
		// The inherited part is closed before the JMS receiver.
		super.close();
		if (receiver != null) {
			receiver.close();
		}
	}
}
