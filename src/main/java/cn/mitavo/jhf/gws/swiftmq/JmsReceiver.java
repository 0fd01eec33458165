/*
 * Receives JMS object messages from one named destination and hands each payload to the registered
 * callbacks. The constructor resolves the shared factory and the destination through a short-lived
 * JNDI context. Then startup opens a connection, a non-transacted auto-acknowledge session and a
 * consumer, and starts a thread that blocks on receive and passes each message to executeMsg. A
 * connection error triggers reconnect, which closes everything, repeats the lookups and runs
 * startup again, so a fresh receiving thread starts.
 */
package cn.mitavo.jhf.gws.swiftmq;

import cn.mitavo.jhf.core.jms.SimpleCallback;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;

public class JmsReceiver {
	private static final Log m_log = LogUtil.getLog(JmsReceiver.class);
	/**
	 * Static, so every receiver in the JVM shares one factory. Only a constructor that finds it
	 * null, or finds m_needRebuild set, fetches it.
	 */
	private static ConnectionFactory m_connFactory = null;
	private Destination m_destination = null;
	private Connection m_conn = null;
	private Session m_session = null;
	private MessageConsumer m_receiver = null;
	private boolean m_isDaemon = false;
	/**
	 * The receiving loop checks this before each receive. close sets it false, and startup sets it
	 * true again.
	 */
	private boolean m_isRunning = true;
	private String m_destString = null;
	private boolean m_needRebuild = false;
	
	public JmsReceiver(String destionation)throws JMSException{
		this(destionation, false);
	}
	public JmsReceiver(String destination, boolean isDaemon)
			throws JMSException {
		m_isDaemon = isDaemon;
		InitialContext ctx = JMSUtil.getInitialContext();
		try {
			if (m_connFactory == null || m_needRebuild)
				m_connFactory = JMSUtil.getConnectionFactory(ctx);
			m_destString = destination;
			m_destination = JMSUtil.getDestination(ctx, m_destString);
		} finally {
			// The context is closed even when a lookup throws. startup runs only after both
			// lookups succeed.
			closeContext(ctx);
		}

		startup();
	}

	private static void closeContext(InitialContext ctx) {
		try {
			ctx.close();
		} catch (NamingException e) {
			m_log.error(e);
		}
	}

	private void reconnect() throws JMSException {
		m_log.info("===[JMS Receiver]=== Reconnect");
		close();
		InitialContext ctx = JMSUtil.getInitialContext();
		try {
			m_connFactory = JMSUtil.getConnectionFactory(ctx);
			m_destination = JMSUtil.getDestination(ctx, m_destString);
		} finally {
			closeContext(ctx);
		}
		startup();
	}

	/**
	 * On a JMS error what was created is closed and the error is thrown.
	 */
	private void startup() throws JMSException {
		try {
			m_conn = m_connFactory.createConnection(
					SwiftMQ_Property.SwiftMq_UserName,
					SwiftMQ_Property.SwiftMq_PassWord);

			m_session = m_conn.createSession(false, Session.AUTO_ACKNOWLEDGE);

			m_conn.setExceptionListener(getExceptionListener());

			m_conn.start();

			m_receiver = m_session.createConsumer(m_destination);

			// Every startup, including one after a reconnect (whose close stopped the old loop),
			// starts a new receiving thread.
			m_isRunning = true;
			Thread receiver = new Thread(new SynchMsgReceiver());
			receiver.start();
		} catch (javax.jms.JMSException e) {
			m_log.error(e);
			close();
			throw new JMSException(e.getMessage(), e);
		}
	}

	private ExceptionListener getExceptionListener() {
		return new ExceptionListener() {
			public void onException(javax.jms.JMSException jmsException) {
				// A failed reconnect is only logged. The receiver then stays closed, and no thread
				// is receiving.
				m_log.error("===[JMS Receiver]=== JMS Connection's Error");
				try {
					reconnect();
				} catch (Exception e) {
					m_log
							.error("===[JMS Receiver]=== When I try to reconnect to another JMS Server, "
									+ e);
				}
			}
		};
	}

	public void close() {
		m_log.info("===JMS=== Begin to shutdown Receiver");
		// Clearing the flag first stops the loop after its current message. Closing the consumer
		// also makes a blocked receive return null, which ends the thread.
		m_isRunning = false;
		try {
			if (m_receiver != null) {
				m_receiver.close();
			}

			if (m_session != null) {
				m_session.close();
			}

			if (m_conn != null) {
				m_conn.stop();
				m_conn.close();
			}
		} catch (javax.jms.JMSException e) {
			m_log.error(e.getMessage());
		}

		m_log.info("===JMS=== Shutdown Receiver successed");
	}

	private List<SimpleCallback> callbackList = Collections
			.synchronizedList(new ArrayList<SimpleCallback>());

	public void addCallback(SimpleCallback obj) {
		// contains uses equals, so an equal callback already in the list is not added twice, and
		// null is ignored.
		if (!callbackList.contains(obj) && obj != null)
			callbackList.add(obj);
	}

	public void removeCallback(SimpleCallback obj) {
		if (callbackList.contains(obj) && obj != null)
			callbackList.remove(obj);
	}

	class SynchMsgReceiver implements Runnable {
		Message msg = null;
		/**
		 * Captured when startup builds the runnable. After a reconnect, the old thread keeps the
		 * closed consumer and the new thread uses the new one.
		 */
		private final MessageConsumer m_consumer = m_receiver;

		public void run() {
			try {
				// The loop ends on interrupt, on close, on a null message, or on any exception,
				// which is logged and ends the thread.
				while (!Thread.interrupted() && m_isRunning) {

					synchronized (m_consumer) {
						msg = m_consumer.receive();
					}
					if (msg == null)
						return;
					executeMsg(msg);
				}
			} catch (Exception ex) {
				m_log.error("SynchMsgReceiver failed", ex);
			}
		}

	}

	private void executeMsg(Message msg) {
		try {
			// Only an ObjectMessage with a non-null payload is dispatched. Anything else is logged
			// and dropped; auto-acknowledge means it is not redelivered.
			if ((msg != null) && (msg instanceof ObjectMessage)) {
				ObjectMessage om = (ObjectMessage) msg;
				// parse object
				Serializable serial = om.getObject();
				if (serial == null) {
					m_log.error("===SimpleReceiver===: The message is invalid");
					return;
				}

				// Iterating a copy lets callbacks be added or removed during dispatch. An
				// exception from one callback is logged, and the remaining callbacks miss this
				// message.
				Iterator<SimpleCallback> ite = new ArrayList<SimpleCallback>(callbackList).iterator();
				while (ite.hasNext()) {
					SimpleCallback callback = (SimpleCallback) ite.next();
					callback.onMessage(serial);
				}
			} else {
				m_log.error("===SimpleReceiver===: The message is invalid");
			}
		} catch (Exception ex) {
			m_log.error("===JMS=== " + ex.getMessage(), ex);
		}
	}

	/**
	 * Push-style listener that routes each message through the same executeMsg dispatch as the
	 * receiving thread.
	 */
	class AsynchMsgReceiver implements MessageListener {

		public void onMessage(Message msg) {
			executeMsg(msg);
		}

	}
}
