package cn.mitavo.jhf.core.bo.exceptions;

/**
 * Base checked exception of the service layer; the gateways' GWException extends it.
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
