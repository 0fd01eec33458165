/*
 * Starts the GKGOH service after a begin/commit on database session 100. Any exception during
 * startup is logged, the service is ended if it was already obtained, and the JVM exits with
 * status 1.
 */
package cn.mitavo.jhf.gws.gkgoh.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.gkgoh.GKGOHService;

import org.apache.commons.logging.Log;

public class GKGOHStartup {

	private GKGOHService service = null;

	private static final Log log = LogUtil.getLog(GKGOHStartup.class);

	public void startUp() {
		try {
			DbSessionFactory.beginTransaction(100);
			DbSessionFactory.commitTransaction(100);
			System.out.println("Main Session Creatied!");
			
			service = GKGOHService.getInstance();
			service.startService();
			
			log.info("------- Create GKGOH Server ------- ");
		} catch (Exception e) {
			log.error("SERVER COULD NOT RECEIVE ENDSERVICE COMMOND - EXCEPTION THROWN DURING STARTUP", e);
			// service is still null when the database step or getInstance fails, so endService is
			// skipped in that case.
			if (service != null) {
				service.endService();
			}
			e.printStackTrace();
			System.exit(1);
		}

	}

	public static void main(String[] args) {

		GKGOHStartup startUpObj = new GKGOHStartup();

		startUpObj.startUp();
	}
}
