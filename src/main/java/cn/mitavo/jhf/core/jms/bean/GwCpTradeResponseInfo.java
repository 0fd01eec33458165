/*
 * Carries a gateway's reply to one cover trade as a serializable value object: the echoed order
 * fields, the gateway's confirm id and trade date, a counter amount, a success flag with error
 * code and message, a response time and a comment. Numeric fields take BigDecimal or decimal text,
 * and the value date takes either compact or hyphenated text.
 */
package cn.mitavo.jhf.core.jms.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * The answer of a gateway to a GwCpTradeRequestInfo.
 */
public class GwCpTradeResponseInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String counterpartyId;
	private String cpCoverId;
	private String cpConfirmId;
	private String currencyPair;
	private String priceId;
	private int side;
	private BigDecimal amount;
	private BigDecimal counterAmount;
	private BigDecimal rate;
	private String tradeDate;
	private String cpTradeDate;
	private String valueDate;
	/**
	 * Defaults to false, so a reply whose flag is never set carries success false alongside
	 * whatever error fields were set.
	 */
	private boolean successFlag;
	private String errorCode;
	private String errorMsg;
	private Date responseTime;
	private String tradeComment;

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

	public String getCpConfirmId() {
		return cpConfirmId;
	}

	public void setCpConfirmId(String cpConfirmId) {
		this.cpConfirmId = cpConfirmId;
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
	 * Parses decimal text with new BigDecimal and keeps the text's scale; malformed text throws
	 * NumberFormatException and null clears the field.
	 */
	public void setAmount(String amount) {
		this.amount = amount == null ? null : new BigDecimal(amount);
	}

	public BigDecimal getCounterAmount() {
		return counterAmount;
	}

	public void setCounterAmount(BigDecimal counterAmount) {
		this.counterAmount = counterAmount;
	}

	/**
	 * Same parsing as setAmount(String), e.g. "123450.00" becomes 123450.00 with scale 2.
	 */
	public void setCounterAmount(String counterAmount) {
		this.counterAmount = counterAmount == null ? null : new BigDecimal(counterAmount);
	}

	public BigDecimal getRate() {
		return rate;
	}

	public void setRate(BigDecimal rate) {
		this.rate = rate;
	}

	/**
	 * Same parsing for the rate; "0.9" and "0.90" give BigDecimals that equals() treats as
	 * different because their scales differ.
	 */
	public void setRate(String rate) {
		this.rate = rate == null ? null : new BigDecimal(rate);
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public void setCpTradeDate(String cpTradeDate) {
		this.cpTradeDate = cpTradeDate;
	}

	public String getValueDate() {
		return valueDate;
	}

	public void setValueDate(String valueDate) {
		this.valueDate = valueDate;
	}

	public void setSuccessFlag(boolean successFlag) {
		this.successFlag = successFlag;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public Date getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(Date responseTime) {
		this.responseTime = responseTime;
	}

	public String getTradeComment() {
		return tradeComment;
	}

	public void setTradeComment(String tradeComment) {
		this.tradeComment = tradeComment;
	}

	/** Takes a "yyyy-MM-dd" (or "yyyyMMdd") date as valueDate "yyyyMMdd". */
	public void setValueDate_(String valueDate) {
		// Strips every hyphen, so "yyyy-MM-dd" text becomes yyyyMMdd and text that is already
		// compact passes unchanged; the format itself is not validated. It writes the same field
		// as setValueDate, so the later of the two calls wins.
		this.valueDate = valueDate == null ? null : valueDate.replace("-", "");
	}

	public String toString() {
		// Reflection lists every instance field, including those with only setters, as
		// GwCpTradeResponseInfo[...].
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
