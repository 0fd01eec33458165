/*
 * Stand-in for the CSG bridge client API's rate task (com.midevex.clientsys, not served by any
 * registry): the client overrides it to receive the bridge's rates.
 */
package com.midevex.clientsys.rate.server;

import com.jalnotor.bean.com.CustomerCCYPair;

public abstract class PSTCRateTask {
	protected abstract void onReceiveCCYPair(CustomerCCYPair ccyPair);

	/** Called by the bridge stand-in for each rate of a subscribed pair. */
	public void receive(CustomerCCYPair ccyPair) {
		onReceiveCCYPair(ccyPair);
	}
}
