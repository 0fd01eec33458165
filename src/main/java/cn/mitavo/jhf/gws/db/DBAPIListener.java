package cn.mitavo.jhf.gws.db;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;

import org.apache.commons.logging.Log;

import ratesapi.fx.FxApiListener;
import ratesapi.fx.Quotes;

/**
 * <p>
 * DeutscheBank API Listener(callback when API returns quote data or status
 * change.)
 * </p>
 * 
 */
public class DBAPIListener implements FxApiListener {

	/** rate callback */
	private IMessageCallback rateCallback = null;
	
	/** API Status callback */
	private IMessageCallback statusCallback = null;
	
	/** subscribe callback */
	private IMessageCallback subscribeCallback = null;
	
	/** api control data */
	private DBAPIControlData apiControlData = null;
	
	/** LOG */
	private static Log log = LogUtil.getLog(DBAPIListener.class);
	
	/** CounterParty Swap Spot Logger */
	private GWDataLogger swaplogger;
	
	/**
	 * constructor
	 */
	public DBAPIListener() {
		log.info("Init DeutscheBank API listener");
		apiControlData = DBAPIControlData.getInstance();
		swaplogger=GWDataLogger.getInstance("CpSwapRate");
	}

	/**
	 * @param rateCallback
	 */
	public void setRateCallback(IMessageCallback rateCallback) {
		this.rateCallback = rateCallback;
	}

	/**
	 * @param statusCallback
	 */
	public void setStatusCallback(IMessageCallback statusCallback) {
		this.statusCallback = statusCallback;
	}

	/**
	 * @param subscribeCallback
	 */
	public void setSubscribeCallback(IMessageCallback subscribeCallback) {
		this.subscribeCallback = subscribeCallback;
	}

	/**
	 * API connect status change event
	 */
	public void onConnectionChanged(int connectionStatus) {
		log.info("DeutscheBank API connect status changed");
		try{
			// The status is passed on as its decimal string. If no status callback was set, the
			// NullPointerException is caught and logged here.
			statusCallback.dealItem(String.valueOf(connectionStatus));
		}catch(Exception e){
			log.error("Message from CP error", e);
		}
	}

	/**
	 * quotes received event
	 */
	public void onQuotes(Quotes quotes) {
		try{
			// This is set before any filtering, so unknown or unsubscribed quotes still mark the
			// connection as checked.
			DBAPIControlData.getInstance().setOkFlag(true);
			log.info("Quotes Received...");
			
			if(!saveSpotCache(quotes))
				return;
			
			rateCallback.dealItem(quotes);
		}catch(Exception e){
			log.error("Message from CP error", e);
		}
	}

	/**
	 * save spot quotes
	 * 
	 * @param quotes
	 * @return true if the quotes belong to a spot subscription
	 */
	private boolean saveSpotCache(Quotes quotes) {
		
		String CPCurrencyPair = quotes.getCurrencyPair();
		// The counterparty's pair name is translated to the internal pair, which is the key of
		// both rate caches. Quotes for unmapped pairs are dropped before any cache is touched.
		String FXCurrencyPair = (String)DBProperty.getCpCurrencyPairs().get(CPCurrencyPair);
		
		if (FXCurrencyPair == null) {
			log.warn("Unknown Currency Pair Quotes Received! <===> " + CPCurrencyPair);
			return false;
		}
		
		// Swap subscriptions are checked first. A swap quote is logged and cached but returns
		// false, so it never reaches the rate callback. The id lookup scans all map values.
		if (apiControlData.getSubscribeSwapMap().containsValue(quotes.getSubscriptionId())) {
			// for forward swap log
			swaplogger.write(quotes.toString());
			
			CountLimitCache swapCache = apiControlData.getRateSwapMap().get(FXCurrencyPair);
			if (swapCache == null) {
				swapCache = new CountLimitCache(DBProperty.QUOTESLIST_LIMIT);
				DBAPIControlData.getInstance().getRateSwapMap().put(FXCurrencyPair, swapCache);
			}
			// Entries are keyed by quote id. The cache is created with capacity QUOTESLIST_LIMIT.
			swapCache.put(quotes.getId(), quotes);
			return false;
		} 
		if (apiControlData.getSubscribeMap().containsValue(quotes.getSubscriptionId())) {
			
			CountLimitCache cache = (CountLimitCache) apiControlData.getRateMap().get(FXCurrencyPair);
			if (cache == null) {
				cache = new CountLimitCache(DBProperty.QUOTESLIST_LIMIT);
				apiControlData.getRateMap().put(FXCurrencyPair, cache);
			}
			
			cache.put(quotes.getId(), quotes);
			return true;
		}
		
		// A quote whose subscription id is in neither map is dropped without a log entry.
		return false;
	}

	/**
	 * subscribe end event
	 */
	public void onSubscriptionEnded(String subscriptionId) {
		log.info("DeutscheBank API subscript ended, endedID:" + subscriptionId);
		try {
			subscribeCallback.dealItem(subscriptionId);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	/**
	 * debug message event
	 */
	public void onDebug(String message) {
		// do nothing

	}
	
	/**
	 * information message event
	 */
	public void onInfo(String message) {
		// do nothing
	}
	
	/**
	 * warning message event
	 */
	public void onWarning(String message) {
		// do nothing
	}
	
	/**
	 * error message event
	 */
	public void onError(String message) {
		// do nothing
	}

	/**
	 * close before exit
	 */
	public void colse() {
		// Only callbacks that were set are stopped, so calling this before the setters is
		// harmless.
		if (rateCallback != null) {
			rateCallback.stop();
		}
		if (statusCallback != null) {
			statusCallback.stop();
		}
		if (subscribeCallback != null) {
			subscribeCallback.stop();
		}
	}
}
