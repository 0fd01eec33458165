package cn.mitavo.jhf.core.dao.util;

import cn.mitavo.jhf.core.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Hibernate sessions by database number: 100 is the MAIN database, 300 the UNIQUE database. Each
 * number has its own SessionFactory, built on first use from the classpath file
 * hibernate-<number>.cfg.xml. beginTransaction opens a session bound to the calling thread and
 * starts its transaction; commitTransaction or rollbackTransaction on the same thread ends it and
 * closes the session.
 */
public class DbSessionFactory {
	private static final Log log = LogUtil.getLog(DbSessionFactory.class);

	public static final int MAIN = 100;

	private static final Map<Integer, SessionFactory> FACTORIES = new HashMap<Integer, SessionFactory>();

	private static final ThreadLocal<Map<Integer, Session>> SESSIONS = new ThreadLocal<Map<Integer, Session>>() {
		protected Map<Integer, Session> initialValue() {
			return new HashMap<Integer, Session>();
		}
	};

	private static synchronized SessionFactory getFactory(int db) {
		SessionFactory factory = FACTORIES.get(db);
		if (factory == null) {
			factory = new Configuration().configure("/hibernate-" + db + ".cfg.xml").buildSessionFactory();
			FACTORIES.put(db, factory);
		}
		return factory;
	}

	public static void beginTransaction(int db) {
		// A transaction this thread left open is ended first, so its session is not leaked.
		rollbackTransaction(db);
		Session session = getFactory(db).openSession();
		SESSIONS.get().put(db, session);
		session.beginTransaction();
	}

	public static void commitTransaction(int db) {
		Session session = SESSIONS.get().remove(db);
		if (session == null) {
			throw new HibernateException("No transaction on database " + db + " in this thread");
		}
		try {
			session.getTransaction().commit();
		} finally {
			session.close();
		}
	}

	/**
	 * Never throws: failures are logged, and a call without an open transaction does nothing.
	 */
	public static void rollbackTransaction(int db) {
		Session session = SESSIONS.get().remove(db);
		if (session == null) {
			return;
		}
		try {
			if (session.getTransaction().isActive()) {
				session.getTransaction().rollback();
			}
		} catch (HibernateException e) {
			log.error("Rollback on database " + db + " failed", e);
		} finally {
			try {
				session.close();
			} catch (HibernateException e) {
				log.error("Session of database " + db + " not closed", e);
			}
		}
	}

	/**
	 * The session of this thread's transaction on the MAIN database (100).
	 */
	public static Session mainSession() {
		Session session = SESSIONS.get().get(MAIN);
		if (session == null) {
			throw new HibernateException("No transaction on database " + MAIN + " in this thread");
		}
		return session;
	}
}
