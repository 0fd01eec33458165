/*
 * Carries a single cover trade order as a serializable value object: target counterparty, pair,
 * price id, side, amount, rate, dates, a request time, a sequence number and a layer id. Amount
 * and rate can be set either as BigDecimal or as decimal text, and toString dumps all fields for
 * logging.
 */
package cn.mitavo.jhf.core.jms.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A trade (order) request from the FX dealing system to a gateway.
 */
public class GwCpTradeRequestInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String counterpartyId;
	private String cpCoverId;
	private String currencyPair;
	private String priceId;
	/**
	 * Plain int, so an unset side reads 0; no value is checked here.
	 */
	private int side;
	private BigDecimal amount;
	private BigDecimal rate;
	private String tradeDate;
	private String valueDate;
	private Date requestTime;
	/**
	 * Boxed Long, unlike the int fields, so it stays null when never set.
	 */
	private Long seqNo;
	private int layerId;

	public String getCounterpartyId() {
		return counterpartyId;
	}

	public void setCounterpartyId(String counterpartyId) {
		this.counterpartyId = counterpartyId;
	}

	public String getCpCoverId() {
		return cpCoverId;
	}

	public void setCpCoverId(String cpCoverId) {
		this.cpCoverId = cpCoverId;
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

	/**
	 * Parses the text with new BigDecimal, keeping its scale ("1000.50" gives scale 2), and throws
	 * NumberFormatException on malformed text; null clears the field. A literal setAmount(null)
	 * does not compile, because both overloads accept it.
	 */
	public void setAmount(String amount) {
		this.amount = amount == null ? null : new BigDecimal(amount);
	}

	public BigDecimal getRate() {
		return rate;
	}

	public void setRate(BigDecimal rate) {
		this.rate = rate;
	}

	/**
	 * Same parsing as setAmount(String): "1.2345" becomes 1.2345 with scale 4, and null clears the
	 * rate.
	 */
	public void setRate(String rate) {
		this.rate = rate == null ? null : new BigDecimal(rate);
	}

	public String getTradeDate() {
		return tradeDate;
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public String getValueDate() {
		return valueDate;
	}

	public void setValueDate(String valueDate) {
		this.valueDate = valueDate;
	}

	public Date getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(Date requestTime) {
		this.requestTime = requestTime;
	}

	public Long getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(Long seqNo) {
		this.seqNo = seqNo;
	}

	public int getLayerId() {
		return layerId;
	}

	public void setLayerId(int layerId) {
		this.layerId = layerId;
	}

	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
