package cn.mitavo.jhf.core.util.ha;

/**
 * The HA lock file of a process could not be opened.
 */
public class HAException extends Exception {
	private static final long serialVersionUID = 1L;

	public HAException(String message, Throwable cause) {
		super(message, cause);
	}
}
