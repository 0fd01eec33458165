/*
 * Stand-in for the Digital Markets client API (com.fenvolio.dm), which no registry serves. It plays
 * the bank's side in-process: the session, accounts, spot rate streams and deal execution (see
 * com.fenvolio.dm.client.api.DigitalMarkets).
 */
package com.fenvolio.dm.fx.client.model;

import java.math.BigDecimal;

/** One band of a spot rate list: prices for up to its size, status ACTIVE or CLOSED (stand-in). */
public class Rate {

	private final String baseCCY, termsCCY, tenor, id, status;
	private final BigDecimal bid, ask, size;
	private final ValueDate valueDate;

	public Rate(String baseCCY, String termsCCY, String tenor, String id, String status, BigDecimal bid,
			BigDecimal ask, BigDecimal size, ValueDate valueDate) {
		this.baseCCY = baseCCY;
		this.termsCCY = termsCCY;
		this.tenor = tenor;
		this.id = id;
		this.status = status;
		this.bid = bid;
		this.ask = ask;
		this.size = size;
		this.valueDate = valueDate;
	}

	public String getBaseCCY() {
		return baseCCY;
	}

	public String getTermsCCY() {
		return termsCCY;
	}

	public String getCCYPair() {
		return baseCCY + "/" + termsCCY;
	}

	public String getTenor() {
		return tenor;
	}

	public String getId() {
		return id;
	}

	public String getStatus() {
		return status;
	}

	public boolean isActive() {
		return "ACTIVE".equals(status);
	}

	public BigDecimal getBid() {
		return bid;
	}

	public BigDecimal getAsk() {
		return ask;
	}

	public BigDecimal getBidSize() {
		return size;
	}

	public BigDecimal getAskSize() {
		return size;
	}

	public ValueDate getValueDate() {
		return valueDate;
	}

	public String toString() {
		return "Rate[" + getCCYPair() + " " + tenor + " " + id + " " + status + " " + bid + "/" + ask + " up to " + size
				+ " value " + valueDate + "]";
	}
}
