/*
 * Starts the virtual gateway process: main takes the process name from the first argument, passes
 * a VirtualStartup to HaPluginInstaller.install and starts the returned application. On start it
 * begins and commits an empty transaction on sessions 100 and 300 to confirm both work, then
 * starts VirtualService; on stop it ends that service.
 */
package cn.mitavo.jhf.gws.virtual.main;

import cn.mitavo.jhf.core.application.Application;
import cn.mitavo.jhf.core.application.impl.AbstractApplication;
import cn.mitavo.jhf.core.application.utils.HaPluginInstaller;
import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.virtual.VirtualService;

import org.apache.commons.logging.Log;

public class VirtualStartup extends AbstractApplication {

	private static final Log log = LogUtil.getLog(VirtualStartup.class);

	public VirtualStartup(String name) {
		super(name);
	}

	@Override
	protected void doStart() throws Exception {

		// Initialize the database
		try {
			// An empty begin-commit pair checks that session 100 is usable; a failure is rolled
			// back, logged and rethrown, so startup aborts before the service starts.
			DbSessionFactory.beginTransaction(100);
			DbSessionFactory.commitTransaction(100);
		} catch (Exception dx) {

			DbSessionFactory.rollbackTransaction(100);
			log.error("initialize MAIN database error ", dx);
			throw dx;
		}

		try {
			DbSessionFactory.beginTransaction(300);
			DbSessionFactory.commitTransaction(300);
		} catch (Exception dx) {
			DbSessionFactory.rollbackTransaction(300);
			log.error("initialize UNIQUE database error ", dx);
			throw dx;
		}
		
		log.info("VirtualStartup init DbSession run ClearDaoCachListener");

		VirtualService.getInstance().startService();

		log.info("VirtualStartup successfully started.");
	}

	@Override
	protected void doStop(long time) throws Exception {

		VirtualService.getInstance().endService();
		log.info("VirtualStartup successfully stopped.");
	}

	public static void main(String[] args) {

		try {
			String appProcName = null;
			// A missing process name takes the same path as any other startup failure.
			if (args == null || args.length == 0)
				throw new Exception("no startup argument for application ha");
			appProcName = args[0];

			log.info("============= VirtualStartup Starting ==================" + appProcName);

			HaPluginInstaller installer = new HaPluginInstaller(appProcName);
			Application app = installer.install(new VirtualStartup(appProcName));
			app.start();
		} catch (Exception e) {

			log.error("VirtualStartup server can't started", e);

			// Any startup failure ends the JVM with status 1.
			System.exit(1);
		}
	}

}
