/*
 * Stand-in for the Digital Markets client API (com.fenvolio.dm), which no registry serves. It plays
 * the bank's side in-process: the session, accounts, spot rate streams and deal execution (see
 * com.fenvolio.dm.client.api.DigitalMarkets).
 */
package com.fenvolio.dm.fx.client.model;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A deal: set by the client and given to AutoExService.execute; the bank returns it through
 * DealListener.onDeal with its id and status (EXECUTED, RATE_EXPIRED, INVALID, FAILED, CC_FAILED,
 * REFERRED) and, when executed, its legs filled (stand-in).
 */
public class Deal implements Serializable {
	private static final long serialVersionUID = 1L;

	private String ccyPair, type, counterpartyId, userId, clientUserId, clientRef, id, status;
	private boolean nonDeliverableForward;
	private Leg[] legs;

	public String getCCYPair() {
		return ccyPair;
	}

	public void setCCYPair(String ccyPair) {
		this.ccyPair = ccyPair;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCounterpartyId() {
		return counterpartyId;
	}

	public void setCounterpartyId(String counterpartyId) {
		this.counterpartyId = counterpartyId;
	}

	public boolean isNonDeliverableForward() {
		return nonDeliverableForward;
	}

	public void setNonDeliverableForward(boolean nonDeliverableForward) {
		this.nonDeliverableForward = nonDeliverableForward;
	}

	public Leg[] getLegs() {
		return legs;
	}

	public void setLegs(Leg[] legs) {
		this.legs = legs;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getClientUserId() {
		return clientUserId;
	}

	public void setClientUserId(String clientUserId) {
		this.clientUserId = clientUserId;
	}

	public String getClientRef() {
		return clientRef;
	}

	public void setClientRef(String clientRef) {
		this.clientRef = clientRef;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String toString() {
		return "Deal[" + type + " " + ccyPair + " ref=" + clientRef + " id=" + id + " status=" + status + " account="
				+ counterpartyId + " user=" + userId + " legs=" + (legs == null ? null : Arrays.asList(legs)) + "]";
	}
}
