/*
 * Checked exception for session failures, such as a socket that cannot be opened; each constructor
 * just forwards to Exception.
 */
package cn.mitavo.jhf.gws.bc.common.exception;

public class FIXSessionException extends Exception {
	private static final long serialVersionUID = -2455625588188509881L;

	public FIXSessionException() {
		super();
	}

	public FIXSessionException(String arg0) {
		super(arg0);
	}

	public FIXSessionException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

	public FIXSessionException(Throwable arg0) {
		super(arg0);
	}
}
