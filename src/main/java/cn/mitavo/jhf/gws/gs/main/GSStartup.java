/*
 * Entry point that begins and commits DbSessionFactory transactions with ids 100 and 300, then
 * starts GSService. Any exception on that path ends the service, logs the error and exits the
 * process with status 1.
 */
package cn.mitavo.jhf.gws.gs.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.gs.GSService;

import org.apache.commons.logging.Log;

public class GSStartup {
	private static final Log log=LogUtil.getLog(GSStartup.class);
	
	public static void main(String[] args) {
		try
		{
			DbSessionFactory
	        .beginTransaction(100);
			
			DbSessionFactory.commitTransaction(100);
			
			DbSessionFactory.beginTransaction(300);
			
			DbSessionFactory.commitTransaction(300);
			
			GSService svr=GSService.getInstance();
			svr.startService();
		}
		catch (Exception e)
		{
			GSService svr=GSService.getInstance();
			svr.endService();
			log.error("GSStartup ERR!",e);
			e.printStackTrace();
			System.exit(1);
		}
	}

}
