/*
 * Prepares database sessions, starts the LBService singleton, then runs a StopControl listener on
 * its own thread. The listener's callback ends the service and exits the JVM. Any startup failure
 * ends the service, if it was already obtained, and exits with status 1.
 */
package cn.mitavo.jhf.gws.lb.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.ha.HACtrlUtil;
import cn.mitavo.jhf.core.util.stop.StopCallback;
import cn.mitavo.jhf.core.util.stop.StopControl;
import cn.mitavo.jhf.gws.lb.LBService;
import cn.mitavo.jhf.gws.lb.common.GwErrorCodeHelper;

import org.apache.commons.logging.Log;

public class LBStartup {

	private LBService service = null;

	private static Log log = null;

	private static HACtrlUtil haUtil = null;

	/**
	 * Network GwServer 启动
	 */
	public void startUp() {
		// The log is assigned before anything else, so it exists when the catch blocks and the
		// stop callback use it.
		log = LogUtil.getLog(LBStartup.class);

		try {

			// 初始化SQL Session

			DbSessionFactory.beginTransaction(100);
			// Opening and committing an empty transaction on session ids 100 and 300 creates both
			// sessions before the service starts.
			DbSessionFactory.commitTransaction(100);

			System.out.println("Main Session Creatied!");

			DbSessionFactory.beginTransaction(300);
			DbSessionFactory.commitTransaction(300);
			System.out.println("Unique Session Creatied!");

			log.info("------- Create LB Server ------- ");
			service = LBService.getInstance();
			service.startService();

			log.info("------- Start RemoteControl Service ------- ");
			StopControl stopCtl = null;
			try {
				stopCtl = new StopControl(LBStartup.class.getName(), new StopCallback() {

					public void stop() {
						// Runs on the StopControl thread. A requested stop also exits with status
						// 1, the same code the failure paths use.
						log.info("======GW LB Server Stoping======");
						// 停止进程
						LBStartup.this.service.endService();

						// GW服务器停止完成
						System.out.println("===============GW LB Shutdown Completed===============");

						// GW进程停止
						System.exit(1);
					}
				});
			} catch (Exception e) {
				log.error(GwErrorCodeHelper.getMessage("GLB0006"), e);
				// Exiting here means the thread below is only started with a constructed stopCtl.
				System.exit(1);
			}

			new Thread(stopCtl).start();

			System.out.println("===============GW LB as MASTER started up===============");

		} catch (Exception e) {
			log.error(GwErrorCodeHelper.getMessage("GLB0006"), e);
			// service is still null when the failure came before getInstance, for example during
			// the session setup.
			if (service != null) {
				service.endService();
			}

			e.printStackTrace();

			// GW不正常退出
			System.exit(1);
		}
	}

	public static void main(String[] args) {

		LBStartup startUpObj = new LBStartup();
		startUpObj.startUp();

	}

}
