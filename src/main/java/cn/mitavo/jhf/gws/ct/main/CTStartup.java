/*
 * Entry point that begins and commits a transaction on DbSessionFactory IDs 100 and 300, then
 * starts CTService; any exception ends the service, logs and prints it, and exits with status 1.
 */
package cn.mitavo.jhf.gws.ct.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.ct.CTService;

import org.apache.commons.logging.Log;

public class CTStartup {
	
	private static final Log log = LogUtil.getLog(CTStartup.class);
	public static void main(String[] args) {
		try {
			DbSessionFactory.beginTransaction(100);
			DbSessionFactory
					.commitTransaction(100);
			DbSessionFactory.beginTransaction(300);
			DbSessionFactory
					.commitTransaction(300);
		
			CTService.getInstance().startService();
		}catch (Exception e) {
			CTService.getInstance().endService();
			log.error("CTStartup ERR!", e);
			e.printStackTrace();
			System.exit(1);
		}
	}
}
