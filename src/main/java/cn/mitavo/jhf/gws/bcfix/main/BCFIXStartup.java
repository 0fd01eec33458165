/*
 * Entry point that prepares database sessions and then starts the BCFIX gateway service. main
 * builds one instance and calls startUp, which begins and commits two DbSessionFactory
 * transactions before getting the service singleton; any exception ends the service if it was
 * created and exits the process.
 */
package cn.mitavo.jhf.gws.bcfix.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bcfix.BCFIXService;

import org.apache.commons.logging.Log;

/**
 * BCFIX Startup Class
 */
public class BCFIXStartup {

    // Gateway Server
    private BCFIXService service = null;

    private static final Log log = LogUtil.getLog(BCFIXStartup.class);

    public void startUp() {
        try {
            //Init DbSession
            DbSessionFactory.beginTransaction(100);
            // Nothing runs between begin and commit; if either pair fails, service is still null,
            // so the catch skips endService.
            DbSessionFactory.commitTransaction(100);
            System.out.println("Main Session Creatied!");
            DbSessionFactory.beginTransaction(300);
            DbSessionFactory.commitTransaction(300);
            System.out.println("Unique Session Creatied!");

            // Create Gateway Server
            log.info("------- Create BCFIX Server ------- ");
            service = BCFIXService.getInstance();
            service.startService();
            log.info("------- Start RemoteControl Service ------- ");
        } catch (Exception e) {
            log.error(
                    "SERVER COULD NOT RECEIVE ENDSERVICE COMMOND - EXCEPTION THROWN DURING STARTUP",
                    e);
            // Stop Service
            if (service != null) {
                service.endService();
            }
            e.printStackTrace();
            // Exit status 1 stops the JVM, including any other running threads.
            System.exit(1);
        }
    }

    public static void main(String[] args) {
        BCFIXStartup startUpObj = new BCFIXStartup();
        startUpObj.startUp();
    }

}
