/*
 * Stand-in for the Digital Markets client API (com.fenvolio.dm), which no registry serves. It plays
 * the bank's side in-process: the session, accounts, spot rate streams and deal execution (see
 * com.fenvolio.dm.client.api.DigitalMarkets).
 */
package com.fenvolio.dm.fx.client.autoex.api;

import com.fenvolio.dm.fx.client.model.Deal;

/** Receives the outcome of each executed deal (stand-in). */
public interface DealListener {
	void onDeal(Deal deal);
}
