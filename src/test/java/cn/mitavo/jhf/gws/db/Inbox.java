package cn.mitavo.jhf.gws.db;

import static org.junit.Assert.assertEquals;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.jms.SimpleCallback;
import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.jms.bean.CPStatusMessage;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: collects what arrives on a JNDI destination, as the FX side reads it.
 */
public class Inbox implements SimpleCallback {

	/** how long next and awaitStatus wait */
	private static final long TIMEOUT = 15000;
	private final LinkedBlockingQueue<Serializable> messages = new LinkedBlockingQueue<Serializable>();
	private final SimpleReceiver receiver;

	public Inbox(String destination) throws Exception {
		receiver = new SimpleReceiver(destination);
		receiver.addCallback(this);
	}

	public void onMessage(Serializable message) {
		messages.add(message);
	}

	/** The next message of the type whose toString contains text, within 15 s. */
	@SuppressWarnings("unchecked")
	public <T> T next(Class<T> type, String text) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		for (Serializable m; (m = messages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (type.isInstance(m) && m.toString().contains(text)) {
				return (T) m;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " with " + text);
	}

	/** The next message within ms, or null. */
	public Serializable poll(long ms) throws InterruptedException {
		return messages.poll(ms, TimeUnit.MILLISECONDS);
	}

	/** Drops what has arrived so far. */
	public void clear() {
		messages.clear();
	}

	public void close() {
		receiver.close();
	}

	/** A field of a bean that has no getter for it. */
	public static Object field(Object bean, String name) throws Exception {
		java.lang.reflect.Field f = bean.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(bean);
	}

	/** Waits up to 10 s for the condition. */
	public static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	/** The next CPStatusMessage on status with that status, then the counterparty's RUNING_STATUS matching it, within 15 s each. */
	public static void awaitStatus(Inbox status, String counterpartyId, boolean on) throws Exception {
		status.next(CPStatusMessage.class, "status=" + on);
		long end = System.currentTimeMillis() + TIMEOUT;
		while (runningStatus(counterpartyId) != (on ? 1 : 0) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(on ? 1 : 0, runningStatus(counterpartyId));
	}

	/** JHF_COUNTERPARTY.RUNING_STATUS of the counterparty, read through DbSessionFactory session 100. */
	public static int runningStatus(String counterpartyId) throws Exception {
		DbSessionFactory.beginTransaction(100);
		try {
			PreparedStatement select = DbSessionFactory.mainSession().connection()
					.prepareStatement("SELECT RUNING_STATUS FROM JHF_COUNTERPARTY WHERE COUNTERPARTY_ID = ?");
			select.setString(1, counterpartyId);
			ResultSet rs = select.executeQuery();
			rs.next();
			return rs.getInt(1);
		} finally {
			DbSessionFactory.commitTransaction(100);
		}
	}
}
