/*
 * Takes VR trade requests from the queue named by VRProperty.ORDER_REQ_QUEUE and passes them to
 * the inherited FXMessageReceiver handling, with this object as the SimpleReceiver's callback. Any
 * setup error comes out of the constructor as FXMessageException.
 */
package cn.mitavo.jhf.gws.virtual;

import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;
import cn.mitavo.jhf.gws.virtual.common.VRProperty;

import org.apache.commons.logging.Log;

/**
 * VR交易请求接收: listens on ORDER_REQ_QUEUE and hands each request to the callback.
 */
public class VRFXTradeReceiver extends FXMessageReceiver
{
	private static Log log = LogUtil.getLog(VRFXTradeReceiver.class);
	private SimpleReceiver receiver = null;

	/**
	 * The queue name is read from VRProperty when the object is built, so that value must already
	 * be set by then.
	 */
	public VRFXTradeReceiver() throws FXMessageException
	{
		try
		{
			receiver = new SimpleReceiver(VRProperty.ORDER_REQ_QUEUE);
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
		// The inherited part closes first, then the receiver; the null check keeps close from
		// failing when no receiver was assigned.
		super.close();
		if (receiver != null)
		{
			receiver.close();
		}
	}
}
