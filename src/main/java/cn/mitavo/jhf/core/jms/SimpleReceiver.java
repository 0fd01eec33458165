/*
 * Opens its JMS connection inside the constructor, so messages can arrive before any callback is
 * added and are then dropped. Each ObjectMessage payload goes to the callbacks. The connection's
 * exception listener is this object, so a connection failure runs onException, which closes the
 * connection and calls startup again until it succeeds or close() is called. startup,
 * closeConnection and close coordinate through the object lock and the volatile closed flag.
 */
package cn.mitavo.jhf.core.jms;

import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;

/**
 * Consumes one JNDI queue or topic (non-durable, no selector) from construction on and passes each
 * ObjectMessage payload to every registered callback; reconnects after a connection failure.
 */
public class SimpleReceiver implements MessageListener, ExceptionListener {
	private static final Log m_log = LogUtil.getLog(SimpleReceiver.class);
	private static final long RECONNECT_DELAY = 5000L;

	private final String m_destString;
	private final CopyOnWriteArrayList<SimpleCallback> callbackList = new CopyOnWriteArrayList<SimpleCallback>();
	private Connection m_conn = null;
	/**
	 * Volatile because the reconnect loop reads it without holding the lock while close() sets it
	 * from another thread.
	 */
	private volatile boolean m_closed = false;

	public SimpleReceiver(String destination) throws JMSException {
		m_destString = destination;
		startup();
	}

	/**
	 * Synchronized together with closeConnection, so a close cannot interleave with building a
	 * connection. Returning early when closed keeps a late reconnect from reopening the
	 * connection.
	 */
	private synchronized void startup() throws JMSException {
		if (m_closed)
			return;
		try {
			InitialContext ctx = new InitialContext();
			// Uses the connection factory name defined in SimpleSender, so both classes reach the
			// same JMS provider.
			ConnectionFactory factory = (ConnectionFactory) ctx.lookup(SimpleSender.CONNECTION_FACTORY);
			Destination destination = (Destination) ctx.lookup(m_destString);
			m_conn = factory.createConnection();
			m_conn.setExceptionListener(this);
			Session session = m_conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The session is not kept in a field. Closing the connection also closes its sessions
			// and this consumer.
			session.createConsumer(destination).setMessageListener(this);
			// Delivery begins only after start, once the listener is already in place.
			m_conn.start();
		} catch (NamingException e) {
			// Both lookups happen before createConnection, so on this path there is no connection
			// to close.
			throw new JMSException("Name not found: " + m_destString, e);
		} catch (javax.jms.JMSException e) {
			// The connection may already exist when a later step fails, so it is closed before the
			// error is thrown.
			closeConnection();
			throw new JMSException("Cannot receive from " + m_destString, e);
		}
	}

	/** Null and already registered callbacks are ignored. */
	public void addCallback(SimpleCallback callback) {
		if (callback != null)
			callbackList.addIfAbsent(callback);
	}

	/** Callbacks run in registration order; one that throws is logged and the rest still run. */
	public void onMessage(Message msg) {
		// Stays null for a non-object message, a null payload, or a failed getObject. Each of
		// these is logged once below and then dropped.
		Serializable serial = null;
		try {
			if (msg instanceof ObjectMessage)
				serial = ((ObjectMessage) msg).getObject();
		} catch (javax.jms.JMSException e) {
			m_log.error("===SimpleReceiver===: " + e.getMessage(), e);
		}
		if (serial == null) {
			m_log.error("===SimpleReceiver===: The message is invalid");
			return;
		}
		// CopyOnWriteArrayList iterates over a snapshot, so a callback added during delivery first
		// receives the next message.
		for (SimpleCallback callback : callbackList) {
			try {
				callback.onMessage(serial);
			} catch (Exception ex) {
				m_log.error("===JMS=== " + ex.getMessage(), ex);
			}
		}
	}

	/** Connection failure: connect again every few seconds until it works or close() is called. */
	public void onException(javax.jms.JMSException exception) {
		m_log.error("===[JMS Receiver]=== JMS Connection's Error", exception);
		// Ends on a successful reconnect, when close() sets the flag, or when the sleep is
		// interrupted.
		while (!m_closed) {
			try {
				// Closes the failed connection before startup replaces the field, so the old
				// connection does not stay open.
				closeConnection();
				startup();
				m_log.info("===[JMS Receiver]=== Reconnected to " + m_destString);
				return;
			} catch (JMSException e) {
				m_log.error("===[JMS Receiver]=== Reconnect failed: " + e.getMessage());
				try {
					Thread.sleep(RECONNECT_DELAY);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	private synchronized void closeConnection() {
		try {
			if (m_conn != null)
				m_conn.close();
		} catch (javax.jms.JMSException e) {
			m_log.error(e.getMessage());
		}
		// Cleared after closing, so a second close finds nothing to close.
		m_conn = null;
	}

	/** Stops delivery; may be called more than once. */
	public void close() {
		m_log.info("===JMS=== Begin to shutdown Receiver");
		// The flag is set before the lock is taken, so a startup running at that moment finishes
		// first, its connection is then closed, and any retry loop stops.
		m_closed = true;
		closeConnection();
		m_log.info("===JMS=== Shutdown Receiver successed");
	}
}
