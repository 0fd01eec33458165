/*
 * Receives rates from a destination that the caller names, by registering this object as the
 * callback of a SimpleReceiver so each message reaches the inherited FXMessageReceiver handling.
 * Failures while creating or registering are logged and rethrown as FXMessageException.
 */
package cn.mitavo.jhf.gws.virtual;

import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;

import org.apache.commons.logging.Log;

/**
 * Agent汇率接收: listens on the given destination (RATE_REV_TOPIC) and hands each message
 * to the callback.
 */
public class AgentRateReceiver extends FXMessageReceiver
{
	private static Log log = LogUtil.getLog(AgentRateReceiver.class);
	private SimpleReceiver receiver = null;

	/**
	 * The destination string goes straight to SimpleReceiver; a name the JMS setup cannot resolve
	 * surfaces as JMSException and is rethrown as FXMessageException.
	 */
	public AgentRateReceiver(String destination) throws FXMessageException
	{
		try
		{
			receiver = new SimpleReceiver(destination);
			receiver.addCallback(this);
		}
		catch (JMSException e)
		{
			log.error("Destination cannot be found, Please chech Jboss config", e);
			throw new FXMessageException("NamingException", e);
		}
		catch (Exception e)
		{
			log.error("Unknown Exception While Creat JMS Object", e);
			throw new FXMessageException("Unknown Excepion", e);
		}
	}

	@Override
	public void close()
	{
		// Closes the inherited part before the JMS receiver.
		super.close();
		if (receiver != null)
		{
			receiver.close();
		}
	}
}
