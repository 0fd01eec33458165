/*
 * Stand-in for the Digital Markets client API (com.fenvolio.dm), which no registry serves. It plays
 * the bank's side in-process: the session, accounts, spot rate streams and deal execution (see
 * com.fenvolio.dm.client.api.DigitalMarkets).
 */
package com.fenvolio.dm.client.api;

import com.fenvolio.dm.client.model.UserDetails;
import com.fenvolio.dm.fx.client.autoex.api.AutoExService;
import com.fenvolio.dm.fx.client.query.api.QueryService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A named session of the client (stand-in): its listeners, services and user. */
public class ServiceSession {

	private final DigitalMarkets dm;
	private final String name;
	private final List<SessionListener> listeners = new CopyOnWriteArrayList<SessionListener>();
	private final QueryService queryService;
	private final AutoExService autoExService;

	ServiceSession(DigitalMarkets dm, String name) {
		this.dm = dm;
		this.name = name;
		queryService = new QueryService(dm, name);
		autoExService = new AutoExService(dm);
	}

	public void addSessionListener(SessionListener listener) {
		listeners.add(listener);
	}

	@SuppressWarnings("rawtypes")
	public Object getService(Class type) {
		if (type == QueryService.class) {
			return queryService;
		}
		if (type == AutoExService.class) {
			return autoExService;
		}
		throw new IllegalArgumentException("No service " + type.getName() + " in session " + name);
	}

	public UserDetails getUserDetails() {
		return new UserDetails(dm.setting("dm.session." + name + ".user", ""));
	}

	AutoExService autoEx() {
		return autoExService;
	}

	void connected() {
		autoExService.connected();
		for (SessionListener l : listeners) {
			l.onConnectionOK();
		}
	}

	void lost(String reason) {
		autoExService.lost();
		for (SessionListener l : listeners) {
			l.onConnectionError(new SessionException(reason));
		}
	}

	void heartbeat() {
		for (SessionListener l : listeners) {
			l.onConnectionHeartbeat();
		}
	}
}
