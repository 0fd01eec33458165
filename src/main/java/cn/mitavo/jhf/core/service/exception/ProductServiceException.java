package cn.mitavo.jhf.core.service.exception;

/**
 * A failure while reading the product (currency pair) list.
 */
public class ProductServiceException extends CoreException {
	private static final long serialVersionUID = 1L;

	public ProductServiceException(Throwable cause) {
		super(cause);
	}
}
