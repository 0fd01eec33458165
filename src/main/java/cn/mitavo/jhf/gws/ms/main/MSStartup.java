/*
 * Entry point for the MS gateway: opens and commits a database transaction to create the main
 * session, then obtains and starts the MS service singleton. Any startup exception ends the
 * service if it was obtained and exits the JVM with status 1.
 */
package cn.mitavo.jhf.gws.ms.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.ms.MSService;

import org.apache.commons.logging.Log;

public class MSStartup {

    private MSService service = null;
    private static final Log log = LogUtil.getLog(MSStartup.class);

    public void startUp() {
        try {
            DbSessionFactory.beginTransaction(100);
            DbSessionFactory.commitTransaction(100);
            System.out.println("Main Session Creatied!");

            service = MSService.getInstance();

            service.startService();

            log.info("------- Create MS Server ------- ");
        } catch (Exception e) {
            log.error("SERVER COULD NOT RECEIVE ENDSERVICE COMMOND - EXCEPTION THROWN DURING STARTUP", e);
            // service is still null when getInstance itself threw, so endService is skipped in
            // that case.
            if (service != null) {
                service.endService();
            }
            e.printStackTrace();
            System.exit(1);
        }
    }

    public static void main(String[] args) {

        MSStartup startUpObj = new MSStartup();
        startUpObj.startUp();

    }
}
