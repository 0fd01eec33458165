/*
 * Stand-in for the Digital Markets client API (com.fenvolio.dm), which no registry serves. It plays
 * the bank's side in-process: the session, accounts, spot rate streams and deal execution (see
 * com.fenvolio.dm.client.api.DigitalMarkets).
 */
package com.fenvolio.dm;

/** A failure of the API (stand-in). */
public class DigitalMarketsException extends Exception {
	private static final long serialVersionUID = 1L;

	public DigitalMarketsException(String message) {
		super(message);
	}
}
