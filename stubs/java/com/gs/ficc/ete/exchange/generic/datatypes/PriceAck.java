/*
 * Stand-in for the GS exchange client library's PriceAck (type 202), see MessageBase: the receiver's
 * acknowledgement of one SpotPriceUpdate.
 */
package com.gs.ficc.ete.exchange.generic.datatypes;

public class PriceAck extends MessageBase {
	private static final long serialVersionUID = 1L;

	private long priceID;

	public PriceAck() {
		super(202);
	}

	public long getPriceID() {
		return priceID;
	}

	public void setPriceID(long priceID) {
		this.priceID = priceID;
	}
}
