/*
 * Carries one time-quote request for a counterparty, pair, side and amount as a serializable value
 * object, set and read field by field.
 */
package cn.mitavo.jhf.core.jms.bean;

import java.io.Serializable;
import java.math.BigDecimal;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A time quote (RFQ) request from the FX dealing system to a gateway.
 */
public class GwQuoteRequestInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String timeQuoteId;
	private String counterpartyId;
	private String currencyPair;
	/**
	 * Plain int; an unset side reads 0 and no value is checked.
	 */
	private int side;
	private BigDecimal amount;

	public String getTimeQuoteId() {
		return timeQuoteId;
	}

	public void setTimeQuoteId(String timeQuoteId) {
		this.timeQuoteId = timeQuoteId;
	}

	public String getCounterpartyId() {
		return counterpartyId;
	}

	public void setCounterpartyId(String counterpartyId) {
		this.counterpartyId = counterpartyId;
	}

	public String getCurrencyPair() {
		return currencyPair;
	}

	public void setCurrencyPair(String currencyPair) {
		this.currencyPair = currencyPair;
	}

	public int getSide() {
		return side;
	}

	public void setSide(int side) {
		this.side = side;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public String toString() {
		// Prints every instance field by reflection in short-prefix style, e.g.
		// GwQuoteRequestInfo[timeQuoteId=...,side=0,...].
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
