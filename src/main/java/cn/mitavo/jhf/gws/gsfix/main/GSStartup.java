/*
 * Starts the GS gateway process. It first begins and commits transactions 100 and 300 and reports
 * each session as created. It then starts the GSService singleton and runs a StopControl on its
 * own thread; the StopControl's callback ends the service and exits. Any exception during startup
 * is logged, the service is ended if it was already obtained, and the process exits with status 1.
 */
package cn.mitavo.jhf.gws.gsfix.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.ha.HACtrlUtil;
import cn.mitavo.jhf.core.util.stop.StopCallback;
import cn.mitavo.jhf.core.util.stop.StopControl;
import cn.mitavo.jhf.gws.gsfix.GSService;

import org.apache.commons.logging.Log;

/**
 * GS资管发送和接收服务端
 */
public class GSStartup
{
	private  GSService service = null;
	private static final Log log = LogUtil.getLog(GSStartup.class);
	private static HACtrlUtil haUtil = null;

	public void startUp()
	{
		{
			try
			{
				// The begin/commit pairs have nothing between them and are run only for their
				// effect on DbSessionFactory, before the service starts.
				DbSessionFactory.beginTransaction(100);
				DbSessionFactory.commitTransaction(100);
				
				System.out.println("Main Session Creatied!");
				
				DbSessionFactory.beginTransaction(300);
				DbSessionFactory.commitTransaction(300);
				System.out.println("Unique Session Creatied!");

				// 启动服务
				log.info("------- Create GS Server ------- ");

				service = GSService.getInstance();

				service.startService();

				log.info("------- Start RemoteControl Service ------- ");
				StopControl stopCtl = null;
				try 
				{
					// The callback shuts the service down and exits with status 1. If this
					// registration fails, the process exits with status 1.
					stopCtl = new StopControl(GSStartup.class.getName(), new StopCallback() 
					{
						public void stop() 
						{
							log.info("======GW GS Server Stoping======");
							service.endService();
					
							System.out.println("===============GW GS Shutdown Completed===============");
							System.exit(1);
						}
					});
				} catch (Exception e)
				{
					log.error(
							"SERVER COULD NOT RECEIVE ENDSERVICE COMMOND - EXCEPTION THROWN DURING STARTUP",
							e);
					System.exit(1);
				}
				// This line is reached only when the StopControl was built, because a construction
				// failure exits the process above. Running it on a separate thread lets startUp
				// return.
				new Thread(stopCtl).start();
			}
			catch (Exception e)
			{
				log.error("SERVER COULD NOT RECEIVE ENDSERVICE COMMOND - EXCEPTION THROWN DURING STARTUP", e);
				// service is still null if getInstance threw, so endService is called only once
				// the singleton was obtained.
				if (service != null)
				{
					service.endService();
				}
				
				e.printStackTrace();
				System.exit(1);
			}
			
		}
	}
	
	/**
	 *程序入口
	 */
	public static void main(String[] args)
	{
		GSStartup startUpObj = new GSStartup();
		startUpObj.startUp();
	}
	
}
