package cn.mitavo.jhf.core.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hands out the commons-logging log of a class.
 */
public class LogUtil {

	public static Log getLog(Class<?> clazz) {
		return LogFactory.getLog(clazz);
	}
}
