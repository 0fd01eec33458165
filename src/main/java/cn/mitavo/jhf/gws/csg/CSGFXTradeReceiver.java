package cn.mitavo.jhf.gws.csg;

import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;

import org.apache.commons.logging.Log;

/**
 * Receives CSG order requests from the JMS queue
 */
public class CSGFXTradeReceiver extends FXMessageReceiver {

	private static Log log = LogUtil.getLog(CSGFXTradeReceiver.class);

	private SimpleReceiver receiver = null;

	/**
	 * Subscribes this object to the CSG order request queue. Any failure is logged and rethrown as
	 * FXMessageException, so no half-built receiver is returned.
	 */
	public CSGFXTradeReceiver() throws FXMessageException {
		super();
		try {
			receiver = new SimpleReceiver("queue/gwCSGOrderRequestQueue");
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
		// Base resources are closed first, then the JMS receiver if one was created.
		if (receiver != null) {
			receiver.close();
		}
	}

}
