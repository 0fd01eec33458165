/*
 * Listens for quote requests on the JMS queue queue/gwBcTQRequestQueue by registering itself as
 * the callback of a SimpleReceiver. A JMSException during setup is logged with GAL0001 and any
 * other failure with GAL0010. Both are rethrown as FXMessageException. close stops the inherited
 * receiver first, then the JMS receiver if one was created.
 */
package cn.mitavo.jhf.gws.lb;

import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;
import cn.mitavo.jhf.gws.lb.common.GwErrorCodeHelper;

import org.apache.commons.logging.Log;

/**
 * LB询价接收
 */
public class LBFXRFQQuoteReceiver extends FXMessageReceiver
{
	private static Log log = LogUtil.getLog(LBFXRFQQuoteReceiver.class);
	private SimpleReceiver receiver = null;
	
	/**
	 * 构造方法
	 * @throws FXMessageException
	 */
	public LBFXRFQQuoteReceiver() throws FXMessageException
	{
		try 
		{
			receiver = new SimpleReceiver("queue/gwBcTQRequestQueue");
			// Registering this object routes every message from the queue into the
			// FXMessageReceiver handling this class inherits.
			receiver.addCallback(this);
		}
		catch (JMSException e) 
		{
			log.error(GwErrorCodeHelper.getMessage("GAL0001"), e);
			throw (new FXMessageException("NamingException", e));
		}
		catch (Exception e)
		{
			log.error(GwErrorCodeHelper.getMessage("GAL0010"), e);
			throw (new FXMessageException("Unknown Excepion", e));
		}			
	}
	
	/**
	 * 停止接收
	 */
	@Override
	public void close()
	{
		super.close();
		if(null != receiver)
		{
			receiver.close();
		}
	}

}
