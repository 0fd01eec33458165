/*
 * Program entry point: opens and commits one transaction on DbSessionFactory key 100, then one on
 * key 300, and then starts SAService. Any exception along the way ends the service, is logged, and
 * exits the process with status 1.
 */
package cn.mitavo.jhf.gws.sa.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.sa.SAService;

import org.apache.commons.logging.Log;

/**
 * SA service Startup entry.
 */
public class SAStartup {
	private static final Log log = LogUtil.getLog(SAStartup.class);

	public static void main(String[] args) {
		try {
			// ensure the data sources are created
			DbSessionFactory.beginTransaction(100);
			DbSessionFactory.commitTransaction(100);
			
			DbSessionFactory.beginTransaction(300);
			DbSessionFactory.commitTransaction(300);

			// start service
			SAService.getInstance().startService();
		} catch (Exception ex) {
			SAService.getInstance().endService();
			log.error("BCStartup ERR!", ex);
			ex.printStackTrace();
			System.exit(1);
		}
	}
}
