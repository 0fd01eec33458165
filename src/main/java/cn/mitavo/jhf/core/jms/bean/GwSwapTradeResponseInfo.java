/*
 * Carries a gateway's reply to one swap trade as a serializable value object: echoed order fields,
 * a confirm id, trade, near and far dates, left and right amounts for each leg, near and far
 * rates, swap points, a response time and a success flag with error details. Each field is set
 * independently and toString reports them all.
 */
package cn.mitavo.jhf.core.jms.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * The answer of a gateway to a GwSwapTradeRequestInfo.
 */
public class GwSwapTradeResponseInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Same underscored property name cp_cover_id as in GwSwapTradeRequestInfo, so request and
	 * reply share accessor names for the cover id.
	 */
	private String cp_cover_id;
	private String counterpartyId;
	private String cpConfirmId;
	private String currencyPair;
	private String priceId;
	private int side;
	private String tradeDate;
	private String nearDate;
	private String farrDate;
	/**
	 * Four amounts, left and right for each of the near and far legs; nothing here checks that
	 * they agree with the rates.
	 */
	private BigDecimal nearLeftAmount;
	private BigDecimal nearRightAmount;
	private BigDecimal farLeftAmount;
	private BigDecimal farRightAmount;
	private BigDecimal nearRate;
	private BigDecimal farRate;
	private BigDecimal swapPoints;
	/**
	 * Lower-case responsetime, successflag, errorcode and errormsg give property names that differ
	 * in case from responseTime, successFlag and errorMsg in GwCpTradeResponseInfo.
	 */
	private Date responsetime;
	/**
	 * Defaults to false until setSuccessflag is called.
	 */
	private boolean successflag;
	private String errorcode;
	private String errormsg;

	public String getCp_cover_id() {
		return cp_cover_id;
	}

	public void setCp_cover_id(String cp_cover_id) {
		this.cp_cover_id = cp_cover_id;
	}

	public void setCounterpartyId(String counterpartyId) {
		this.counterpartyId = counterpartyId;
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

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public void setNearDate(String nearDate) {
		this.nearDate = nearDate;
	}

	public void setFarrDate(String farrDate) {
		this.farrDate = farrDate;
	}

	public BigDecimal getNearLeftAmount() {
		return nearLeftAmount;
	}

	public void setNearLeftAmount(BigDecimal nearLeftAmount) {
		this.nearLeftAmount = nearLeftAmount;
	}

	public void setNearRightAmount(BigDecimal nearRightAmount) {
		this.nearRightAmount = nearRightAmount;
	}

	public void setFarLeftAmount(BigDecimal farLeftAmount) {
		this.farLeftAmount = farLeftAmount;
	}

	public void setFarRightAmount(BigDecimal farRightAmount) {
		this.farRightAmount = farRightAmount;
	}

	public void setNearRate(BigDecimal nearRate) {
		this.nearRate = nearRate;
	}

	public void setFarRate(BigDecimal farRate) {
		this.farRate = farRate;
	}

	public void setSwapPoints(BigDecimal swapPoints) {
		this.swapPoints = swapPoints;
	}

	public Date getResponsetime() {
		return responsetime;
	}

	public void setResponsetime(Date responsetime) {
		this.responsetime = responsetime;
	}

	public void setSuccessflag(boolean successflag) {
		this.successflag = successflag;
	}

	public void setErrorcode(String errorcode) {
		this.errorcode = errorcode;
	}

	public String getErrormsg() {
		return errormsg;
	}

	public void setErrormsg(String errormsg) {
		this.errormsg = errormsg;
	}

	public String toString() {
		// Reflection lists all instance fields, including those that have only setters, as
		// GwSwapTradeResponseInfo[...].
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
