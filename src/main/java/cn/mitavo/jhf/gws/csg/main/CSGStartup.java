/*
 * Starts the gateway service from the command line: main builds a CSGStartup and calls startUp,
 * which runs a begin/commit pair through DbSessionFactory and then obtains and starts the
 * CSGService singleton.
 */
package cn.mitavo.jhf.gws.csg.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.csg.CSGService;

import org.apache.commons.logging.Log;

public class CSGStartup {
	private static final Log log = LogUtil.getLog(CSGStartup.class);

	private CSGService service = null;

	public void startUp() {
		try {
			DbSessionFactory.beginTransaction(100);
			DbSessionFactory.commitTransaction(100);

			service = CSGService.getInstance();
			service.startService();

		} catch (Exception e) {
			// Any startup failure rolls back with the same argument, ends the service only if the
			// singleton was already obtained, and exits the JVM with status 1.
			DbSessionFactory.rollbackTransaction(100);
			log.error("SERVER COULD NOT RECEIVE ENDSERVICE COMMOND - EXCEPTION THROWN DURING STARTUP", e);
			if (service != null) {
				service.endService();
			}
			e.printStackTrace();
			System.exit(1);
		}
	}

	public static void main(String[] args) {
		CSGStartup startUpObj = new CSGStartup();
		startUpObj.startUp();
	}
}
