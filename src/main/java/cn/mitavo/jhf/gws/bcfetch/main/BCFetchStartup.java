/*
 * Starts the fetch service as a standalone process. It opens and commits empty transactions on two
 * database sessions, obtains the BCFetchService instance, runs a stop-control listener on its own
 * thread and then starts the service. A stop through that listener ends the service and exits the
 * JVM with status 1. Any startup failure also exits with status 1, after ending the service if it
 * was obtained.
 */
package cn.mitavo.jhf.gws.bcfetch.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.ha.HACtrlUtil;
import cn.mitavo.jhf.core.util.stop.StopCallback;
import cn.mitavo.jhf.core.util.stop.StopControl;
import cn.mitavo.jhf.gws.bcfetch.BCFetchService;

import org.apache.commons.logging.Log;

public class BCFetchStartup {
    private BCFetchService service = null;
    private static Log log = null;
    private static HACtrlUtil haUtil = null;

    public void startUp() {
        log = LogUtil.getLog(BCFetchStartup.class);

        try {
            // A begin followed directly by a commit does no work and only creates the session, as
            // the printed messages report, before the service uses it.
            DbSessionFactory.beginTransaction(100);
            DbSessionFactory.commitTransaction(100);
            System.out.println("Main Session Creatied!");
            DbSessionFactory.beginTransaction(300);
            DbSessionFactory.commitTransaction(300);
            System.out.println("Unique Session Creatied!");

            log.info("------- Create Barclays Capital Fetch Server ------- ");
            service = BCFetchService.getInstance();

            // Stop control
            log.info("------- Start RemoteControl Service ------- ");
            StopControl stopCtl = null;
            try {
                stopCtl = new StopControl(BCFetchStartup.class.getName(), new StopCallback() {
                    @Override
                    public void stop() {
                        log.info("======GW BC Fetch Server Stoping======");
                        service.endService();
                        System.out.println("===============GW BC Fetch Shutdown Completed===============");
                        System.exit(1);
                    }
                });
            } catch (Exception e) {
                log.error("Error is:", e);
                // If the stop control cannot be created, the process exits with status 1 before
                // the service starts.
                System.exit(1);
            }
            // The listener thread starts before startService, so a stop request can arrive while
            // the service is still starting.
            new Thread(stopCtl).start();
            service.startService();
            System.out.println("===============GW BC Fetch started up===============");
        } catch (Exception e) {
            // service is still null when the failure happened before getInstance returned, so
            // there is nothing to end.
            if (service != null) {
                service.endService();
            }
            e.printStackTrace();
            System.exit(1);
        }
    }

    public static void main(String[] args) {
        BCFetchStartup startUpObj = new BCFetchStartup();
        startUpObj.startUp();
    }
}
