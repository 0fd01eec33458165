/*
 * Static date helpers built on the yyyyMMdd-HH:mm:ss pattern: format the current time shifted back
 * nine hours, parse that pattern into a Date, and move the current instant into a named zone.
 */
package cn.mitavo.jhf.gws.bc.util;

import cn.mitavo.jhf.core.util.LogUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.logging.Log;

public class DateHelpers {
	private static Log log = LogUtil.getLog(DateHelpers.class);

	public static synchronized String getUTCTime() {
		GregorianCalendar gc = new GregorianCalendar();
		DateFormat utcFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
		gc.setTime(new Date());
		// 减去9小时
		gc.add(Calendar.HOUR, -9);
		return utcFormat.format(gc.getTime());
	}

	public static synchronized Date getUTCTime(String date){
	    try{
	    	DateFormat utcFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
	    	// A parse failure is logged at info level and null is returned, so callers must check
	    	// for null.
	    	return utcFormat.parse(date);

	    }catch (ParseException e)
	    {
	    	log.info(e);
	    }
		return null;
	}
	
	//根据时区返回当前时间
	public static synchronized Date getTimeZone(String timeZone) {

		Date date = new Date();
		try {
			TimeZone timeZoneNew = TimeZone.getTimeZone(timeZone);
			// Adds the target zone's raw offset minus the default zone's raw offset. With a
			// default of +8h and a target of +9h, the result is now plus one hour; raw offsets
			// leave out daylight saving.
			long cenrealTime = date.getTime() - TimeZone.getDefault().getRawOffset()
					+ timeZoneNew.getRawOffset();
			date.setTime(cenrealTime);
			return date;
		} catch (Exception e) {
			return null;
		}
	}	
}
