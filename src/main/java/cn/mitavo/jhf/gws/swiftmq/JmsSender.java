/*
 * Sends Serializable payloads as JMS object messages, keeping one sender per destination name in a
 * static map. getInstance creates a sender: its constructor resolves the shared factory and the
 * destination, then connectToJMS opens a connection, a non-transacted session and a producer. A
 * closed sender is reconnected on the next getInstance. A failed send is queued rather than
 * thrown. When the connection reports an error, the listener sets the error flag, reconnects and
 * resends the queue.
 */
package cn.mitavo.jhf.gws.swiftmq;

import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.InitialContext;

import org.apache.commons.logging.Log;

public class JmsSender {
	private static Log m_log = LogUtil.getLog(JmsSender.class);
	private static ConnectionFactory m_connFactory = null;
	private boolean m_needRebuild = false;
	private Connection m_conn = null;
	private Session m_session = null;
	private Destination m_destination = null;
	private String m_destString = null;
	private MessageProducer m_sender = null;
	/**
	 * Set by the exception listener on the first connection error and never cleared in this class,
	 * so hasError stays true from then on.
	 */
	private boolean m_hasError = false;

	/**
	 * Payloads whose send threw. Only sendFailedMessage drains it, after a reconnect.
	 */
	private List<Serializable> m_lstFailedMsg = Collections
			.synchronizedList(new ArrayList<Serializable>());

	private JmsSender(String sDestination) throws JMSException {
		m_hasError = false;
		InitialContext ctx = JMSUtil.getInitialContext();
		if (m_connFactory == null || m_needRebuild)
			m_connFactory = JMSUtil.getConnectionFactory(ctx);
		m_destString = sDestination;
		m_destination = JMSUtil.getDestination(ctx, m_destString);
		connectToJMS();
	}

	private static Map<String, JmsSender> m_senders = Collections
			.synchronizedMap(new HashMap<String, JmsSender>());

	/**
	 * Synchronized, so two threads asking for the same name get one sender. Example:
	 * getInstance("A") twice returns the same object; after close, the next call reconnects that
	 * object instead of building a new one.
	 */
	public static synchronized JmsSender getInstance(String dest) throws JMSException {
		JmsSender sender = m_senders.get(dest);
		if (sender == null) {
			sender = new JmsSender(dest);
			m_senders.put(dest, sender);
		} else if (!sender.isConnected())
			sender.connectToJMS();

		return sender;
	}

	/**
	 * True whenever a connection object exists, even after it has failed; false after close.
	 */
	public boolean isConnected() {
		if (m_conn != null)
			return true;
		return false;
	}

	private void connectToJMS() throws JMSException {
		long currs = 0;
		// With no factory, nothing is created and an error is thrown. On a JMS error, close resets
		// m_conn to null, so the next getInstance runs connectToJMS again.
		if (m_connFactory != null)
			try {
				currs = System.currentTimeMillis();
				m_log.debug("===[houtw]=== begin create JMS Connection");
				// The connection is never started. Sending works on a stopped connection, because
				// start only governs delivery to consumers.
				m_conn = m_connFactory.createConnection(
						SwiftMQ_Property.SwiftMq_UserName,
						SwiftMQ_Property.SwiftMq_PassWord);
				m_conn.setExceptionListener(getExceptionListener());
				m_log.debug("===[houtw]=== create m_conn use "
						+ (System.currentTimeMillis() - currs) + "ms");
				m_session = m_conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
				m_sender = m_session.createProducer(m_destination);
				m_log.debug(m_session);
			} catch (javax.jms.JMSException e) {
				m_log.error(e);
				close();
				throw new JMSException(e.getMessage(), e);
			}
		else {
			m_log.error("===[JMS]=== ConnectionFactory is null");
			throw new JMSException(
					"I couldn't find a ConnectionFactory to create connection, so i give up. ");
		}
	}

	public void sendMessage_Psis(Serializable jhfMsg) throws JMSException {
		doSend(jhfMsg, DeliveryMode.PERSISTENT);
	}

