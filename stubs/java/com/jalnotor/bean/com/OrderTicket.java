/*
 * Stand-in for the CSG bridge's order answer (com.jalnotor.bean.com, not served by any registry).
 * Status 0 contracted, 1 NG, 2 rejected; dates yyyy-MM-dd, time stamp yyyy-MM-dd HH:mm:ss in the
 * bridge's time zone.
 */
package com.jalnotor.bean.com;

import java.io.Serializable;
import java.math.BigDecimal;

public class OrderTicket implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int status;
	private final String clientOdrerRef;
	private final String errorReason;
	private final String contractID;
	private final BigDecimal ccy1Amount;
	private final BigDecimal rate;
	private final String valueDate;
	private final String timeStamp;

	public OrderTicket(int status, String clientOdrerRef, String errorReason, String contractID, BigDecimal ccy1Amount,
			BigDecimal rate, String valueDate, String timeStamp) {
		this.status = status;
		this.clientOdrerRef = clientOdrerRef;
		this.errorReason = errorReason;
		this.contractID = contractID;
		this.ccy1Amount = ccy1Amount;
		this.rate = rate;
		this.valueDate = valueDate;
		this.timeStamp = timeStamp;
	}

	public String getContents() {
		return "status=" + status + ",orderRef=" + clientOdrerRef + ",contractID=" + contractID + ",ccy1Amount="
				+ ccy1Amount + ",rate=" + rate + ",valueDate=" + valueDate + ",timeStamp=" + timeStamp
				+ ",errorReason=" + errorReason;
	}

	public int getStatus() {
		return status;
	}

	public String getClientOdrerRef() {
		return clientOdrerRef;
	}

	public String getErrorReason() {
		return errorReason;
	}

	public String getContractID() {
		return contractID;
	}

	public BigDecimal getCcy1Amount() {
		return ccy1Amount;
	}

	public BigDecimal getRate() {
		return rate;
	}

	public String getValueDate() {
		return valueDate;
	}

	public String getTimeStamp() {
		return timeStamp;
	}
}
