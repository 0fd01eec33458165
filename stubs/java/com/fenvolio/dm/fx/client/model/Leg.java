/*
 * Stand-in for the Digital Markets client API (com.fenvolio.dm), which no registry serves. It plays
 * the bank's side in-process: the session, accounts, spot rate streams and deal execution (see
 * com.fenvolio.dm.client.api.DigitalMarkets).
 */
package com.fenvolio.dm.fx.client.model;

import java.io.Serializable;
import java.math.BigDecimal;

/** One leg of a deal: set by the client, filled (contra amount, value date) by the bank (stand-in). */
public class Leg implements Serializable {
	private static final long serialVersionUID = 1L;

	private String side, spotRateId, currency, tenor;
	private BigDecimal amount, spotRate, contraAmount;
	private ValueDate valueDate = new ValueDate(null);

	public String getSide() {
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public String getSpotRateId() {
		return spotRateId;
	}

	public void setSpotRateId(String spotRateId) {
		this.spotRateId = spotRateId;
	}

	public BigDecimal getSpotRate() {
		return spotRate;
	}

	public void setSpotRate(BigDecimal spotRate) {
		this.spotRate = spotRate;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getTenor() {
		return tenor;
	}

	public void setTenor(String tenor) {
		this.tenor = tenor;
	}

	public BigDecimal getContraAmount() {
		return contraAmount;
	}

	public void setContraAmount(BigDecimal contraAmount) {
		this.contraAmount = contraAmount;
	}

	public ValueDate getValueDate() {
		return valueDate;
	}

	public void setValueDate(ValueDate valueDate) {
		this.valueDate = valueDate;
	}

	public String toString() {
		return "Leg[" + side + " " + amount + " " + currency + " " + tenor + " at " + spotRate + " (" + spotRateId
				+ "), contra " + contraAmount + ", value " + valueDate + "]";
	}
}
