/*
 * Stand-in for the GS exchange client library's HeartbeatReply (type 201), see MessageBase: the id and
 * the timestamp of the Heartbeat it answers.
 */
package com.gs.ficc.ete.exchange.generic.datatypes;

public class HeartbeatReply extends MessageBase {
	private static final long serialVersionUID = 1L;

	private long heartbeatID;
	private long heartbeatTime;

	public HeartbeatReply() {
		super(201);
	}

	public long getHeartbeatID() {
		return heartbeatID;
	}

	public void setHeartbeatID(long heartbeatID) {
		this.heartbeatID = heartbeatID;
	}

	public long getHeartbeatTime() {
		return heartbeatTime;
	}

	public void setHeartbeatTime(long heartbeatTime) {
		this.heartbeatTime = heartbeatTime;
	}
}
