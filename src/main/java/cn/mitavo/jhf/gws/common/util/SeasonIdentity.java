/*
 * Classifies a date string laid out as four-digit year, two-digit month and two-digit day as WIN
 * or SUM, mostly by month. March and November are split by a week-of-month count computed in
 * GMT+9.
 */
package cn.mitavo.jhf.gws.common.util;

import java.util.Calendar;
import java.util.TimeZone;

public class SeasonIdentity {

	public static final String WIN = "070000";
	public static final String SUM = "060000";

	private static final String TimeZoneID = "GMT+9";

	public static String isSumOrWin(String date) {
		if (date.length() != 8) {
			throw new RuntimeException("Date Format is un logic - " + date);
		}

		// The month becomes 0-based, so "00" or "13" reaches the default case and throws;
		// non-digits throw NumberFormatException.
		int month = new Integer(date.substring(4, 6)).intValue() - 1;

		int count = 0;

		switch (month) {
		case 0:
			return WIN;
		case 1:
			return WIN;
		case 2:
			// Example: for 20150308, March 1, 2015 is a Sunday, so one is added. With Sunday-first
			// weeks the 8th falls in week 2, giving 3 and so SUM, while the 7th gives 2 and so
			// WIN.
			count = weekCount(date);
			if (count <= 2) {
				return WIN;
			} else if (count > 2) {
				return SUM;
			}
		case 3:
			return SUM;
		case 4:
			return SUM;
		case 5:
			return SUM;
		case 6:
			return SUM;
		case 7:
			return SUM;
		case 8:
			return SUM;
		case 9:
			return SUM;
		case 10:
			count = weekCount(date);

			// November's first week is SUM and every later week is WIN.
			if (count == 1) {
				return SUM;
			} else if (count > 1) {
				return WIN;
			}
		case 11:
			return WIN;
		default:
			throw new RuntimeException("Date Format is un logic - " + date);
		}
	}

	private static int weekCount(int year, int month, int day) {

		// The 1st always counts as week 1, bypassing the Sunday adjustment below.
		if (day == 1) {
			return 1;
		}

		int add = 0;
		Calendar calBase = Calendar.getInstance(TimeZone.getTimeZone(TimeZoneID));
		calBase.set(year, month - 1, 1);

		// When the month starts on a Sunday, every later day of that month is shifted up one week.
		if (calBase.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			add = 1;
		}

		Calendar calCurrent = Calendar.getInstance(TimeZone.getTimeZone(TimeZoneID));
		calCurrent.set(year, month - 1, day);
		int wc = 0;
		// WEEK_OF_MONTH follows the default locale's first day of the week and its minimal days in
		// the first week, so results can vary between locales.
		wc = calCurrent.get(Calendar.WEEK_OF_MONTH) + add;

		return wc;
	}

	private static int weekCount(String date) {
		if (date.length() != 8) {
			throw new RuntimeException("Date Format is un logic - " + date);
		}

		int year = new Integer(date.substring(0, 4));
		int month = new Integer(date.substring(4, 6));
		int day = new Integer(date.substring(6, 8));

		return weekCount(year, month, day);
	}

}
