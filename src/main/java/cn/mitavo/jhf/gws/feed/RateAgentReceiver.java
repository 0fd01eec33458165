/*
 * Receives rate messages from a destination that the caller names. The constructor opens a
 * SimpleReceiver on that name and registers this object as its callback, so messages arrive
 * through the FXMessageReceiver base. close() shuts the base down and then the consumer.
 */
package cn.mitavo.jhf.gws.feed;

import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;

import org.apache.commons.logging.Log;

/**
 * RateAgent汇率接收: listens on the given destination (RateReceiverTopic) and hands each message
 * to the callback.
 */
public class RateAgentReceiver extends FXMessageReceiver
{
	private static Log log = LogUtil.getLog(RateAgentReceiver.class);
	private SimpleReceiver receiver = null;

	public RateAgentReceiver(String destination) throws FXMessageException
	{
		try
		{
			receiver = new SimpleReceiver(destination);
			receiver.addCallback(this);
		}
		catch (JMSException e)
		{
			// The destination is not checked before use; a bad name surfaces here as JMSException.
			// It is wrapped as NamingException, and every other failure is wrapped as Unknown
			// Excepion.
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
		super.close();
		if (receiver != null)
		{
			receiver.close();
		}
	}
}
