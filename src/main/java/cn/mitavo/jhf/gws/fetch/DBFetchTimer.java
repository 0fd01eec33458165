/*
 * Runs the FetchTrades singleton on a Timer; close cancels the timer and clears the field, so a
 * second close does nothing.
 */
package cn.mitavo.jhf.gws.fetch;

import cn.mitavo.jhf.core.util.LogUtil;

import java.util.Timer;

import org.apache.commons.logging.Log;

public class DBFetchTimer {
	private Timer timer = null;
	private FetchTrades task = null;

	private static Log log = LogUtil.getLog(DBFetchTimer.class);

	public void startUp() {
		timer = new Timer();
		task = FetchTrades.getInstance();
		// The first run is immediate, then runs repeat with a fixed delay of FETCH_INTERVAL
		// minutes, e.g. 5 gives 300000 ms.
		timer.schedule(task, 0L, FetchProperty.FETCH_INTERVAL * 60 * 1000L);
		log.info("FectchTrades is opened");
	}

	public void close() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}
}
