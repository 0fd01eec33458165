package cn.mitavo.jhf.gws.db;

import cn.mitavo.jhf.core.jms.SimpleCallback;
import cn.mitavo.jhf.core.jms.SimpleReceiver;

import java.io.Serializable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: collects what arrives on a JNDI destination, as the FX side reads it.
 */
public class Inbox implements SimpleCallback {

	private final LinkedBlockingQueue<Serializable> messages = new LinkedBlockingQueue<Serializable>();
	private final SimpleReceiver receiver;

	public Inbox(String destination) throws Exception {
		receiver = new SimpleReceiver(destination);
		receiver.addCallback(this);
	}

	public void onMessage(Serializable message) {
		messages.add(message);
	}

	/** The next message of the type whose toString contains text, within 10 s. */
	@SuppressWarnings("unchecked")
	public <T> T next(Class<T> type, String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		for (Serializable m; (m = messages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (type.isInstance(m) && m.toString().contains(text)) {
				return (T) m;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " with " + text);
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
}
