/*
 * Stand-in for the Digital Markets client API (com.fenvolio.dm), which no registry serves. It plays
 * the bank's side in-process: the session, accounts, spot rate streams and deal execution (see
 * com.fenvolio.dm.client.api.DigitalMarkets).
 */
package com.fenvolio.dm.client.model;

/** The user a session is logged in as (stand-in). */
public class UserDetails {

	private final String userId;

	public UserDetails(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public String toString() {
		return "UserDetails[userId=" + userId + "]";
	}
}
