/*
 * Stand-in for the bank's FX client API (package ratesapi.fx), which no registry serves.
 * Only the members the gateways call; the bank's side runs in-process (see FxApi).
 */
package ratesapi.fx;

/**
 * Stand-in: callbacks the API makes into the gateway. Connection status 0 = CONNECTED,
 * 1 = DISCONNECTED, 2 = UNAVAILABLE.
 */
public interface FxApiListener {

	void onConnectionChanged(int connectionStatus);

	void onQuotes(Quotes quotes);

	void onSubscriptionEnded(String subscriptionId);

	void onDebug(String message);

	void onInfo(String message);

	void onWarning(String message);

	void onError(String message);
}
