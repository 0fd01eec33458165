/*
 * Stand-in for the bank's FX client API (package ratesapi.fx), which no registry serves.
 * It plays the bank's side in-process: a connection, spot and swap subscriptions fed from a
 * simulated market, trading on a quote, and a trade blotter for fetchTrades.
 */
package ratesapi.fx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in entry point of the API (one per process). After connect it pushes one Quotes per
 * active subscription every fxapi.mock_market_speed ms (default 1000). Trades made through
 * Quote.trade are kept in a blotter file shared by all processes on this machine (system
 * property ratesapi.fx.blotter, default ${java.io.tmpdir}/ratesapi-fx-blotter.ser), as the bank
 * keeps them on its side; fetchTrades reads it.
 */
public class FxApi {

	private static FxApi instance;

	private final Properties settings = new Properties();
	private final Map<String, String> spotSubscriptions = new ConcurrentHashMap<String, String>();
	private final Map<String, String> swapSubscriptions = new ConcurrentHashMap<String, String>();
	private final AtomicLong sequence = new AtomicLong();
	private volatile FxApiListener listener;
	private volatile boolean connected;
	private Timer market;

	public static synchronized FxApi getInstance() {
		if (instance == null) {
			instance = new FxApi();
		}
		return instance;
	}

	public void setProperty(String key, String value) {
		settings.setProperty(key, value);
	}

	/**
	 * Opens the session, reports CONNECTED to the listener and returns 0 (CONNECTED).
	 */
	public synchronized int connect(FxApiListener apiListener) {
		listener = apiListener;
		connected = true;
		if (market == null) {
			long speed = Long.parseLong(settings.getProperty("fxapi.mock_market_speed", "1000"));
			market = new Timer("ratesapi.fx market", true);
			market.schedule(new TimerTask() {
				public void run() {
					publish();
				}
			}, speed, speed);
		}
		apiListener.onConnectionChanged(0);
		return 0;
	}

	/**
	 * Closes the session and drops every subscription.
	 */
	public synchronized void disconnect() {
		connected = false;
		if (market != null) {
			market.cancel();
			market = null;
		}
		spotSubscriptions.clear();
		swapSubscriptions.clear();
	}

	public String subscribeSpot(String currencyPair, String clientId) throws FxApiException {
		return subscribe(spotSubscriptions, "SPOT", currencyPair);
	}

	public String subscribeSwap(String currencyPair, String clientId) throws FxApiException {
		return subscribe(swapSubscriptions, "SWAP", currencyPair);
	}

	private String subscribe(Map<String, String> subscriptions, String kind, String currencyPair)
			throws FxApiException {
		if (!connected) {
			throw new FxApiException("Not connected");
		}
		if (currencyPair == null || !currencyPair.matches("[A-Z]{6}")) {
			throw new FxApiException("Unknown currency pair: " + currencyPair);
		}
		String id = kind + "-" + currencyPair + "-" + sequence.incrementAndGet();
		subscriptions.put(id, currencyPair);
		return id;
	}

	public void unsubscribe(String subscriptionId) {
		spotSubscriptions.remove(subscriptionId);
		swapSubscriptions.remove(subscriptionId);
	}

	public TradeResult[] fetchTrades(TradeQuery query) throws FxApiException {
		List<TradeResult> found = new ArrayList<TradeResult>();
		for (TradeResult trade : readBlotter()) {
			String date = trade.getTradeDateTime().substring(0, 10);
			if (date.compareTo(query.fromTradeDate) >= 0 && date.compareTo(query.toTradeDate) <= 0) {
				found.add(trade);
			}
		}
		return found.toArray(new TradeResult[found.size()]);
	}

	/**
	 * Bank side: the session drops; the listener is told DISCONNECTED (1).
	 */
	public void dropConnection() {
		connected = false;
		listener.onConnectionChanged(1);
	}

	/**
	 * Bank side: the bank ends a subscription; the listener is told its id.
	 */
	public void endSubscription(String subscriptionId) {
		unsubscribe(subscriptionId);
		listener.onSubscriptionEnded(subscriptionId);
	}

	boolean isLive(String subscriptionId) {
		return connected && (spotSubscriptions.containsKey(subscriptionId)
				|| swapSubscriptions.containsKey(subscriptionId));
	}

	String nextId(String prefix) {
		return prefix + System.currentTimeMillis() + "-" + sequence.incrementAndGet();
	}

	String getSetting(String key, String defaultValue) {
		return settings.getProperty(key, defaultValue);
	}

	private void publish() {
		if (!connected) {
			return;
		}
		publish(spotSubscriptions);
		publish(swapSubscriptions);
	}

	private void publish(Map<String, String> subscriptions) {
		for (Map.Entry<String, String> entry : subscriptions.entrySet()) {
			listener.onQuotes(new Quotes(this, nextId("Q"), entry.getKey(), entry.getValue()));
		}
	}

	synchronized void book(TradeResult trade) throws FxApiException {
		List<TradeResult> blotter = readBlotter();
		blotter.add(trade);
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(blotterFile()));
			out.writeObject(blotter);
			out.close();
		} catch (Exception e) {
			throw new FxApiException("Blotter write failed: " + e);
		}
	}

	@SuppressWarnings("unchecked")
	private List<TradeResult> readBlotter() throws FxApiException {
		File file = blotterFile();
		if (!file.exists()) {
			return new ArrayList<TradeResult>();
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			List<TradeResult> blotter = (List<TradeResult>) in.readObject();
			in.close();
			return blotter;
		} catch (Exception e) {
			throw new FxApiException("Blotter read failed: " + e);
		}
	}

	private File blotterFile() {
		return new File(System.getProperty("ratesapi.fx.blotter",
				System.getProperty("java.io.tmpdir") + File.separator + "ratesapi-fx-blotter.ser"));
	}
}
