/*
 * Program entry point. It begins and commits a transaction on DB sessions 100 and 300, then starts
 * the CSService singleton. Any exception during startup ends the service, if one was obtained, and
 * exits with status 1.
 */
package cn.mitavo.jhf.gws.cs.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.cs.CSService;

import org.apache.commons.logging.Log;

public class CSStartup {
	private CSService service = null;

	private static final Log log = LogUtil.getLog(CSStartup.class);

	public void startUp() {
		try {
			// Creates Main DB connection pool
			DbSessionFactory.beginTransaction(100);
			DbSessionFactory.commitTransaction(100);
			System.out.println("Main Session Creatied!");
			// The same empty begin/commit pair, run on session 300.
			DbSessionFactory.beginTransaction(300);
			DbSessionFactory.commitTransaction(300);
			System.out.println("Unique Session Creatied!");

			log.info("------- Create CS Server ------- ");
			service = CSService.getInstance();
			service.startService();

			log.info("------- Start RemoteControl Service ------- ");
		} catch (Exception e) {
			log.error("SERVER COULD NOT RECEIVE ENDSERVICE COMMOND - EXCEPTION THROWN DURING STARTUP", e);
			// service is still null if the failure came before getInstance returned. endService
			// runs only once a service exists.
			if (service != null) {
				service.endService();
			}
			e.printStackTrace();
			// A non-zero exit status tells the launching process that startup failed.
			System.exit(1);
		}
	}

	public static void main(String[] args) {
		CSStartup startUpObj = new CSStartup();

		startUpObj.startUp();
	}
}
