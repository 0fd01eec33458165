/*
 * Launches trade fetching. It checks database session 100, then connects the FxApi singleton with
 * retries, then starts the periodic DBFetchTimer and the FectchManual queue listener. A failed
 * check or connection exits with status 1, so neither fetch path starts.
 */
package cn.mitavo.jhf.gws.fetch;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;

import ratesapi.fx.FxApi;

public class DBFectch {
	private DBFetchTimer timer = null;
	private FxApi api = null;

	private static Log log = LogUtil.getLog(DBFectch.class);

	public static void main(String[] args) {
		DBFectch db = new DBFectch();
		db.startUp();
	}

	public void startUp() {
		System.out.println("Fectch Trades");
		try {
			DbSessionFactory.beginTransaction(100);
			DbSessionFactory.commitTransaction(100);
			System.out.println("Main Session Creatied!");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			DbSessionFactory.rollbackTransaction(100);
			System.exit(1);
		}
		api = FxApi.getInstance();
		if (!connect()) {
			log.error("Fetch API connect faild.");
			System.exit(1);
		}
		timer = new DBFetchTimer();
		timer.startUp();

		// By this point the timer is already running; an IllegalStateException from the receiver
		// setup is not caught here and propagates out of startUp.
		new FectchManual().startUp();
	}

	public boolean connect() {
		try {
			log.info("DeutscheBank API Connection");
			Properties apiConfig = FetchProperty.getAPIconfig();
			Iterator iter = apiConfig.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				log.info(new StringBuilder("FetchProperty.Key = ").append(
						(String) entry.getKey()).toString());
				api.setProperty((String) entry.getKey(), (String) entry
						.getValue());
			}
			int connectRetryCount = FetchProperty.CONN_COUNT;
			int connectRetryInterval = FetchProperty.CONN_INTERVAL;
			boolean okFlg = false;
			// Any status other than 1 counts as connected. With CONN_COUNT 3 and CONN_INTERVAL 10,
			// each failed attempt sleeps 10 s, about 30 s in total; a count of 0 or less returns
			// false at once.
			for (int i = 0; i < connectRetryCount; i++) {
				int apiConnectStatus = api.connect(new FetchAPIListener());
				if (apiConnectStatus != 1) {
					log.info("Set DeutscheBank ConnectOn is true");
					okFlg = true;
					break;
				} else {
					log.error("DeutscheBank API Connect failed:DISCONNECTED");
					log.info("Sleep a while to reconnect.");
					Thread.sleep(connectRetryInterval * 1000);
				}
			}
			return okFlg;
		} catch (Exception e) {
			log.error("DeutscheBank API Connect error", e);
			return false;
		}
	}
}
