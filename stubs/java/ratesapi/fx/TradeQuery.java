/*
 * Stand-in for the bank's FX client API (package ratesapi.fx), which no registry serves.
 */
package ratesapi.fx;

/**
 * Stand-in: a trade blotter query by trade date range (yyyy-MM-dd, both ends inclusive).
 */
public class TradeQuery {

	String fromTradeDate;
	String toTradeDate;

	public void setFromTradeDate(String fromTradeDate) {
		this.fromTradeDate = fromTradeDate;
	}

	public void setToTradeDate(String toTradeDate) {
		this.toTradeDate = toTradeDate;
	}
}
