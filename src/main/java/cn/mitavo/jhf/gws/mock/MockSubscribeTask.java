/*
 * Performs one spot subscribe, unsubscribe, or unsubscribe-then-resubscribe for a single currency
 * pair against the FxApi singleton, as a Runnable. Results go into the subscription map shared
 * through MockAPIControlData, keyed by pair name with the subscription id as the value; later
 * unsubscribe and reset tasks read that map. Subscription retries are bounded by
 * MockProperty.SUB_COUNT.
 */
package cn.mitavo.jhf.gws.mock;

import cn.mitavo.jhf.core.util.LogUtil;

import java.util.Hashtable;

import org.apache.commons.logging.Log;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;

/**
 * MockSubscribeTask
 *
 */
public class MockSubscribeTask implements Runnable {
	// Spot Subscribe
	public static final int DEALTYPE_SPOTSUBSCRIBE = 1;
	// Spot Unsubscribe
	public static final int DEALTYPE_SPOTUNSUBSCRIBE = 2;
	// SPOT Reset Subscribe
	public static final int DEALTYPE_SPOTRESETSUBSCRIBE = 3;

	private FxApi api = null;
	private Hashtable<String, String> subscribeMap = null;
	private static Log log = LogUtil.getLog(MockSubscribeTask.class);

	private String currencyPair = null;
	private String clientID = null;
	/**
	 * Set from the three DEALTYPE constants; any other value only logs an error in run.
	 */
	private int dealType = 0; // 1:spotSubscrib,2:spotUnsubscrib,3:spotResetSubscrib
	
	/**
	 * constructor
	 * 
	 * @param currencyPair
	 * @param dealType
	 */
	public MockSubscribeTask(String currencyPair, int dealType) {
		log.info("Create subscribe thread:" + currencyPair);
		this.currencyPair = currencyPair;
		this.dealType = dealType;
		this.api = FxApi.getInstance();
		// This is the map shared with every other task through MockAPIControlData.
		this.subscribeMap = MockAPIControlData.getInstance().getSubscribeMap();
		this.clientID = "";
	}

	/**
	 * run
	 */
	public void run() {

		if (dealType == DEALTYPE_SPOTSUBSCRIBE) {
			log.info("start subscribe:" + currencyPair);
			if (!spotSubscrib()) {
				return;
			}
		} else if (dealType == DEALTYPE_SPOTUNSUBSCRIBE) {
			log.info("start spotUnsubscrib:" + currencyPair);
			spotUnsubscrib();
		} else if (dealType == DEALTYPE_SPOTRESETSUBSCRIBE) {
			log.info("start spotResetSubscrib:" + currencyPair);
			if (!spotResetSubscrib()) {
				return;
			}
		} else {
			log.error("start spot init setting param error");
			return;
		}
	}

	/**
	 * spotSubscrib
	 * 
	 * @return boolean
	 */
	private boolean spotSubscrib() {
		String spotSubscriptionId = null;
		int i = 0;
		int subscribeRetryCount = MockProperty.SUB_COUNT;
		// Trace with SUB_COUNT 2: attempts i=1, 2 and 3 each retry on a null id or an
		// FxApiException while i <= 2, and the third failure breaks out. So at most SUB_COUNT+1
		// attempts are made, back to back with no pause, and a non-null id ends the loop at once.
		while (spotSubscriptionId == null) {
			try {
				i += 1;
				spotSubscriptionId = api.subscribeSpot(currencyPair, clientID);
				// On a null result this retries; on a non-null result, continue re-tests the loop
				// condition, which then exits.
				if (i <= subscribeRetryCount) {
					continue;
				}
			} catch (FxApiException e) {
				log.error("Thread spotSubscrib:" + currencyPair + " error " + i + " times.", e);
				if (i <= subscribeRetryCount) {
					continue;
				} else {
					break;
				}
			}
			break;
		}
		if (spotSubscriptionId != null) {
			// Locks the map itself, the same monitor that Hashtable's own methods use.
			synchronized (subscribeMap) {
				subscribeMap.put(currencyPair, spotSubscriptionId);
			}
			log.info(currencyPair + " subscribe");
			return true;
		}
		// false means every attempt failed, and the map is left unchanged.
		return false;
	}

	/**
	 * spotUnsubscrib
	 */
	private void spotUnsubscrib() {
		String spotSubscriptionId = (String) MockAPIControlData.getInstance().getSubscribeMap().get(currencyPair);
		// An unknown pair is only logged, so a second unsubscribe of the same pair has no further
		// effect.
		if (spotSubscriptionId == null) {
			log.info(currencyPair + " not subscribe");
		} else {
			// The API call comes first; if it throws, the map entry stays in place.
			api.unsubscribe(spotSubscriptionId);
			subscribeMap.remove(currencyPair);
			log.info(currencyPair + " unsubscribe");
		}
	}

	/**
	 * spotResetSubscrib
	 * 
	 * @return boolean
	 */
	private boolean spotResetSubscrib() {
		// A pair that was never subscribed is simply subscribed, and the result is that of the new
		// subscription.
		spotUnsubscrib();
		if (!spotSubscrib()) {
			return false;
		}
		return true;
	}
}
