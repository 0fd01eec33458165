/*
 * Stand-in for the GS exchange client library's SubscriptionStatus (type 210), see MessageBase: GS's
 * answer to a SubscriptionUpdate, true when every product succeeded, with one result per product.
 */
package com.gs.ficc.ete.exchange.generic.datatypes;

public class SubscriptionStatus extends MessageBase {
	private static final long serialVersionUID = 1L;

	private boolean status;
	private SubscriptionResult[] results;

	public SubscriptionStatus() {
		super(210);
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public SubscriptionResult[] getResults() {
		return results;
	}

	public void setResults(SubscriptionResult[] results) {
		this.results = results;
	}
}
