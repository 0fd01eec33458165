/*
 * Hands out message codes as decimal strings "0", "1", "2" and so on, atomically across threads.
 */
package cn.mitavo.jhf.gws.ctts.message;

import java.util.concurrent.atomic.AtomicLong;

public class AspMsgCode {
	public static AtomicLong l = new AtomicLong(0);

	public static String get(){
		return String.valueOf(l.getAndIncrement());
	}
}
