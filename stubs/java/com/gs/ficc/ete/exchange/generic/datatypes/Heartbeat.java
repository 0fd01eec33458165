/*
 * Stand-in for the GS exchange client library's Heartbeat (type 200), see MessageBase.
 */
package com.gs.ficc.ete.exchange.generic.datatypes;

public class Heartbeat extends MessageBase {
	private static final long serialVersionUID = 1L;

	private long heartbeatID;

	public Heartbeat() {
		super(200);
	}

	public long getHeartbeatID() {
		return heartbeatID;
	}

	public void setHeartbeatID(long heartbeatID) {
		this.heartbeatID = heartbeatID;
	}
}
