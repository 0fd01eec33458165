/*
 * Carries a gateway's answer to one swap quote request as a serializable value object: the echoed
 * request fields, ask and bid price ids and tradable flags, trade, near and far dates, near and
 * far amounts, rates and forward points, swap points, a message time and a success flag with error
 * details. Fields are written one by one through setters, and toString shows all of them.
 */
package cn.mitavo.jhf.core.jms.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * The answer of a gateway to a GwSwapRequestInfo.
 */
public class GwSwapResponseInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String timequoteId;
	private String counterpartyId;
	private String currencyPair;
	private int side;
	private String askPriceId;
	private String bidPriceId;
	/**
	 * Lower-case names such as tradedate, successflag, errorcode and errormsg give bean property
	 * names that differ in case from successFlag, errorCode and errorMsg in GwQuoteResponseInfo.
	 */
	private String tradedate;
	private String nearDate;
	/**
	 * Named farrDate, and setFarrDate matches it, so its bean property is farrDate.
	 */
	private String farrDate;
	private BigDecimal nearAmount;
	private BigDecimal farAmount;
	private BigDecimal nearRate;
	private BigDecimal farRate;
	private BigDecimal nearForwardPoints;
	private BigDecimal farForwardPoints;
	private BigDecimal swapPoints;
	/**
	 * Default to false, so a side never set reads as not tradable.
	 */
	private boolean askTradable;
	private boolean bidTradable;
	private Date messageTime;
	/**
	 * Defaults to false until setSuccessflag is called.
	 */
	private boolean successflag;
	private String errorcode;
	private String errormsg;

	public String getTimequoteId() {
		return timequoteId;
	}

	public void setTimequoteId(String timequoteId) {
		this.timequoteId = timequoteId;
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

	public void setSide(int side) {
		this.side = side;
	}

	public void setAskPriceId(String askPriceId) {
		this.askPriceId = askPriceId;
	}

	public void setBidPriceId(String bidPriceId) {
		this.bidPriceId = bidPriceId;
	}

	public void setTradedate(String tradedate) {
		this.tradedate = tradedate;
	}

	public void setNearDate(String nearDate) {
		this.nearDate = nearDate;
	}

	public void setFarrDate(String farrDate) {
		this.farrDate = farrDate;
	}

	public BigDecimal getNearAmount() {
		return nearAmount;
	}

	public void setNearAmount(BigDecimal nearAmount) {
		this.nearAmount = nearAmount;
	}

	public void setFarAmount(BigDecimal farAmount) {
		this.farAmount = farAmount;
	}

	public void setNearRate(BigDecimal nearRate) {
		this.nearRate = nearRate;
	}

	public void setFarRate(BigDecimal farRate) {
		this.farRate = farRate;
	}

	public void setNearForwardPoints(BigDecimal nearForwardPoints) {
		this.nearForwardPoints = nearForwardPoints;
	}

	public void setFarForwardPoints(BigDecimal farForwardPoints) {
		this.farForwardPoints = farForwardPoints;
	}

	public void setSwapPoints(BigDecimal swapPoints) {
		this.swapPoints = swapPoints;
	}

	public void setAskTradable(boolean askTradable) {
		this.askTradable = askTradable;
	}

	public void setBidTradable(boolean bidTradable) {
		this.bidTradable = bidTradable;
	}

	public void setMessageTime(Date messageTime) {
		this.messageTime = messageTime;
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
		// Reflection lists every instance field, including those that have only setters, as
		// GwSwapResponseInfo[...].
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
