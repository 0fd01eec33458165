/*
 * Carries a gateway's two-sided answer to one time-quote request as a serializable value object:
 * the echoed request fields, ask and bid rates each with its own counter amount, price id, layer
 * id and tradable flag, an expiry, dates, a message time and a success flag with error details.
 * Each field is set separately; nothing here ties the ask fields to the bid fields or checks them.
 */
package cn.mitavo.jhf.core.jms.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * The answer of a gateway to a GwQuoteRequestInfo.
 */
public class GwQuoteResponseInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String timeQuoteId;
	private String counterpartyId;
	private String currencyPair;
	private int side;
	private BigDecimal amount;
	private BigDecimal askRate;
	private BigDecimal bidRate;
	private BigDecimal counterAmountAsk;
	private BigDecimal counterAmountBid;
	private String askPriceId;
	private String bidPriceId;
	/**
	 * These ints read 0 when a side of the quote is never filled in.
	 */
	private int askLayerId;
	private int bidLayerId;
	/**
	 * Both default to false, so a side that is never set reads as not tradable.
	 */
	private boolean askTradable;
	private boolean bidTradable;
	/**
	 * Plain int with no unit stated here; left unset it reads 0.
	 */
	private int expireTime;
	private String tradeDate;
	private String valueDate;
	private Date messageTime;
	private boolean successFlag;
	private String errorCode;
	private String errorMsg;

	public String getTimeQuoteId() {
		return timeQuoteId;
	}

	public void setTimeQuoteId(String timeQuoteId) {
		this.timeQuoteId = timeQuoteId;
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

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getAskRate() {
		return askRate;
	}

	public void setAskRate(BigDecimal askRate) {
		this.askRate = askRate;
	}

	public BigDecimal getBidRate() {
		return bidRate;
	}

	public void setBidRate(BigDecimal bidRate) {
		this.bidRate = bidRate;
	}

	public void setCounterAmountAsk(BigDecimal counterAmountAsk) {
		this.counterAmountAsk = counterAmountAsk;
	}

	public void setCounterAmountBid(BigDecimal counterAmountBid) {
		this.counterAmountBid = counterAmountBid;
	}

	public void setAskPriceId(String askPriceId) {
		this.askPriceId = askPriceId;
	}

	public void setBidPriceId(String bidPriceId) {
		this.bidPriceId = bidPriceId;
	}

	public void setAskLayerId(int askLayerId) {
		this.askLayerId = askLayerId;
	}

	public void setBidLayerId(int bidLayerId) {
		this.bidLayerId = bidLayerId;
	}

	public void setAskTradable(boolean askTradable) {
		this.askTradable = askTradable;
	}

	public void setBidTradable(boolean bidTradable) {
		this.bidTradable = bidTradable;
	}

	public void setExpireTime(int expireTime) {
		this.expireTime = expireTime;
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public void setValueDate(String valueDate) {
		this.valueDate = valueDate;
	}

	public void setMessageTime(Date messageTime) {
		this.messageTime = messageTime;
	}

	/**
	 * Uses the get prefix for a boolean, which JavaBeans introspection accepts as the property
	 * successFlag just as it would an is prefix.
	 */
	public boolean getSuccessFlag() {
		return successFlag;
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

	/** Takes a "yyyy-MM-dd" (or "yyyyMMdd") date as valueDate "yyyyMMdd". */
	public void setValueDate_(String valueDate) {
		// Removes every hyphen, turning "yyyy-MM-dd" text into yyyyMMdd while compact text passes
		// unchanged; it shares the field with setValueDate, so the last call wins.
		this.valueDate = valueDate == null ? null : valueDate.replace("-", "");
	}

	public String toString() {
		// Reflection includes every instance field, so both sides of the quote appear in the
		// output.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
