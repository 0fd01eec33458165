/*
 * Carries one swap trade order (cover id, counterparty, pair, price id, side, amount and rate) as
 * a serializable value object with plain accessors.
 */
package cn.mitavo.jhf.core.jms.bean;

import java.io.Serializable;
import java.math.BigDecimal;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A swap trade request from the FX dealing system to a gateway.
 */
public class GwSwapTradeRequestInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Its accessors getCp_cover_id and setCp_cover_id keep the underscores, so the bean property
	 * is cp_cover_id, not cpCoverId as in GwCpTradeRequestInfo.
	 */
	private String cp_cover_id;
	private String counterpartyId;
	private String currencyPair;
	private String priceId;
	/**
	 * Plain int; an unset side reads 0.
	 */
	private int side;
	/**
	 * Amount and rate have BigDecimal setters only, unlike GwCpTradeRequestInfo, so callers
	 * holding text parse it themselves.
	 */
	private BigDecimal amount;
	private BigDecimal rate;

	public String getCp_cover_id() {
		return cp_cover_id;
	}

	public void setCp_cover_id(String cp_cover_id) {
		this.cp_cover_id = cp_cover_id;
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

	public String getPriceId() {
		return priceId;
	}

	public void setPriceId(String priceId) {
		this.priceId = priceId;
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

	public BigDecimal getRate() {
		return rate;
	}

	public void setRate(BigDecimal rate) {
		this.rate = rate;
	}

	public String toString() {
		// Reflection lists all instance fields as GwSwapTradeRequestInfo[cp_cover_id=...,...].
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
