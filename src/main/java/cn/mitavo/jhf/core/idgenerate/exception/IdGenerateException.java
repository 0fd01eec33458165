package cn.mitavo.jhf.core.idgenerate.exception;

/**
 * An id could not be generated.
 */
public class IdGenerateException extends Exception {
	private static final long serialVersionUID = 1L;

	public IdGenerateException(Exception cause) {
		super(cause);
	}
}
