package cn.mitavo.jhf.core.service;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.service.exception.CoreException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Trading dates and application properties. The front (trade) date rolls over at 17:00 New York
 * time, that is 07:00 / 06:00 (summer) GMT+9; Saturdays and Sundays are not business days. Dates
 * are yyyyMMdd.
 */
public class CoreService {

	private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");

	/** Hours from 17:00 New York to the next midnight there. */
	private static final int ROLL_HOURS = 7;

	/**
	 * Pairs whose spot value date is one business day after the trade date; the others take two.
	 */
	private static final String[] T_PLUS_ONE_PAIRS = { "USDCAD", "CADUSD" };

	public String getFrontDate() throws CoreException {
		return getFrontDateByExecutionDatatime(new Date());
	}

	/**
	 * The front date a deal executed at the given time belongs to.
	 */
	public String getFrontDateByExecutionDatatime(Date executionTime) throws CoreException {
		Calendar c = Calendar.getInstance(NEW_YORK);
		c.setTime(executionTime);
		c.add(Calendar.HOUR_OF_DAY, ROLL_HOURS);
		skipWeekend(c);
		return format(c);
	}

	/**
	 * Spot value date of a deal in the pair traded on tradeDate.
	 */
	public String getCpSettleDate(String currencyPair, String tradeDate) throws CoreException {
		Calendar c = parse(tradeDate);
		String pair = currencyPair == null ? "" : currencyPair.replace("/", "").toUpperCase();
		int days = 2;
		for (String p : T_PLUS_ONE_PAIRS) {
			if (p.equals(pair)) {
				days = 1;
			}
		}
		for (int i = 0; i < days; i++) {
			c.add(Calendar.DAY_OF_MONTH, 1);
			skipWeekend(c);
		}
		return format(c);
	}

	public boolean isBussinessDate(String date) throws CoreException {
		int day = parse(date).get(Calendar.DAY_OF_WEEK);
		return day != Calendar.SATURDAY && day != Calendar.SUNDAY;
	}

	/**
	 * The value of key for application app, from table JHF_APP_PROPERTY of the MAIN database.
	 */
	public String obtainAppProperty(String key, String app) throws CoreException {
		Object value;
		try {
			DbSessionFactory.beginTransaction(DbSessionFactory.MAIN);
			value = DbSessionFactory.mainSession()
					.createSQLQuery("SELECT PROPERTY_VALUE FROM JHF_APP_PROPERTY WHERE APP_ID = ? AND PROPERTY_KEY = ?")
					.setString(0, app).setString(1, key).uniqueResult();
			DbSessionFactory.commitTransaction(DbSessionFactory.MAIN);
		} catch (Exception e) {
			DbSessionFactory.rollbackTransaction(DbSessionFactory.MAIN);
			throw new CoreException(e);
		}
		if (value == null) {
			throw new CoreException("No application property " + key + " for " + app);
		}
		return value.toString();
	}

	private static void skipWeekend(Calendar c) {
		while (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	private static Calendar parse(String date) throws CoreException {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		f.setLenient(false);
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(f.parse(date));
		} catch (ParseException e) {
			throw new CoreException(e);
		}
		return c;
	}

	private static String format(Calendar c) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		f.setTimeZone(c.getTimeZone());
		return f.format(c.getTime());
	}
}
