/*
 * Stand-in for the Digital Markets client API (com.fenvolio.dm), which no registry serves. It plays
 * the bank's side in-process: the session, accounts, spot rate streams and deal execution (see
 * com.fenvolio.dm.client.api.DigitalMarkets).
 */
package com.fenvolio.dm.client.api;

/** Connection events of a service session (stand-in). */
public interface SessionListener {
	void onConnectionOK();

	void onConnectionError(SessionException se);

	void onConnectionHeartbeat();
}
