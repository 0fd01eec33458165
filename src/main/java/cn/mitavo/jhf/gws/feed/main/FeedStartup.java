/*
 * Starts the feed as an HA-installed application. main wraps a FeedStartup with HaPluginInstaller
 * and starts the result. doStart checks two database sessions before it starts FeedService, and
 * doStop ends that service.
 */
package cn.mitavo.jhf.gws.feed.main;

import cn.mitavo.jhf.core.application.Application;
import cn.mitavo.jhf.core.application.impl.AbstractApplication;
import cn.mitavo.jhf.core.application.utils.HaPluginInstaller;
import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.feed.FeedService;

import org.apache.commons.logging.Log;

public class FeedStartup extends AbstractApplication {

	private static final Log log = LogUtil.getLog(FeedStartup.class);

	public FeedStartup(String name) {
		super(name);
	}

	@Override
	protected void doStart() throws Exception {
		// An empty begin and commit on session 100, which the log calls MAIN, shows the database
		// can be reached. On failure it rolls back, logs and rethrows, so FeedService never
		// starts.
		try {
			DbSessionFactory.beginTransaction(100);
			DbSessionFactory.commitTransaction(100);
		} catch (Exception dx) {
			DbSessionFactory.rollbackTransaction(100);
			log.error("initialize MAIN database error ", dx);
			throw dx;
		}

		// The same check for session 300, which the log calls UNIQUE; it runs only after session
		// 100 has passed.
		try {
			DbSessionFactory.beginTransaction(300);
			DbSessionFactory.commitTransaction(300);
		} catch (Exception dx) {
			DbSessionFactory.rollbackTransaction(300);
			log.error("initialize UNIQUE database error ", dx);
			throw dx;
		}

		log.info("FeedStartup init DbSession run ClearDaoCachListener");
		FeedService.getInstance().startService();
		log.info("FeedStartup successfully started.");
	}

	@Override
	protected void doStop(long timeOut) throws Exception {
		FeedService.getInstance().endService();
		log.info("FeedStartup successfully stopped.");
	}

	/**
	 * args[0] is the process name given to HaPluginInstaller. A missing argument or any startup
	 * failure exits with a non-zero status.
	 */
	public static void main(String[] args) {
		try {
			String appProcName = null;
			if (args == null || args.length == 0) {
				throw new Exception("no startup argument for application ha");
			} else {
				appProcName = args[0];
			}

			log.info("============= FeedStartup Starting =================="
					+ appProcName);
			HaPluginInstaller installer = new HaPluginInstaller(appProcName);
			// start is called on the Application that install returns, not on the FeedStartup
			// directly.
			Application app = installer.install(new FeedStartup(appProcName));
			app.start();
		} catch (Exception e) {
			log.error("FeedStartup server can't started", e);
			System.exit(1);
		}
	}
}
