/*
 * Static JNDI helpers for SwiftMQ. getInitialContext builds a context from the provider URL and
 * factory class in SwiftMQ_Property, and callers use that context to look up the connection
 * factory and destinations. Every NamingException is rethrown wrapped in the project's
 * JMSException.
 */
package cn.mitavo.jhf.gws.swiftmq;

import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;

import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;

public class JMSUtil {
	private static final Log m_log = LogUtil.getLog(JMSUtil.class);
	private static ConnectionFactory m_connFactory = null;
	private static Object lock = new Object();

	/**
	 * init the connection factory
	 * 
	 * @throws JMSException
	 *             if the lookup fails
	 */
	public static ConnectionFactory getConnectionFactory(InitialContext ctx)
			throws JMSException {
		// The factory is looked up once and cached for the whole JVM. After that the ctx argument
		// is ignored, and every caller gets the same object.
		if (m_connFactory == null)
			synchronized (lock) {
				try {
					m_log.debug("===[davy]=== begin lookup JMS ConnectionFactory");
					long currs = System.currentTimeMillis();
					m_connFactory = (ConnectionFactory) ctx
							.lookup(SwiftMQ_Property.SwiftMq_ConnFactoryJNDIName);
					m_log.debug("===[roger]=== create m_connFactory use "
							+ (System.currentTimeMillis() - currs) + "ms");
				} catch (NamingException e) {
					m_log.error(e.getMessage());
					throw new JMSException(e.getMessage(), e);
				}
			}
		return m_connFactory;
	}

	/**
	 * No caching here: each call does a fresh lookup of the given name in ctx.
	 */
	public static Destination getDestination(InitialContext ctx,
			String sDestination) throws JMSException {
		Destination dest = null;
		try {
			dest = (Destination) ctx.lookup(sDestination);
		} catch (NamingException e) {
			m_log.error(e);
			throw new JMSException(e.getMessage(), e);
		}
		return dest;
	}

	/**
	 * init the InitialContext
	 * 
	 * @return an initial context.
	 * @throws JMSException
	 *             if the context cannot be created
	 */
	public static InitialContext getInitialContext() throws JMSException {
		InitialContext m_context = null;

		// Properties is a Hashtable, so a null URL or factory class makes put throw
		// NullPointerException before any context exists. The two keys are the standard JNDI
		// provider URL and initial factory names.
		Properties env = new Properties();
		env.put("java.naming.provider.url",
				SwiftMQ_Property.SwiftMq_ProviderUrl);
		env.put("java.naming.factory.initial",
				SwiftMQ_Property.SwiftMq_ContextFactoryClass);

		m_log.debug(env);
		try {

			m_context = new InitialContext(env);
		} catch (NamingException e) {
			throw new JMSException(e.getMessage(), e);
		}
		return m_context;
	}
}
