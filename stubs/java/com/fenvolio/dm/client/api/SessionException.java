/*
 * Stand-in for the Digital Markets client API (com.fenvolio.dm), which no registry serves. It plays
 * the bank's side in-process: the session, accounts, spot rate streams and deal execution (see
 * com.fenvolio.dm.client.api.DigitalMarkets).
 */
package com.fenvolio.dm.client.api;

/** The reason a session lost its connection (stand-in). */
public class SessionException extends Exception {
	private static final long serialVersionUID = 1L;

	public SessionException(String message) {
		super(message);
	}
}
