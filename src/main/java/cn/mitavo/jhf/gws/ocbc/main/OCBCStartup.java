/*
 * Starts the OCBC gateway from the command line by opening and committing a database transaction,
 * then obtaining and starting the OCBC service singleton. Any exception during startup is logged,
 * the service is ended if it was obtained, and the JVM exits with status 1.
 */
package cn.mitavo.jhf.gws.ocbc.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.ocbc.OCBCService;

import org.apache.commons.logging.Log;

/**
 * This class starts up the OCBC service.
 * 
 */
public class OCBCStartup {

	private OCBCService service = null;
	private static final Log log = LogUtil.getLog(OCBCStartup.class);

	/**
	 * Start OCBC service
	 */
	public void startUp() {
		try {
			DbSessionFactory.beginTransaction(100);
			DbSessionFactory.commitTransaction(100);

			System.out.println("Main Session Creatied!");

			service = OCBCService.getInstance();
			service.startService();
			log.info("------- Create OCBC Server ------- ");
		} catch (Exception e) {
			log
					.error(
							"SERVER COULD NOT RECEIVE ENDSERVICE COMMOND - EXCEPTION THROWN DURING STARTUP",
							e);
			// service is still null when getInstance itself failed.
			if (service != null) {
				service.endService();
			}
			e.printStackTrace();
			System.exit(1);
		}

	}

	public static void main(String[] args) {
		OCBCStartup startUpObj = new OCBCStartup();
		startUpObj.startUp();
	}
}
