/*
 * Stand-in for the CSG bridge client API's business exception (com.midevex.clientsys, not served by
 * any registry).
 */
package com.midevex.clientsys.common.exception;

public class BusinessException extends Exception {
	private static final long serialVersionUID = 1L;

	public BusinessException(String message) {
		super(message);
	}
}
