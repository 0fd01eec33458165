/*
 * Stand-in for the Digital Markets client API (com.fenvolio.dm), which no registry serves. It plays
 * the bank's side in-process: the session, accounts, spot rate streams and deal execution (see
 * com.fenvolio.dm.client.api.DigitalMarkets).
 */
package com.fenvolio.dm.fx.client.model;

import java.io.Serializable;

/** A settlement date, yyyyMMdd (stand-in). */
public class ValueDate implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String date;

	public ValueDate(String date) {
		this.date = date;
	}

	public String getAsString() {
		return date;
	}

	public String toString() {
		return date;
	}
}
