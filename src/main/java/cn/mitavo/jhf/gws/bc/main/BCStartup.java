/*
 * Starts the BCService singleton after touching two database transactions; any exception shuts
 * that service down, logs it and exits with status 1.
 */
package cn.mitavo.jhf.gws.bc.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bc.BCService;

import org.apache.commons.logging.Log;

public class BCStartup {
	private static final Log log = LogUtil.getLog(BCStartup.class);

	public static void main(String[] args) {
		try {
			// Empty begin/commit pairs make a database failure show up here, before the service is
			// started.
			DbSessionFactory.beginTransaction(100);
			DbSessionFactory.commitTransaction(100);
			DbSessionFactory.beginTransaction(300);
			DbSessionFactory.commitTransaction(300);
			BCService.getInstance().startService();
		} catch (Exception e) {
			BCService.getInstance().endService();
			log.error("BCStartup ERR!", e);
			e.printStackTrace();
			System.exit(1);
		}
	}
}
