package cn.mitavo.jhf.gws.common.util;

import java.io.ObjectInputFilter;

/**
 * The process-wide filter of Java object streams: only the classes that the CT links and JMS carry
 * (FIX messages, the gateway's beans and the JDK values in them) may be read.
 */
public class SerialFilter {

	private static final String ALLOWED = "cn.mitavo.jhf.**;quickfix.**;java.lang.*;java.util.*;java.math.*;!*";

	/**
	 * Sets the filter unless one is set already; the first object stream read must come after.
	 */
	public static synchronized void install() {
		if (ObjectInputFilter.Config.getSerialFilter() == null) {
			ObjectInputFilter.Config.setSerialFilter(ObjectInputFilter.Config.createFilter(ALLOWED));
		}
	}
}
