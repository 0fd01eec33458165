/*
 * Listens on the gwDrOrderRequestQueue JMS queue through a SimpleReceiver that delivers messages
 * to this FXMessageReceiver as its callback; close shuts down the base receiver first and then the
 * JMS receiver.
 */
package cn.mitavo.jhf.gws.dkib;

import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;

import org.apache.commons.logging.Log;

/**
 * <p><strong>DKIBFXTradeReceiver</strong> is custom class.</p> 
 */
public class DKIBFXTradeReceiver extends FXMessageReceiver
{
	/** The log. */
	private static Log LOG = LogUtil.getLog(DKIBFXTradeReceiver.class);
	/** The receiver. */
	private SimpleReceiver receiver = null;
	
    /**
     * Any JMS or other failure while creating or registering the receiver is logged and rethrown
     * as FXMessageException, so the constructor returns no object that lacks a receiver.
     */
    public DKIBFXTradeReceiver() throws FXMessageException
    {
		try 
		{
			receiver = new SimpleReceiver("queue/gwDrOrderRequestQueue");
			receiver.addCallback(this);
		}
		catch (JMSException e) 
		{
			LOG.error("Destination cannot be found, Please chech Jboss config", e);
			throw new FXMessageException("NamingException", e);
		}
		catch (Exception e) 
		{
			LOG.error("Unknown Exception While Creat JMS Object", e);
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
