/*
 * Subscribes to the CTTS order request JMS queue, using the shared FXMessageReceiver as the
 * callback.
 */
package cn.mitavo.jhf.gws.ctts;

import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;

import org.apache.commons.logging.Log;

/**
 * Receives CTTS order requests from the JMS queue
 */
public class CTTSFXTradeReceiver extends FXMessageReceiver {

	private static Log log = LogUtil.getLog(CTTSFXTradeReceiver.class);

	private SimpleReceiver receiver = null;

	/**
	 * A JMSException is rethrown as FXMessageException "NamingException", and any other failure as
	 * "Unknown Excepion". In either case the object is never returned.
	 */
	public CTTSFXTradeReceiver() throws FXMessageException {
		super();
		try {
			receiver = new SimpleReceiver("queue/gwCTTSOrderRequestQueue");
			receiver.addCallback(this);
		} catch (JMSException e) {
			log.error("Destination cannot be found, Please check Jboss config", e);
			throw new FXMessageException("NamingException", e);
		} catch (Exception e) {
			log.error("Unknown Exception While Creat JMS Object", e);
			throw new FXMessageException("Unknown Excepion", e);
		}
	}

	/**
	 * The base receiver closes first, then the JMS subscription, which is skipped if it was never
	 * created.
	 */
	public void close() {
		super.close();
		if (receiver != null) {
			receiver.close();
		}
	}

}
