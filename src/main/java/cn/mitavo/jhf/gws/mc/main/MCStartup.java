/*
 * Checks the database sessions numbered 100 and 300 with one empty transaction each, then starts
 * MCService; any failure ends the service, logs the error and exits with status 1.
 */
package cn.mitavo.jhf.gws.mc.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.mc.MCService;

import org.apache.commons.logging.Log;

public class MCStartup {

	private final static Log log = LogUtil.getLog(MCStartup.class);

	public static void main(String[] args) {
		try {
			// open and commit once per session so both database connections are checked at startup
			DbSessionFactory.beginTransaction(100);
			DbSessionFactory.commitTransaction(100);
			DbSessionFactory.beginTransaction(300);
			DbSessionFactory.commitTransaction(300);
			MCService.getInstance().startService();
		} catch (Exception e) {
			// Also reached when a database check fails before startService ran.
			MCService.getInstance().endService();
			log.error("MCStartup ERR!", e);
			e.printStackTrace();
			System.exit(1);
		
		}
	}

}
