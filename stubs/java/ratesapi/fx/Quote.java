/*
 * Stand-in for the bank's FX client API (package ratesapi.fx), which no registry serves.
 */
package ratesapi.fx;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Stand-in: a firm price for one side and amount, spot or tom/spot swap, that can be traded.
 * Swap legs: near rate = spot rate - 0.3 pip (near forward points -0.3), far rate = spot rate.
 */
public class Quote {

	private static final double NEAR_POINTS = -0.3;

	private final Quotes quotes;
	private final String side;
	private final double amount;
	private final double spotRate;
	private final String spotDate;
	private final double farAmount;
	private final String farDate;

	Quote(Quotes quotes, String side, double amount, double spotRate, String spotDate, double farAmount, String farDate) {
		this.quotes = quotes;
		this.side = side;
		this.amount = amount;
		this.spotRate = spotRate;
		this.spotDate = spotDate;
		this.farAmount = farAmount;
		this.farDate = farDate;
	}

	public double getSpotRate() {
		return spotRate;
	}

	public String getSpotDate() {
		return farDate == null ? spotDate : farDate;
	}

	public boolean isTradable() {
		return amount > 0 && amount <= Quotes.MAX_TRADABLE && farAmount <= Quotes.MAX_TRADABLE;
	}

	public boolean isValid() {
		return quotes.isLive();
	}

	public double getNearRate() {
		return farDate == null ? spotRate : spotRate + NEAR_POINTS * quotes.pip();
	}

	public double getFarRate() {
		return spotRate;
	}

	public double getNearAmount() {
		return amount;
	}

	public double getFarAmount() {
		return farAmount;
	}

	public double getNearForwardPoints() {
		return farDate == null ? 0 : NEAR_POINTS;
	}

	public double getFarForwardPoints() {
		return 0;
	}

	public double getSwapPoints() {
		return farDate == null ? 0 : -NEAR_POINTS;
	}

	public String getNearDate() {
		return spotDate;
	}

	public String getFarDate() {
		return farDate;
	}

	/**
	 * Deals on this price: status 1 (done, booked in the blotter) while the quote is valid and
	 * tradable, else status 2 (rejected).
	 */
	public TradeResult trade(String clientReference) throws FxApiException {
		FxApi api = quotes.getApi();
		TradeResult result = new TradeResult();
		result.tradeId = api.nextId("T");
		result.clientReference = clientReference;
		if (!isValid() || !isTradable()) {
			result.status = 2;
			result.errorCode = isValid() ? "AMOUNT" : "EXPIRED";
			result.errorMessage = isValid() ? "Amount not tradable" : "Quote no longer valid";
			return result;
		}
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		result.status = 1;
		result.currencyPair = quotes.getCurrencyPair();
		result.buySell = side;
		result.swap = farDate != null;
		result.nearLeftAmount = amount;
		result.nearRate = getNearRate();
		result.nearRightAmount = amount * result.nearRate;
		result.nearValueDate = spotDate;
		result.farLeftAmount = farAmount;
		result.farRate = getFarRate();
		result.farRightAmount = farAmount * result.farRate;
		result.farValueDate = farDate;
		result.swapPoints = getSwapPoints();
		result.tradeDateTime = utc.format(new Date());
		result.dealerUserId = api.getSetting("user.name", "fxapi");
		api.book(result);
		return result;
	}

	public String toString() {
		return "Quote[quotes=" + quotes.getId() + ",side=" + side + ",amount=" + amount + ",spotRate=" + spotRate
				+ ",spotDate=" + getSpotDate() + (farDate == null ? "" : ",nearRate=" + getNearRate() + ",farDate=" + farDate) + "]";
	}
}
