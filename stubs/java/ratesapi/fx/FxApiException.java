/*
 * Stand-in for the bank's FX client API (package ratesapi.fx), which no registry serves.
 */
package ratesapi.fx;

/**
 * Stand-in: the API's checked error.
 */
public class FxApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public FxApiException(String message) {
		super(message);
	}
}
