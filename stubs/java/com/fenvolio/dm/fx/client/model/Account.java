/*
 * Stand-in for the Digital Markets client API (com.fenvolio.dm), which no registry serves. It plays
 * the bank's side in-process: the session, accounts, spot rate streams and deal execution (see
 * com.fenvolio.dm.client.api.DigitalMarkets).
 */
package com.fenvolio.dm.fx.client.model;

/** A trading account of the session's user (stand-in). */
public class Account {

	private final String id;

	public Account(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String toString() {
		return "Account[id=" + id + "]";
	}
}
