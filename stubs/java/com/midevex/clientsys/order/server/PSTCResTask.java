/*
 * Stand-in for the CSG bridge client API's order result task (com.midevex.clientsys, not served by
 * any registry): the client overrides it to receive the answer to each order.
 */
package com.midevex.clientsys.order.server;

import com.jalnotor.bean.com.OrderTicket;

public abstract class PSTCResTask {
	protected abstract void onReceiveResult(OrderTicket orderTicket);

	/** Called by the bridge stand-in with the ticket that answers an order. */
	public void receive(OrderTicket orderTicket) {
		onReceiveResult(orderTicket);
	}
}
