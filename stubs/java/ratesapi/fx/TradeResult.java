/*
 * Stand-in for the bank's FX client API (package ratesapi.fx), which no registry serves.
 */
package ratesapi.fx;

import java.io.Serializable;

/**
 * Stand-in: the outcome of a trade (status 1 done, 2 rejected, 3 unknown) and, for done trades,
 * the deal as the bank books it (trade time in UTC, yyyy-MM-dd'T'HH:mm:ss; dates yyyy-MM-dd).
 */
public class TradeResult implements Serializable {

	private static final long serialVersionUID = 1L;

	int status;
	String tradeId;
	String errorCode;
	String errorMessage;
	String clientReference;
	String currencyPair;
	String buySell;
	boolean swap;
	double nearLeftAmount;
	double nearRightAmount;
	double nearRate;
	String nearValueDate;
	double farLeftAmount;
	double farRightAmount;
	double farRate;
	String farValueDate;
	double swapPoints;
	String tradeDateTime;
	String dealerUserId;

	public int getStatus() {
		return status;
	}

	public String getTradeId() {
		return tradeId;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void acknowledge() {
	}

	public String getClientReference() {
		return clientReference;
	}

	public String getCounterpartyName() {
		return "DB";
	}

	public String getDealerUserId() {
		return dealerUserId;
	}

	public String getCurrencyPair() {
		return currencyPair;
	}

	public String getBuySell() {
		return buySell;
	}

	public boolean isSpot() {
		return !swap;
	}

	public boolean isSwap() {
		return swap;
	}

	public boolean isOutright() {
		return false;
	}

	public double getNearLeftAmount() {
		return nearLeftAmount;
	}

	public double getNearRightAmount() {
		return nearRightAmount;
	}

	public double getNearRate() {
		return nearRate;
	}

	public String getNearValueDate() {
		return nearValueDate;
	}

	public double getFarLeftAmount() {
		return farLeftAmount;
	}

	public double getFarRightAmount() {
		return farRightAmount;
	}

	public double getFarRate() {
		return farRate;
	}

	public String getFarValueDate() {
		return farValueDate;
	}

	public double getSwapPoints() {
		return swapPoints;
	}

	public double getForwardPoints() {
		return 0;
	}

	public String getTradeDateTime() {
		return tradeDateTime;
	}

	public String toString() {
		return "TradeResult[status=" + status + ",tradeId=" + tradeId + ",clientReference=" + clientReference
				+ ",currencyPair=" + currencyPair + ",buySell=" + buySell + ",swap=" + swap + ",nearLeftAmount="
				+ nearLeftAmount + ",nearRate=" + nearRate + ",nearValueDate=" + nearValueDate
				+ (swap ? ",farRate=" + farRate + ",farValueDate=" + farValueDate : "") + ",tradeDateTime="
				+ tradeDateTime + ",dealer=" + dealerUserId + ",error=" + errorCode + " " + errorMessage + "]";
	}
}
