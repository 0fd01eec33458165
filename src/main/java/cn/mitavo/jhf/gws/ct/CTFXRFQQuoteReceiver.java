package cn.mitavo.jhf.gws.ct;

import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;

import org.apache.commons.logging.Log;

/**
 * Receives CT RFQ quote requests from the JMS queue
 */
public class CTFXRFQQuoteReceiver extends FXMessageReceiver {

	private static Log log = LogUtil.getLog(CTFXRFQQuoteReceiver.class);

	private SimpleReceiver receiver = null;

	/**
	 * Subscribes this object to the CT queue. Any failure is logged and rethrown as
	 * FXMessageException.
	 */
	public CTFXRFQQuoteReceiver() throws FXMessageException {
		super();
		try {
			receiver = new SimpleReceiver("queue/gwCTTQRequestQueue");
			receiver.addCallback(this);
		} catch (JMSException e) {
			log.error("Destination cannot be found, Please check Jboss config", e);
			throw new FXMessageException("NamingException", e);
		} catch (Exception e) {
			log.error("Unknown Exception While Creat JMS Object", e);
			throw new FXMessageException("Unknown Excepion", e);
		}
	}

	public void close() {
		super.close();
		if (receiver != null) {
			receiver.close();
		}
	}

}
