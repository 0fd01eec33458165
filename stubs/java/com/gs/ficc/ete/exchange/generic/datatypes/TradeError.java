/*
 * Stand-in for the GS exchange client library's TradeError (type 209), see MessageBase: GS did not fill
 * the TradeRequest of that trade id, and why.
 */
package com.gs.ficc.ete.exchange.generic.datatypes;

public class TradeError extends MessageBase {
	private static final long serialVersionUID = 1L;

	private String tradeID;
	private String msg;

	public TradeError() {
		super(209);
	}

	public String getTradeID() {
		return tradeID;
	}

	public void setTradeID(String tradeID) {
		this.tradeID = tradeID;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
