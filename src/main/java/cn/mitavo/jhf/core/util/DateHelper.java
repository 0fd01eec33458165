package cn.mitavo.jhf.core.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static date helpers: the current time and the two text layouts the gateways use.
 */
public class DateHelper {

	public static Date getTodaysDate() {
		return new Date();
	}

	public static Timestamp getSystemTimestamp() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * yyyyMMdd, e.g. 20240131.
	 */
	public static String formatDate(Date date) {
		return new SimpleDateFormat("yyyyMMdd").format(date);
	}

	/**
	 * yyyy-MM-dd HH:mm:ss, e.g. 2024-01-31 17:05:00.
	 */
	public static String formatYmdHms(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