	public void sendMessage_NoPsis(Serializable jhfMsg) throws JMSException {
		doSend(jhfMsg, DeliveryMode.NON_PERSISTENT);
	}

	private void doSend(Serializable msg, int deliveryMode) throws JMSException {
		// A null destination or null message fails fast with a thrown JMSException and is not
		// queued for resend.
		if (m_destination == null) {
			m_log
					.error("===[JMS]=== I'm sorry, but the destination is null, please check it.");
			throw new JMSException("The destination is null");
		}

		if (msg == null) {
			m_log
					.error("===[JMS]=== Hoops,, the message is null, please check it.");
			throw new JMSException("The message is null");
		}

		try {

			// From here on, any failure is caught: the payload is queued in m_lstFailedMsg and the
			// caller sees no exception.
			ObjectMessage message = m_session.createObjectMessage();
			message.setObject(msg);

			// JMSType records whether the destination is a queue or a topic. Any other Destination
			// leaves it unset.
			if (m_destination instanceof Queue)
				message.setJMSType("Queue");
			else if (m_destination instanceof Topic)
				message.setJMSType("Topic");
			// The producer lock stops concurrent sends on this sender from using it at the same
			// time. Priority is the JMS default, and the time to live comes from SwiftMQ_Property.
			synchronized (m_sender) {
				m_sender.send(message, deliveryMode,
						Message.DEFAULT_PRIORITY,
						SwiftMQ_Property.SwiftMq_Message_Time_To_Live);
			}
			m_log.debug("===[houtw]=== sending over");
		} catch (Exception e) {
			// keep the message so it can be resent after a reconnect
			m_lstFailedMsg.add(msg);
			m_log.error(e);
		}

	}

	public boolean hasError() {
		return m_hasError;
	}

	private void sendFailedMessage() {
		// take the pending messages out; the ones that fail again are re-queued by doSend
		List<Serializable> failed;
		synchronized (m_lstFailedMsg) {
			failed = new ArrayList<Serializable>(m_lstFailedMsg);
			m_lstFailedMsg.clear();
		}
		// Each queued payload is resent NON_PERSISTENT, whatever mode it first used. Example:
		// three are queued and one fails again, so the list ends holding that one.
		Iterator<Serializable> iter = failed.iterator();
		while (iter.hasNext()) {
			Serializable msg = iter.next();
			try {
				doSend(msg, DeliveryMode.NON_PERSISTENT);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private ExceptionListener getExceptionListener() {
		return new ExceptionListener() {
			public void onException(javax.jms.JMSException jmsException) {
				m_log.error("===[JMS Sender]=== JMS Connection's Error");
				// The flag is set before reconnecting, so hasError reports the failure even if
				// reconnect throws. A failed reconnect or resend is only logged.
				m_hasError = true;
				try {
					reconnect();
					sendFailedMessage();
				} catch (Exception e) {
					m_log
							.error("===[JMS Sender]=== JMS Reconnect Error"
									+ e);
				}
			}
		};
	}

	private void reconnect() throws JMSException {
		m_log.info("===[JMS Sender]=== Reconnect");
		close();

		InitialContext ctx = JMSUtil.getInitialContext();
		// JMSUtil returns its cached factory here, so the same factory object is reused, while the
		// destination is looked up afresh.
		m_connFactory = JMSUtil.getConnectionFactory(ctx);
		m_destination = JMSUtil.getDestination(ctx, m_destString);
		connectToJMS();
	}

	/**
	 * Closes producer, session, then connection; the connection field is cleared, so
	 * isConnected returns false.
	 */
	public void close() {
		m_log.info("===JMS=== Begin to shutdown Sender");
		try {
			if (m_sender != null)
				m_sender.close();

			if (m_session != null)
				m_session.close();

			if (m_conn != null) {
				m_conn.close();
			}
		} catch (javax.jms.JMSException e) {
			m_log.error(e.getMessage());
		}
		// Nulling m_conn even when a close threw is what lets getInstance reconnect this sender
		// later.
		m_conn = null;
		m_log.info("===JMS=== Shutdown Sender successed");
	}
}
