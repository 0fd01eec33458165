/*
 * Stand-in for the Digital Markets client API (com.fenvolio.dm), which no registry serves. It plays
 * the bank's side in-process: the session, accounts, spot rate streams and deal execution (see
 * com.fenvolio.dm.client.api.DigitalMarkets).
 */
package com.fenvolio.dm.client.api;

/** Entry point of the API (stand-in): one DigitalMarkets per process. */
public class DigitalMarketsFactory {

	private static DigitalMarkets instance;

	public static synchronized DigitalMarkets getInstance() {
		if (instance == null) {
			instance = new DigitalMarkets();
		}
		return instance;
	}
}
