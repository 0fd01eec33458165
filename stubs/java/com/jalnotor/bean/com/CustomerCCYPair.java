/*
 * Stand-in for the CSG bridge's rate bean (com.jalnotor.bean.com, not served by any registry): one
 * bid/ask of a currency pair, with its rate id, the largest amount it holds for and its value date
 * (yyyy-MM-dd).
 */
package com.jalnotor.bean.com;

import java.io.Serializable;
import java.math.BigDecimal;

public class CustomerCCYPair implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String ccyPair;
	private final String rateId;
	private final BigDecimal bid;
	private final BigDecimal ask;
	private final BigDecimal amount;
	private final String valueDate;

	public CustomerCCYPair(String ccyPair, String rateId, BigDecimal bid, BigDecimal ask, BigDecimal amount,
			String valueDate) {
		this.ccyPair = ccyPair;
		this.rateId = rateId;
		this.bid = bid;
		this.ask = ask;
		this.amount = amount;
		this.valueDate = valueDate;
	}

	public String getCcyPair() {
		return ccyPair;
	}

	public String getRateId() {
		return rateId;
	}

	public BigDecimal getBid() {
		return bid;
	}

	public BigDecimal getAsk() {
		return ask;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public String getValueDate() {
		return valueDate;
	}

	public String toString() {
		return "CustomerCCYPair[" + ccyPair + " id=" + rateId + " bid=" + bid + " ask=" + ask + " amount=" + amount
				+ " valueDate=" + valueDate + "]";
	}
}
