/*
 * Stand-in for the GS exchange client library's SubscriptionRequest (type 205), see MessageBase: GS asks
 * the client for the products it wants priced.
 */
package com.gs.ficc.ete.exchange.generic.datatypes;

public class SubscriptionRequest extends MessageBase {
	private static final long serialVersionUID = 1L;

	public SubscriptionRequest() {
		super(205);
	}
}
