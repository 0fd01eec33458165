/*
 * Starts the mock gateway: it fetches the MockService singleton and starts it, then runs a
 * StopControl on its own thread whose callback ends the service and exits the JVM; main only calls
 * startUp once.
 */
package cn.mitavo.jhf.gws.mock.main;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.stop.StopCallback;
import cn.mitavo.jhf.core.util.stop.StopControl;
import cn.mitavo.jhf.gws.mock.MockService;

import org.apache.commons.logging.Log;

public class MockStartup {
	private MockService service = null;
	private final static Log log = LogUtil.getLog(MockStartup.class);

	public void startUp() {
		try {
			log.info("------- Setting up the Mock servers -------");
			service = MockService.getInstance();
			service.startService();
			log.info("------- Started the Mock servers -------");
			log.info("------- Start RemoteControl Service ------- ");
			StopControl instance = null;
			try {
				// StopControl is registered under this class's name and given a callback; when the
				// callback fires, the service is ended before the process exits with status 1.
				instance = new StopControl("cn.mitavo.jhf.gws.mock.main.MockStartup",
					new StopCallback() {
						public void stop() {
							service.endService();
							System.out.println("===============GW MOCK Shutdown Completed===============");
							System.exit(1);
						}
					});
			} catch (Exception e) {
				log.error("SERVER COULD NOT RECEIVE ENDSERVICE COMMOND - EXCEPTION THROWN DURING STARTUP", e);
			}
			new Thread(instance).start();
			System.out.println("===============GW Mock started up===============");
		} catch (Exception e) {
			// Any failure during startup ends the service and terminates the JVM with status 1.
			log.error("SERVER COULD NOT START - EXCEPTION THROWN DURING STARTUP", e);
			service.endService();
			e.printStackTrace();
			System.exit(1);
		}
	}

	public static void main(String[] args)  {
		MockStartup startUpObj = new MockStartup();
		startUpObj.startUp();
	}
}
