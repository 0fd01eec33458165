/*
 * Stand-in for the bank's FX client API (package ratesapi.fx), which no registry serves.
 */
package ratesapi.fx;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Stand-in: one price snapshot of a subscription. The mid comes from a small table of base rates
 * (1.0 for other pairs) moving slowly with time; ask ("B") is mid plus one pip and bid ("S") mid
 * minus one pip, up to 5,000,000 of the base currency. Quotes stay valid while their subscription
 * is live.
 */
public class Quotes {

	static final double MAX_TRADABLE = 5000000d;

	private final FxApi api;
	private final String id;
	private final String subscriptionId;
	private final String currencyPair;
	private final double mid;

	Quotes(FxApi api, String id, String subscriptionId, String currencyPair) {
		this.api = api;
		this.id = id;
		this.subscriptionId = subscriptionId;
		this.currencyPair = currencyPair;
		this.mid = baseRate(currencyPair) * (1 + 0.0002 * Math.sin(System.currentTimeMillis() / 5000d));
	}

	private static double baseRate(String pair) {
		String[] table = { "EURUSD1.1", "USDJPY110", "GBPUSD1.3", "AUDUSD0.7", "EURJPY121", "USDCHF0.9" };
		for (String row : table) {
			if (row.startsWith(pair)) {
				return Double.parseDouble(row.substring(6));
			}
		}
		return 1d;
	}

	public String getId() {
		return id;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public String getCurrencyPair() {
		return currencyPair;
	}

	public int getSpotPriceDecimals() {
		return currencyPair.endsWith("JPY") ? 3 : 5;
	}

	public int getOutrightPriceDecimals() {
		return getSpotPriceDecimals() + 1;
	}

	public double getMaxTradable(String side, String type, String dealtCurrency) throws FxApiException {
		return currencyPair.startsWith(dealtCurrency) ? MAX_TRADABLE : MAX_TRADABLE * spotRate(side);
	}

	public Quote getQuote(String side, String type, String dealtCurrency, double amount) throws FxApiException {
		return new Quote(this, side, amount, spotRate(side), businessDay(2), 0, null);
	}

	/**
	 * Tom/spot swap (the gateway asks for near tenor "T", far "SPOT"): near leg tomorrow, far leg
	 * at spot.
	 */
	public Quote getSwapQuote(String side, String nearTenor, String farTenor, String dealtCurrency,
			double nearAmount, double farAmount) throws FxApiException {
		return new Quote(this, side, nearAmount, spotRate(side), businessDay(1), farAmount, businessDay(2));
	}

	double spotRate(String side) throws FxApiException {
		double rate;
		if ("B".equals(side)) {
			rate = mid + pip();
		} else if ("S".equals(side)) {
			rate = mid - pip();
		} else {
			throw new FxApiException("Unknown side: " + side);
		}
		double scale = Math.pow(10, getSpotPriceDecimals());
		return Math.round(rate * scale) / scale;
	}

	double pip() {
		return currencyPair.endsWith("JPY") ? 0.01 : 0.0001;
	}

	boolean isLive() {
		return api.isLive(subscriptionId);
	}

	FxApi getApi() {
		return api;
	}

	private static String businessDay(int days) {
		Calendar day = Calendar.getInstance();
		while (days > 0) {
			day.add(Calendar.DATE, 1);
			if (day.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && day.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
				days--;
			}
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
	}

	public String toString() {
		return "Quotes[id=" + id + ",subscriptionId=" + subscriptionId + ",currencyPair=" + currencyPair + ",mid=" + mid + "]";
	}
}
