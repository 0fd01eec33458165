/*
 * Reads a named properties file and pulls trimmed string or integer values from it with fallbacks.
 * The copy in the configPath folder is taken first, and the classpath's otherwise.
 * AbstractConfiguration calls getProperties once and then getStringProperty for each key.
 */
package cn.mitavo.jhf.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;

/**
 * Loads a properties file by name from the folder named by the system property configPath, or
 * else from the classpath. Returns null when the file is in neither place.
 */
public class PropertiesLoader {
	private static Log log = LogUtil.getLog(PropertiesLoader.class);

	public static Properties getProperties(String fileName) throws IOException {
		InputStream in = null;
		String configPath = System.getProperty("configPath");
		// With configPath unset, or when the named entry there is not a regular file, the lookup
		// falls back to the classpath.
		File file = configPath == null ? null : new File(configPath, fileName);
		if (file != null && file.isFile()) {
			in = new FileInputStream(file);
		} else {
			in = PropertiesLoader.class.getClassLoader().getResourceAsStream(fileName);
		}
		if (in == null) {
			log.error("Properties file not found: " + fileName);
			return null;
		}
		try {
			Properties p = new Properties();
			p.load(in);
			return p;
		} finally {
			in.close();
		}
	}

	public static String getStringProperty(Properties p, String key, String defaultValue) {
		// A null Properties acts as empty, so every key gets the default; a found value loses
		// surrounding blanks, e.g. " 30 " becomes "30".
		String value = p == null ? null : p.getProperty(key);
		return value == null ? defaultValue : value.trim();
	}

	public static int getIntegerProperty(Properties p, String key, int defaultValue) {
		String value = getStringProperty(p, key, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			log.error("Property " + key + " is not an integer: " + value);
			return defaultValue;
		}
	}
}
