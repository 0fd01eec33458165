/*
 * Stand-in for the GS exchange client library's TradeAck (type 207), see MessageBase: GS filled the
 * TradeRequest of that trade id under its confirmation id.
 */
package com.gs.ficc.ete.exchange.generic.datatypes;

public class TradeAck extends MessageBase {
	private static final long serialVersionUID = 1L;

	private String tradeID;
	private String confirmationID;

	public TradeAck() {
		super(207);
	}

	public String getTradeID() {
		return tradeID;
	}

	public void setTradeID(String tradeID) {
		this.tradeID = tradeID;
	}

	public String getConfirmationID() {
		return confirmationID;
	}

	public void setConfirmationID(String confirmationID) {
		this.confirmationID = confirmationID;
	}
}
