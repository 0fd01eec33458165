/*
 * Stand-in for the FX dealing system: sends a request or admin bean built from key=value
 * arguments to a JNDI destination, or prints, field by field, what arrives on one.
 */
package stubs.fxside;

import cn.mitavo.jhf.core.jms.SimpleCallback;
import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.FxSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.FxSpotRateInfoMap;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * Command line: send or listen. For FxSpotRateInfoMap the key=values fill one FxSpotRateInfo,
 * put in the map under its currency pair.
 */
public class FXSide {
	private static final String USAGE = "usage: FXSide send <jndiDestination> <BeanSimpleName> [property=value ...]\n"
			+ "       FXSide listen <jndiDestination> [seconds]";

	public static void main(String[] args) throws Exception {
		if (args.length >= 3 && args[0].equals("send")) {
			Serializable bean = build(args[2], args);
			SimpleSender sender = SimpleSender.getInstance(args[1]);
			sender.sendMessage(bean);
			sender.close();
			System.out.println("sent to " + args[1] + ": " + bean);
		} else if (args.length >= 2 && args[0].equals("listen")) {
			SimpleReceiver receiver = new SimpleReceiver(args[1]);
			receiver.addCallback(new SimpleCallback() {
				public void onMessage(Serializable message) {
					print(message);
				}
			});
			System.out.println("listening on " + args[1]);
			Thread.sleep(args.length > 2 ? Long.parseLong(args[2]) * 1000 : Long.MAX_VALUE);
			receiver.close();
		} else {
			System.err.println(USAGE);
			System.exit(1);
		}
		System.exit(0);
	}

	/** Builds the bean from args[3..]; a Date property not given is set to now. */
	private static Serializable build(String name, String[] args) throws Exception {
		Class<?> type;
		try {
			type = Class.forName("cn.mitavo.jhf.core.jms.bean." + name);
		} catch (ClassNotFoundException e) {
			type = Class.forName("cn.mitavo.jhf.core.jms.admin.bean." + name);
		}
		Object bean = (type == FxSpotRateInfoMap.class ? FxSpotRateInfo.class : type).getDeclaredConstructor().newInstance();
		for (PropertyDescriptor pd : PropertyUtils.getPropertyDescriptors(bean))
			if (pd.getPropertyType() == Date.class && pd.getWriteMethod() != null)
				PropertyUtils.setProperty(bean, pd.getName(), new Date());
		for (int i = 3; i < args.length; i++) {
			String key = args[i].substring(0, args[i].indexOf('='));
			if (!PropertyUtils.isWriteable(bean, key))
				throw new IllegalArgumentException("no property " + key + " in " + name);
			BeanUtils.setProperty(bean, key, args[i].substring(key.length() + 1));
		}
		if (bean instanceof FxSpotRateInfo) {
			FxSpotRateInfoMap map = new FxSpotRateInfoMap();
			map.put(((FxSpotRateInfo) bean).getCurrencyPair(), (FxSpotRateInfo) bean);
			return map;
		}
		return (Serializable) bean;
	}

	/** A header line with the class, then one name=value line per field. */
	private static synchronized void print(Object message) {
		System.out.println("[" + message.getClass().getName() + "]");
		if (message instanceof Map) {
			for (Object value : ((Map<?, ?>) message).values())
				print(value);
			return;
		}
		if (message.getClass().getName().startsWith("java.")) {
			System.out.println("value=" + message);
			return;
		}
		try {
			for (Class<?> c = message.getClass(); c != Object.class; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields())
					if (!Modifier.isStatic(f.getModifiers())) {
						f.setAccessible(true);
						System.out.println(f.getName() + "=" + f.get(message));
					}
		} catch (IllegalAccessException e) {
			System.out.println(message);
		}
		System.out.flush();
	}
}
