package cn.mitavo.jhf.core.jms;

import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;

/**
 * Sends ObjectMessages to one JNDI destination (looked up through jndi.properties); one cached
 * instance per destination name, safe for concurrent senders.
 */
public class SimpleSender {
	private static final Log m_log = LogUtil.getLog(SimpleSender.class);
	/** JNDI name of the connection factory. */
	public static final String CONNECTION_FACTORY = "ConnectionFactory";
	/** Time to live (ms) of sendMessageWithAliveTime; system property jms.aliveTime. */
	private static final long ALIVE_TIME = Long.getLong("jms.aliveTime", 5000L);

	private static final Map<String, SimpleSender> m_senders = new HashMap<String, SimpleSender>();

	private final String m_destString;
	private Connection m_conn = null;
	private MessageProducer m_sender = null;
	private Session m_session = null;

	private SimpleSender(String destination) throws JMSException {
		m_destString = destination;
		connectToJMS();
	}

	/**
	 * Returns the cached sender for the JNDI name, creating it on first use; a failed lookup
	 * throws.
	 */
	public static synchronized SimpleSender getInstance(String destination) throws JMSException {
		SimpleSender sender = m_senders.get(destination);
		if (sender == null) {
			sender = new SimpleSender(destination);
			m_senders.put(destination, sender);
		}
		return sender;
	}

	private void connectToJMS() throws JMSException {
		try {
			InitialContext ctx = new InitialContext();
			ConnectionFactory factory = (ConnectionFactory) ctx.lookup(CONNECTION_FACTORY);
			Destination destination = (Destination) ctx.lookup(m_destString);
			m_conn = factory.createConnection();
			m_session = m_conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			m_sender = m_session.createProducer(destination);
		} catch (NamingException e) {
			throw new JMSException("Name not found: " + m_destString, e);
		} catch (javax.jms.JMSException e) {
			closeJMS();
			throw new JMSException("Cannot connect to " + m_destString, e);
		}
	}

	/** Persistent, never expires. */
	public void sendMessage(Serializable msg) throws JMSException {
		doSend(msg, DeliveryMode.PERSISTENT, 0);
	}

	/** Non-persistent, expires after the configured alive time (for rates). */
	public void sendMessageWithAliveTime(Serializable msg) throws JMSException {
		doSend(msg, DeliveryMode.NON_PERSISTENT, ALIVE_TIME);
	}

	/**
	 * A failed send drops the connection and throws; the next send connects again.
	 */
	private synchronized void doSend(Serializable msg, int deliveryMode, long timeToLive)
			throws JMSException {
		if (m_sender == null)
			connectToJMS();
		try {
			m_sender.send(m_session.createObjectMessage(msg), deliveryMode,
					Message.DEFAULT_PRIORITY, timeToLive);
		} catch (javax.jms.JMSException e) {
			m_log.error("===[JMS]=== send to " + m_destString + " failed", e);
			closeJMS();
			throw new JMSException(e.getMessage(), e);
		}
	}

	private void closeJMS() {
		try {
			if (m_conn != null)
				m_conn.close();
		} catch (javax.jms.JMSException e) {
			m_log.error(e.getMessage());
		}
		m_conn = null;
		m_session = null;
		m_sender = null;
	}

	/**
	 * Closes the connection and drops this sender from the cache; may be called more than once.
	 */
	public void close() {
		m_log.info("===JMS=== Begin to shutdown Sender");
		synchronized (SimpleSender.class) {
			if (m_senders.get(m_destString) == this)
				m_senders.remove(m_destString);
		}
		synchronized (this) {
			closeJMS();
		}
		m_log.info("===JMS=== Shutdown Sender successed");
	}
}
