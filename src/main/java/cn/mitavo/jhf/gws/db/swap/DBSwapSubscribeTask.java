/*
 * Runs one swap subscription action for one currency pair on a worker thread: subscribe,
 * unsubscribe, or unsubscribe then subscribe, chosen by the deal type given to the constructor.
 * Subscription ids returned by the FxApi singleton are kept in the subscribe-swap map from
 * DBAPIControlData, keyed by currency pair, and a later unsubscribe looks up the id to cancel
 * there. When subscribing or resetting fails after all retries, a GW-DB1105 system mail is sent
 * with the pair, a reason and the current time.
 */
package cn.mitavo.jhf.gws.db.swap;

import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.db.DBAPIControlData;
import cn.mitavo.jhf.gws.db.DBProperty;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.logging.Log;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;

/**
 * <p><strong>DBSwapSubscribeTask</strong> is  class for SwapSubscribe.</p> 
 */
public class DBSwapSubscribeTask implements Runnable 
{
	/** The DEALTYPE_SWAPSUBSCRIBE. */
	public final static int DEALTYPE_SWAPSUBSCRIBE = 1;
	/** The DEALTYPE_SWAPUNSUBSCRIBE. */
	public final static int DEALTYPE_SWAPUNSUBSCRIBE = 2;
	/** The DEALTYPE_SWAPRESETSUBSCRIBE. */
	public final static int DEALTYPE_SWAPRESETSUBSCRIBE = 3;
	
	/** The api. */
	private FxApi api = null;
	/** The subscribe swap map. */
	private Hashtable<String, String> subscribeSwapMap = null;
	/** The log. */
	private static Log log = LogUtil.getLog(DBSwapSubscribeTask.class);
	/** The currency pair. */
	private String currencyPair = null;
	/** The client id. */
	private String clientID = null;
	/** The deal type. */
	private int dealType = 0;
	
	
	/**
	 * Only stores the inputs and fetches the API and the map; no API call happens until run. The
	 * client id stays empty and is passed unchanged to every subscribe call.
	 */
	public DBSwapSubscribeTask(String currencyPair, int dealType) 
	{
		log.info("Create swap subscribe thread:" + currencyPair);
		this.currencyPair = currencyPair;
		this.dealType = dealType;
		api = FxApi.getInstance();
		subscribeSwapMap = DBAPIControlData.getInstance().getSubscribeSwapMap();
		clientID = "";
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() 
	{
		// The literal values match the DEALTYPE constants: 1 subscribe, 2 unsubscribe, 3 reset.
		if(dealType == 1)
		{
			log.info("start swap subscribe:" + currencyPair);
			if(!swapSubscrib())
			{
				String messageTime  = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
				
				Map<String, String> paramters = new HashMap<String,String>();
				paramters.put("CurrencyPair", currencyPair);
				paramters.put("ErrorReason", "CurrencyPair Swap Error");
				paramters.put("TradeTime", messageTime);
				SysMailService.sendMail("GW-DB1105",paramters);
				return;
			}
		}
		else if(dealType == 2)
		{
			log.info("start swapUnsubscrib:" + currencyPair);
			swapUnsubscrib();
		}
		else if(dealType == 3)
		{
			log.info("start swapResetSubscrib:" + currencyPair);
			// Reset reports failure only when the re-subscribe fails; an unsubscribe with no
			// stored id just logs and carries on.
			if(!spotResetSubscrib())
			{
				String messageTime  = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
				
				Map<String, String> paramters = new HashMap<String,String>();
				paramters.put("CurrencyPair", currencyPair);
				paramters.put("ErrorReason", "CurrencyPair Swap Error");
				paramters.put("TradeTime", messageTime);
				SysMailService.sendMail("GW-DB1105",paramters);
				return;
			}
		}
		else
		{
			// Any other deal type only logs an error; no mail is sent.
			log.error("Do Subscribe error");
		}
		
	}
	
	/**
	 * Swap requirement.
	 */
	private boolean swapSubscrib()
	{
		// Calls subscribeSwap until it returns a non-null id or the attempt count passes
		// DBProperty.SUB_COUNT, with no pause between attempts. The counter is raised before each
		// call and checked after it, so at most SUB_COUNT + 1 calls are made: with SUB_COUNT = 3,
		// calls 1 to 4 run and the loop stops after call 4 whether that call threw or returned
		// null.
		String swapSubscriptionId = null;
		int i = 0;
		int subscribeRetryCount = DBProperty.SUB_COUNT;
		while (swapSubscriptionId == null)
		{
			try 
			{
				StringBuffer sb = new StringBuffer();
				sb.append("SubscribeSwap ").append(++i).append(" Times ")
				.append("currencyPair: ").append(currencyPair)
				.append(" ClientID: ").append(clientID);

				log.info(sb.toString());
				swapSubscriptionId = api.subscribeSwap(currencyPair, clientID);
				if (i > subscribeRetryCount)
				{
					break;
				}
			}
			catch (FxApiException e) 
			{
				log.error("Do Subscribe error", e);
				if (i > subscribeRetryCount)
				{
					break;
				}
			}
		}
		
		// Only a successful id is stored; on failure the map keeps whatever entry the pair already
		// had.
		if(swapSubscriptionId != null)
		{
			synchronized (subscribeSwapMap)
			{
				subscribeSwapMap.put(currencyPair, swapSubscriptionId);
			}
			log.info(currencyPair + " swap subscribe");
			return true;
		}
		else
		{
			return false;
		}
	}

		
	/**
	 * Swap cancellation.
	 */
	private void swapUnsubscrib()
	{
		String swapSubscriptionId = DBAPIControlData.getInstance().getSubscribeSwapMap().get(currencyPair);
        log.info("UnSubscribSwap -- CurrencyPair: " + currencyPair + " SwapSubscriptionId: " + swapSubscriptionId);
        
        if(swapSubscriptionId == null)
        {
        	log.info(currencyPair + " not swap subscribe");
        }
        else
        {
        	api.unsubscribe(swapSubscriptionId);
        	// The map entry is removed only after the API unsubscribe call has returned.
        	subscribeSwapMap.remove(currencyPair);
            log.info(currencyPair + " swap unsubscribe");
        }
		
	}

	
	/**
	 * Cancels the pair's current subscription if one is stored, then subscribes again with the
	 * full retry loop; the result is that of the new subscribe.
	 */
	private boolean spotResetSubscrib()
	{
		swapUnsubscrib();
		if(!swapSubscrib())
		{
			return false;
		}
		else
		{
			return true;
		}
	}
}
