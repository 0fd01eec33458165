/*
 * Boots the FXCM gateway process by running a begin/commit pair on database transaction 100 and
 * then starting the FXCMService singleton.
 */
package cn.mitavo.jhf.gws.fxcm.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.fxcm.FXCMService;

import org.apache.commons.logging.Log;

public class FXCMStartup {
	private FXCMService service = null;
	private static final Log log = LogUtil.getLog(FXCMStartup.class);

	public void startUp() {
		try {
			DbSessionFactory.beginTransaction(100);
			DbSessionFactory.commitTransaction(100);
			System.out.println("Main Session Creatied!");

			service = FXCMService.getInstance();
			service.startService();
			log.info("------- Create FXCM Server ------- ");
		} catch (Exception e) {
			log.error("SERVER COULD NOT RECEIVE ENDSERVICE COMMOND - EXCEPTION THROWN DURING STARTUP", e);
			// service is null if the failure came before getInstance returned, so endService runs
			// only for a service that was obtained; the process then exits with status 1.
			if (service != null) {
				service.endService();
			}
			e.printStackTrace();
			System.exit(1);
		}
	}

	public static void main(String[] args) {
		FXCMStartup startUpObj = new FXCMStartup();
		startUpObj.startUp();
	}

}
