/*
 * Stand-in for the socket adapter's client library (com.melnebex.*), which no registry serves:
 * the error of reading or building a FIX message.
 */
package com.melnebex.fix.exception;

public class MessageException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageException(String message) {
		super(message);
	}
}
