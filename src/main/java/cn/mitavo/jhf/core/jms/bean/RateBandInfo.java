/*
 * Holds one tier of a quoted rate as a serializable value object: the rate, the contract and
 * counter currencies, lower and upper bounds in each currency, a price id, a value date and a
 * tradable flag. Rate and bounds take BigDecimal or decimal text; toGrossString gives a compact
 * one-line form and toString a full reflective dump.
 */
package cn.mitavo.jhf.core.jms.bean;

import java.io.Serializable;
import java.math.BigDecimal;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * One price band (tier) of a counterparty spot rate.
 */
public class RateBandInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private BigDecimal rate;
	private String contractCurrency;
	private String counterCurrency;
	/**
	 * Bounds exist in both contract and counter currency; nothing here checks lower against upper
	 * or one currency against the other.
	 */
	private BigDecimal contractLowerAmount;
	private BigDecimal counterLowerAmount;
	private BigDecimal contractUpperAmount;
	private BigDecimal counterUpperAmount;
	private String priceId;
	private String valueDate;
	private boolean tradable;

	public BigDecimal getRate() {
		return rate;
	}

	public void setRate(BigDecimal rate) {
		this.rate = rate;
	}

	public void setRate(String rate) {
		// Parses with new BigDecimal: null clears the rate, malformed text throws
		// NumberFormatException, and the text's scale is kept.
		this.rate = rate == null ? null : new BigDecimal(rate);
	}

	public String getContractCurrency() {
		return contractCurrency;
	}

	public void setContractCurrency(String contractCurrency) {
		this.contractCurrency = contractCurrency;
	}

	public String getCounterCurrency() {
		return counterCurrency;
	}

	public void setCounterCurrency(String counterCurrency) {
		this.counterCurrency = counterCurrency;
	}

	public void setContractLowerAmount(BigDecimal contractLowerAmount) {
		this.contractLowerAmount = contractLowerAmount;
	}

	public void setContractLowerAmount(String contractLowerAmount) {
		// Same parsing as setRate(String); a literal null argument does not compile, because both
		// overloads accept it.
		this.contractLowerAmount = contractLowerAmount == null ? null : new BigDecimal(contractLowerAmount);
	}

	public void setCounterLowerAmount(BigDecimal counterLowerAmount) {
		this.counterLowerAmount = counterLowerAmount;
	}

	public void setCounterLowerAmount(String counterLowerAmount) {
		this.counterLowerAmount = counterLowerAmount == null ? null : new BigDecimal(counterLowerAmount);
	}

	public BigDecimal getContractUpperAmount() {
		return contractUpperAmount;
	}

	public void setContractUpperAmount(BigDecimal contractUpperAmount) {
		this.contractUpperAmount = contractUpperAmount;
	}

	public void setContractUpperAmount(String contractUpperAmount) {
		this.contractUpperAmount = contractUpperAmount == null ? null : new BigDecimal(contractUpperAmount);
	}

	public BigDecimal getCounterUpperAmount() {
		return counterUpperAmount;
	}

	public void setCounterUpperAmount(BigDecimal counterUpperAmount) {
		this.counterUpperAmount = counterUpperAmount;
	}

	public void setCounterUpperAmount(String counterUpperAmount) {
		this.counterUpperAmount = counterUpperAmount == null ? null : new BigDecimal(counterUpperAmount);
	}

	public String getPriceId() {
		return priceId;
	}

	public void setPriceId(String priceId) {
		this.priceId = priceId;
	}

	public String getValueDate() {
		return valueDate;
	}

	public void setValueDate(String valueDate) {
		this.valueDate = valueDate;
	}

	public boolean isTradable() {
		return tradable;
	}

	public void setTradable(boolean tradable) {
		this.tradable = tradable;
	}

	/** rate(lower-upper,priceId,valueDate,tradable), for CpSpotRateInfo.toGrossString. */
	String toGrossString() {
		// Uses the contract bounds only; counter amounts and currencies are left out. Null fields
		// print as null, and BigDecimal uses its own toString, so new BigDecimal("1E+6") prints as
		// 1E+6. Example: rate 1.2345, bounds 0 and 1000000, priceId P1, valueDate V, tradable true
		// give 1.2345(0-1000000,P1,V,true).
		return rate + "(" + contractLowerAmount + "-" + contractUpperAmount + "," + priceId + ","
				+ valueDate + "," + tradable + ")";
	}

	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
