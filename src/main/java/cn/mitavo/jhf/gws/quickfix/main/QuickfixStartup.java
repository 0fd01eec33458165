/*
 * Entry point: warms up the database pool by opening and committing a transaction for ids 100 and
 * 300, then starts QuickfixService.
 */
package cn.mitavo.jhf.gws.quickfix.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.quickfix.QuickfixService;

import org.apache.commons.logging.Log;

public class QuickfixStartup
{
	private static final Log log = LogUtil.getLog(QuickfixStartup.class);
	
	public static void main(String[] args)
	{
		try
		{
			// 启动DataBase Connection Pool
			DbSessionFactory.beginTransaction(100);
			DbSessionFactory.commitTransaction(100);
			DbSessionFactory.beginTransaction(300);
			DbSessionFactory.commitTransaction(300);
			
			// Run QuickFix
			QuickfixService.getInstance().startService();
		}
		catch (Exception e)
		{
			// Any startup failure shuts the service down, logs the error and exits the JVM with
			// status 1.
			QuickfixService.getInstance().endService();
			log.error("QuickfixStartup ERR!",e);
			e.printStackTrace();
			System.exit(1);
		}
		
	}
}
