/*
 * Stand-in for the GS exchange client library's SubscriptionResult, see MessageBase: the outcome for one
 * product of a SubscriptionUpdate, in the update's order.
 */
package com.gs.ficc.ete.exchange.generic.datatypes;

import java.io.Serializable;

public class SubscriptionResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean status;
	private String msg;

	public SubscriptionResult(boolean status, String msg) {
		this.status = status;
		this.msg = msg;
	}

	public boolean getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}

	public String toString() {
		return MessageBase.describe(this);
	}
}
