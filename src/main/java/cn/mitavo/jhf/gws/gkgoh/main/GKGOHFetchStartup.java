/*
 * Starts the fetch process. It opens and immediately commits a transaction on database sessions
 * 100 and 300, then starts the GKGOHFetch singleton. If either begin/commit pair fails, that
 * transaction is rolled back, the error logged and the exception rethrown, so GKGOHFetch is not
 * started.
 */
package cn.mitavo.jhf.gws.gkgoh.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.gkgoh.fetch.GKGOHFetch;

import org.apache.commons.logging.Log;

/**
 * GKGOH StartUp
 */
public class GKGOHFetchStartup {

	private static final Log log = LogUtil.getLog(GKGOHFetchStartup.class);

	/**
	 * GKGOHFetch StartUp
	 * 
	 * @throws Exception
	 */
	public void startUp() throws Exception {

		// STEP 1, 记录调试Log
		log.info("[ GKGOHFetch init DbSession ] .....");

		// GKGOHFetch数据库
		// STEP 2, 数据库事务
		try {
			// The transaction does no work between begin and commit, so this only exercises
			// session 100 before anything uses it.
			DbSessionFactory.beginTransaction(100);
			DbSessionFactory.commitTransaction(100);
		} catch (Exception dx) {
			DbSessionFactory.rollbackTransaction(100);
			log.error("initialize MAIN database error ", dx);
			throw dx;
		}

		// UNIQUE数据库
		try {
			// Session 300 is tried only after session 100 succeeded, since a failure in the first
			// block leaves the method.
			DbSessionFactory.beginTransaction(300);
			DbSessionFactory.commitTransaction(300);
		} catch (Exception dx) {
			DbSessionFactory
					.rollbackTransaction(300);
			log.error("initialize UNIQUE database error ", dx);
			throw dx;
		}

		// STEP 1, 记录调试Log
		log.info("[ GKGOHFetch init DbSession OK ] .");

		// GKGOHFetch StartUp
		GKGOHFetch.getInstance().startUp();

		// STEP 1, 记录调试Log
		log.info("[ GKGOHFetch successfully started ].");
	}

	/**
	 * GKGOHFetch Start <br>
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// Any exception from startUp propagates out of main.
		GKGOHFetchStartup startUpObj = new GKGOHFetchStartup();
		startUpObj.startUp();
	}
}
