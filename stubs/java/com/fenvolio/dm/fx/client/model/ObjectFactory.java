/*
 * Stand-in for the Digital Markets client API (com.fenvolio.dm), which no registry serves. It plays
 * the bank's side in-process: the session, accounts, spot rate streams and deal execution (see
 * com.fenvolio.dm.client.api.DigitalMarkets).
 */
package com.fenvolio.dm.fx.client.model;

/** Creates the deal objects given to AutoExService.execute (stand-in). */
public class ObjectFactory {

	public static Deal createDeal() {
		return new Deal();
	}

	public static Leg createLeg() {
		return new Leg();
	}
}
