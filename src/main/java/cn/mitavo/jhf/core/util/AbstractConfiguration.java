package cn.mitavo.jhf.core.util;

import java.io.IOException;
import java.util.Properties;

/**
 * A properties file named by the subclass, loaded by PropertiesLoader on initialize().
 */
public abstract class AbstractConfiguration {

	private Properties properties;

	protected abstract String getConfigFile();

	/**
	 * @throws IOException when the file cannot be read or is found nowhere
	 */
	public void initialize() throws IOException {
		Properties p = PropertiesLoader.getProperties(getConfigFile());
		if (p == null) {
			throw new IOException("Properties file not found: " + getConfigFile());
		}
		properties = p;
	}

	public String getString(String key) {
		return PropertiesLoader.getStringProperty(properties, key, null);
	}

	/**
	 * @throws NumberFormatException when the key is missing or not an integer
	 */
	public int getInteger(String key) {
		return Integer.parseInt(getString(key));
	}
}
