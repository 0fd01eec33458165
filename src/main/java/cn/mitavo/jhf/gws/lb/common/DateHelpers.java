package cn.mitavo.jhf.gws.lb.common;

import cn.mitavo.jhf.core.util.LogUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.logging.Log;

public class DateHelpers {

	private static Log log = LogUtil.getLog(DateHelpers.class);

	/* Current time as yyyyMMdd-HH:mm:ss */
	public static String getUTCTime() {
		DateFormat utcFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
		utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return utcFormat.format(new Date());
	}

	/* Parses a yyyyMMdd-HH:mm:ss string; null if it cannot be parsed */
	public static Date getUTCTime(String date) {
		Date nd = null;
		try {
			// A new format is built on each call because SimpleDateFormat is not thread-safe.
			DateFormat utcFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
			utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			nd = utcFormat.parse(date);
		} catch (ParseException e) {
			log.info(e);
		}
		return nd;
	}

	/* Current time shifted from the default time zone to the given one */
	public static Date getTimeZone(String Id) {
		Date date = new Date();
		try {
			TimeZone timeZone = TimeZone.getTimeZone(Id);
			// Shifts by the difference of raw offsets, which leave out daylight saving. For
			// example, a default zone of UTC+8 and Id "UTC" move the time back 8 hours.
			long cenrealTime = date.getTime() - TimeZone.getDefault().getRawOffset() + timeZone.getRawOffset();
			date.setTime(cenrealTime);
		} catch (Exception e) {
			return null;
		}
		return date;
	}
}
