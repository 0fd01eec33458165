package cn.mitavo.jhf.core.bo.exceptions;

/**
 * A database access failure, wrapping the Hibernate or JDBC cause.
 */
public class DaoException extends Exception {
	private static final long serialVersionUID = 1L;

	public DaoException(Throwable cause) {
		super(cause);
	}
}
