package cn.mitavo.jhf.core.util;

import cn.mitavo.jhf.gws.common.util.GWDataLogger;

/**
 * Data logger per data name, configured in jhf-datalog-config.xml. The gateways' GWDataLogger is
 * the same logger, so this hands its instances out.
 */
public class DataLogger {

	public static GWDataLogger getInstance(String key) {
		return GWDataLogger.getInstance(key);
	}

	public static void clear() {
		GWDataLogger.clear();
	}
}
