/*
 * Subscribes a SimpleReceiver to the JMS topic topic/gwAdminMessageTopic with this object as its
 * callback, so the FXMessageReceiver base gets each admin message. Being a topic, every subscribed
 * process receives its own copy. close() shuts the base first, then the subscription.
 */
package cn.mitavo.jhf.gws.common.fxtrans;

import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;

import org.apache.commons.logging.Log;

/**
 * Receives the FX system's admin messages (market opened / closed) on topic/gwAdminMessageTopic
 * and hands each one to this receiver's callback.
 */
public class AdminMessageReceiver extends FXMessageReceiver {

	private static Log log = LogUtil.getLog(AdminMessageReceiver.class);
	private SimpleReceiver receiver = null;

	public AdminMessageReceiver() throws FXMessageException {
		try {
			receiver = new SimpleReceiver("topic/gwAdminMessageTopic");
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
		super.close();
		if (receiver != null) {
			receiver.close();
		}
	}
}
