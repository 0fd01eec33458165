/*
 * Delayed check that marks a spot price untradable if it is still the current one for its pair.
 * The task holds the price it was created for, the currency pair and a side string. When it runs,
 * it looks up the pair in the bid map for BUY or the ask map for SELL. Only if the stored entry
 * still carries the same price ID does it flag the price as not tradable and store it back. A
 * newer price under the pair, or no entry at all, leaves the map untouched.
 */
package cn.mitavo.jhf.gws.gs.task;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.gs.GSService;
import cn.mitavo.jhf.gws.gs.common.GSMessageKeeper;

import com.gs.ficc.ete.exchange.generic.datatypes.SpotPriceUpdate;

import java.util.TimerTask;

import org.apache.commons.logging.Log;

public class SpotPriceValidityCheckTask extends TimerTask {

	private GSMessageKeeper messageKeeper = null;
	private SpotPriceUpdate price = null;
	private String fxCurrencyPair=null;
	private String cache=null;
	private static Log log=LogUtil.getLog(SpotPriceValidityCheckTask.class);
	
	public SpotPriceValidityCheckTask(SpotPriceUpdate price,String fxCurrencyPair,String cache){
		messageKeeper=GSService.getInstance().getGSControl();
		this.price=price;
		this.fxCurrencyPair=fxCurrencyPair;
		this.cache=cache;
	}
	
	public void run() {

		try {
			synchronized (this) {
				// BUY uses the bid map and SELL the ask map, as GSRateCallback stores them; any other
				// side does nothing.
				if (cache.equalsIgnoreCase("BUY")) {
					if (messageKeeper.getRateBidMap().get(fxCurrencyPair) != null) {
						if (((SpotPriceUpdate) messageKeeper.getRateBidMap()
								.get(fxCurrencyPair)).getPriceID() != price
								.getPriceID()) {
						} else {
							log.warn("Price Expired:"
									+ price.toString());
							price.setIsTradable(false);
							messageKeeper.getRateBidMap().put(fxCurrencyPair, price);
						}
					}
				} else if (cache.equals("SELL")) {
					if (messageKeeper.getRateAskMap().get(fxCurrencyPair) != null) {
						if (((SpotPriceUpdate) messageKeeper.getRateAskMap()
								.get(fxCurrencyPair)).getPriceID() != price
								.getPriceID()) {
						} else {
							log.warn("Price Expired:"
									+ price.toString());
							price.setIsTradable(false);
							messageKeeper.getRateAskMap().put(fxCurrencyPair,
									price);
						}
					}
				}
			}
		} catch (Exception e) {
			// Failures, such as a null side string, are only logged and the task ends.
			log.error("JMS Message send Exception", e);
		}
	}

}
