/*
 * The process entry point. It creates the database sessions, gets DBService, and starts two
 * threads: a StopControl listener whose callback shuts everything down, and an HA control thread.
 * On a master node the service starts at once. A slave polls the HA status every second until it
 * is promoted and then starts the service. Any other startup exception ends the service if it was
 * created and exits with status 1.
 */
package cn.mitavo.jhf.gws.db.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.ha.HACtrlUtil;
import cn.mitavo.jhf.core.util.ha.HAException;
import cn.mitavo.jhf.core.util.stop.StopCallback;
import cn.mitavo.jhf.core.util.stop.StopControl;
import cn.mitavo.jhf.gws.db.DBService;

import org.apache.commons.logging.Log;

/**
 * DB启动类
 *
 */
public class DBStartup {

	private DBService service = null;

	private static final Log log = LogUtil.getLog(DBStartup.class);

	private static HACtrlUtil haUtil = null;

	public void startUp() {
		try {
			// Beginning and committing an empty transaction on ID 100, and then on 300, creates
			// those sessions before any service runs.
			DbSessionFactory.beginTransaction(100);
			DbSessionFactory.commitTransaction(100);
			System.out.println("Main Session Creatied!");
			DbSessionFactory.beginTransaction(300);
			DbSessionFactory.commitTransaction(300);
			System.out.println("Unique Session Creatied!");

			log.info( "------- Create DeutschBank Server ------- ");
			 service = DBService.getInstance();
			log.info( "------- Start RemoteControl Service ------- ");
			StopControl stopCtl = null;
			try {
				// The callback reads the static haUtil, which is still null if a stop comes before
				// the HA object is built, hence the null check.
				stopCtl = new StopControl(DBStartup.class.getName(), new StopCallback() {
					public void stop() {
						log.info("======GW DB Server Stoping======");
						if (haUtil != null){
							haUtil.close();
						}
						service.endService();
					 	System.out.println("===============GW DB Shutdown Completed===============");
				      	// The process exits with status 1 even after a normal stop.
				      	System.exit(1);  
					}
				});
			} catch (Exception e) {
				log.error("SERVER COULD NOT RECEIVE ENDSERVICE COMMOND - EXCEPTION THROWN DURING STARTUP", e);
				System.exit(1);
			}
			// If building StopControl threw, System.exit already ran, so stopCtl is set when this
			// line is reached.
			new Thread(stopCtl).start();
			try {
				haUtil = new HACtrlUtil("GWDB");
				Thread utilThread = new Thread(haUtil);
				utilThread.start();
				// status 1 means this node is the master
				if(haUtil.getStatus() == 1){
					log.info("------- Setting up the DeutschBank servers -------");
					service.startService();
					log.info("------- Started the DeutschBank servers -------");
					System.out.println("===============GW DB as MASTER started up===============");
				}else{
					System.out.println("===============GW DB as SLAVER started up===============");
					// The loop sleeps before its first check, so a slave waits at least one
					// second. An interrupt is logged and the loop keeps polling.
					do{
					    try{
					    	Thread.sleep(1000);
					    	log.info("I am in slave "+DateHelper.getTodaysDate());
					    }catch(InterruptedException e){
					    	log.error("sleep for ask master error!",e);
					    }
					}while(haUtil.getStatus() != 1);
					log.info("------- Setting up the DeutschBank servers -------");
					service.startService();
					log.info("------- Started the DeutschBank servers -------");
					System.out.println("===============GW DB change to MASTER===============");
				}
			} catch (HAException e1) {
				// An HA failure exits without calling endService, unlike the outer catch below.
				log.error("SERVER COULD NOT RECEIVE ENDSERVICE COMMOND - EXCEPTION THROWN DURING STARTUP", e1);
				System.exit(1);
			}
			
		} catch (Exception e) {
			log.error("SERVER COULD NOT RECEIVE ENDSERVICE COMMOND - EXCEPTION THROWN DURING STARTUP", e);
			if (service != null) {
				service.endService();
			}
			e.printStackTrace();
			System.exit(1);
		}

	}

	/**
	 * The command-line arguments are not used.
	 */
	public static void main(String[] args) {
		DBStartup startUpObj = new DBStartup();
		startUpObj.startUp();
	}
}
