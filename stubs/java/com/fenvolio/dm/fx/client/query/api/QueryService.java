/*
 * Stand-in for the Digital Markets client API (com.fenvolio.dm), which no registry serves. It plays
 * the bank's side in-process: the session, accounts, spot rate streams and deal execution (see
 * com.fenvolio.dm.client.api.DigitalMarkets).
 */
package com.fenvolio.dm.fx.client.query.api;

import com.fenvolio.dm.client.api.DigitalMarkets;
import com.fenvolio.dm.fx.client.model.Account;

/**
 * Queries of a session (stand-in): the accounts of its user, from the setting
 * dm.session.&lt;name&gt;.accounts (comma list).
 */
public class QueryService {

	private final DigitalMarkets dm;
	private final String session;

	public QueryService(DigitalMarkets dm, String session) {
		this.dm = dm;
		this.session = session;
	}

	public Account[] getAccounts() {
		String[] ids = dm.setting("dm.session." + session + ".accounts", "").split(",");
		Account[] accounts = new Account[ids[0].trim().length() == 0 ? 0 : ids.length];
		for (int i = 0; i < accounts.length; i++) {
			accounts[i] = new Account(ids[i].trim());
		}
		return accounts;
	}
}
