/*
 * Wraps a date pattern, and optionally a time zone, so that each thread formats and parses with
 * its own SimpleDateFormat, which is not thread-safe to share.
 */
package cn.mitavo.jhf.gws.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 时间日期格式化类
 * 
 */
public class DateFormat {
	private ThreadLocal<SimpleDateFormat> threadLocal;

	public DateFormat(final String pattern) {
		threadLocal = new ThreadLocal<SimpleDateFormat>() {
			public SimpleDateFormat initialValue() {
				return new SimpleDateFormat(pattern);
			}
		};
	}

	public DateFormat(final String pattern, final String zone) {
		threadLocal = new ThreadLocal<SimpleDateFormat>() {
			public SimpleDateFormat initialValue() {
				SimpleDateFormat s = new SimpleDateFormat(pattern);
				// An unknown zone ID gives GMT rather than an error.
				s.setTimeZone(TimeZone.getTimeZone(zone));
				return s;
			}
		};
	}

	public String format(Date date) {
		return (threadLocal.get()).format(date);
	}

	public Date parse(String date) throws ParseException {
		return threadLocal.get().parse(date);
	}

}
