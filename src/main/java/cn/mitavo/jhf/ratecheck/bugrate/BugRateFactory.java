package cn.mitavo.jhf.ratecheck.bugrate;

import java.util.Properties;

/**
 * Holds the one bad-rate checker of the process.
 */
public final class BugRateFactory {

	private static BugRateWorkThread service;

	private BugRateFactory() {
	}

	/**
	 * Makes a new checker from the settings of the bad-rate properties file and returns it.
	 * 
	 * @throws IllegalArgumentException when the properties are missing or a setting is not a number
	 */
	public static synchronized BugRateWorkThread initService(Properties p) {
		if (p == null) {
			throw new IllegalArgumentException("Bug rate properties not found");
		}
		service = new BugRateWorkThread(p);
		service.initContext();
		return service;
	}

	/**
	 * The checker made by initService, or one with the jump test off when there is none yet.
	 */
	public static synchronized BugRateWorkThread getBugRateService() {
		if (service == null) {
			service = new BugRateWorkThread(new Properties());
		}
		return service;
	}
}
