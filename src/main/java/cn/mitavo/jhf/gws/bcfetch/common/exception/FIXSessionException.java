/*
 * Checked exception for FIX session failures, declared by the receiver and sender disConnect
 * methods. Each constructor passes its arguments straight to Exception.
 */
package cn.mitavo.jhf.gws.bcfetch.common.exception;

public class FIXSessionException extends Exception {

	private static final long serialVersionUID = -2455625588188509881L;

	public FIXSessionException() {
		super();
	}

	public FIXSessionException(String message) {
		super(message);
	}

	public FIXSessionException(String message, Throwable cause) {
		super(message, cause);
	}

	public FIXSessionException(Throwable cause) {
		super(cause);
	}

}
