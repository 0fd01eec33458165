/*
 * Holds one tick as BugRateWorkThread reads it. bank and cp together form the key for the last
 * good tick, ask and bid are checked and averaged into a mid, and msgTime dates the tick for the
 * jump window, with the current time used when it is null.
 */
package cn.mitavo.jhf.ratecheck.bugrate.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * One counterparty spot tick to check: bank (counterparty id), currency pair, price id, message
 * time and the top ask and bid.
 */
public class CpBaseBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private String bank;
	private String cp;
	private String cpSpotRateId;
	/**
	 * When this is null, the tick counts as arriving at the moment it is checked.
	 */
	private Date msgTime;
	private BigDecimal ask;
	private BigDecimal bid;

	public String getBank() {
		return bank;
	}

	public void setBank(String bank) {
		this.bank = bank;
	}

	public String getCp() {
		return cp;
	}

	public void setCp(String cp) {
		this.cp = cp;
	}

	public String getCpSpotRateId() {
		return cpSpotRateId;
	}

	public void setCpSpotRateId(String cpSpotRateId) {
		this.cpSpotRateId = cpSpotRateId;
	}

	public Date getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(Date msgTime) {
		this.msgTime = msgTime;
	}

	public BigDecimal getAsk() {
		return ask;
	}

	public void setAsk(BigDecimal ask) {
		this.ask = ask;
	}

	public BigDecimal getBid() {
		return bid;
	}

	public void setBid(BigDecimal bid) {
		this.bid = bid;
	}

	/**
	 * The bad-rate warnings print this text, so every field is listed; a null field prints as the
	 * text null.
	 */
	public String toString() {
		return "CpBaseBean[bank=" + bank + ", cp=" + cp + ", cpSpotRateId=" + cpSpotRateId + ", msgTime=" + msgTime
				+ ", ask=" + ask + ", bid=" + bid + "]";
	}
}
