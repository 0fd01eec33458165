package cn.mitavo.jhf.core.service.exception;

/**
 * A failure of a CoreService call (dates, application properties).
 */
public class CoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public CoreException(String message) {
		super(message);
	}

	public CoreException(Throwable cause) {
		super(cause);
	}
}
