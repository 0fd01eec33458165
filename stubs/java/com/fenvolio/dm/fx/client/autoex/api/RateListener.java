/*
 * Stand-in for the Digital Markets client API (com.fenvolio.dm), which no registry serves. It plays
 * the bank's side in-process: the session, accounts, spot rate streams and deal execution (see
 * com.fenvolio.dm.client.api.DigitalMarkets).
 */
package com.fenvolio.dm.fx.client.autoex.api;

import java.util.List;

/** Receives each rate list (bands, best first) of a subscription (stand-in). */
public interface RateListener {
	@SuppressWarnings("rawtypes")
	void onRate(List rates);
}
