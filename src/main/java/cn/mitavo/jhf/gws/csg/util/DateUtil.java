/*
 * Converts date strings between three fixed patterns ("yyyy-MM-dd HH:mm:ss", "yyyyMMdd",
 * "yyyy-MM-dd") and parses timestamps into Date objects. The converters share static
 * SimpleDateFormat instances, which are not thread-safe, so every method that uses them is static
 * synchronized and calls are serialised on the class. The three converters and parseYmdHms return
 * null for null input, and all of them log and return null when parsing fails.
 */
package cn.mitavo.jhf.gws.csg.util;

import cn.mitavo.jhf.core.util.LogUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.logging.Log;

public class DateUtil {
	private static Log log = LogUtil.getLog(DateUtil.class);
	// FXValueDate Parse
	private final static DateFormat ymdHmsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	// CSG Nodash format
	private final static DateFormat yyyymmddFormat = new SimpleDateFormat("yyyyMMdd");
	// CSG Dash format
	private final static DateFormat yyyymmddDashFormat = new SimpleDateFormat("yyyy-MM-dd");	

	/**
	 * Drops the time part, e.g. "2010-11-25 13:10:05" becomes "20101125"; DateFormat.parse ignores
	 * trailing text after a match, and the default lenient formatter rolls out-of-range fields
	 * over instead of failing.
	 */
	public synchronized static String parseFxValueDate(String date) {
		if (date == null) {
			return null;
		}
		try {

			Date d = ymdHmsFormat.parse(date);
			String v = yyyymmddFormat.format(d);

			return v;
		} catch (ParseException e) {
			e.printStackTrace();
			log.error("param:" + date + ",Format1:" + ymdHmsFormat + ",Format2:" + yyyymmddFormat + ",", e);
			return null;
		}
	}

	public synchronized static String parseCSGDashDate(String date) {
		if (date == null) {
			return null;
		}
		try {

			Date d = yyyymmddFormat.parse(date);
			String v = yyyymmddDashFormat.format(d);

			return v;
		} catch (ParseException e) {
			e.printStackTrace();
			log.error("param:" + date + ",Format1:" + yyyymmddFormat + ",Format2:" + yyyymmddDashFormat + ",", e);
			return null;
		}
	}

	public synchronized static String parseCSGNoDashDate(String date) {
		if (date == null) {
			return null;
		}
		try {

			Date d = yyyymmddDashFormat.parse(date);
			String v = yyyymmddFormat.format(d);

			return v;
		} catch (ParseException e) {
			e.printStackTrace();
			log.error("param:" + date + ",Format1:" + yyyymmddDashFormat + ",Format2:" + yyyymmddFormat + ",", e);
			return null;
		}
	}
	
	public synchronized static Date parseYmdHms(String s){
		
		if(s == null)
			return null;
		
		Date d = null;
		try {
			
			d = ymdHmsFormat.parse(s);
			
		} catch (ParseException e) {
			e.printStackTrace();
			log.error("param:" + s + ",Format1:" + ymdHmsFormat, e);
		}		
		
		return d;
	}
	
	
	/**
	 * Not synchronized because it builds its own formatter; setting the zone on the shared one
	 * would change how the other methods parse. The text is read as wall-clock time in tz, so the
	 * result differs from parseYmdHms by the gap between tz and the default zone.
	 */
	public static Date turnToTimeZoneDate(String timestamp,TimeZone tz){

		DateFormat ymdHmsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ymdHmsFormat.setTimeZone(tz);	
		Date d = null;
		try {
			
			d = ymdHmsFormat.parse(timestamp);
			
		} catch (ParseException e) {
			e.printStackTrace();
			log.error("param:" + timestamp + ",TimeZone :" + tz, e);
		}
		return d;
	}
	
	public static void main (String [] args){
		
		String s2 = "2010-11-25 13:10:05";
		
		
        // Example: 13:10:05 in GMT+7 is 06:10:05 UTC, and the next lines print that instant in the
        // JVM default zone.
        TimeZone tz = TimeZone.getTimeZone("GMT+7");
         Date zonedate = turnToTimeZoneDate(s2,tz);
         DateFormat ymdHmsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         System.out.println(ymdHmsFormat.format(zonedate));
		
	}
	
}
