package cn.mitavo.jhf.core.jms.exception;

/**
 * A JNDI lookup or JMS failure in the core senders and receivers.
 */
public class JMSException extends Exception {
	private static final long serialVersionUID = 1L;

	public JMSException(String message) {
		super(message);
	}

	public JMSException(String message, Throwable cause) {
		super(message, cause);
	}
}
