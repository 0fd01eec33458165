/*
 * Singleton that runs the fetch service. startService starts the schedule, clears the subscribe
 * flag, obtains the cache, task and session singletons, opens the session and requests a trade
 * snapshot. endService unsubscribes, stops the session, task checker and schedule, and nulls each
 * field so a later call skips finished steps. The status and logout callbacks read and write the
 * subscribe flag to track whether update subscriptions are live.
 */
package cn.mitavo.jhf.gws.bcfetch;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bcfetch.common.CacheContainer;
import cn.mitavo.jhf.gws.bcfetch.common.TaskContainer;
import cn.mitavo.jhf.gws.bcfetch.cpop.SessionManager;
import cn.mitavo.jhf.gws.bcfetch.fxop.BCSTPSubscribeTask;
import cn.mitavo.jhf.gws.common.exception.CPConnectException;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.service.Serviceable;
import cn.mitavo.jhf.gws.common.util.SchduleSeason;

import org.apache.commons.logging.Log;

public class BCFetchService implements Serviceable {

	private static BCFetchService _instance = null;
	private boolean subscribeFlag;

	private SessionManager sessionManager = null;
	private TaskContainer taskContainer = null;
	private BCSTPSubscribeTask subscribe = null;
	private CacheContainer cacheContainer = null;
	private static Log log = LogUtil.getLog(BCFetchService.class);
	private SchduleSeason job = null;

	private BCFetchService() {
		log.info("Create object of BCFetchService");
	}

	/**
	 * Lazily creates the single instance; synchronized so that concurrent first calls get the same
	 * object.
	 */
	public static synchronized BCFetchService getInstance() {
		if (_instance == null)
			_instance = new BCFetchService();
		return _instance;
	}

	@Override
	public void startService() throws GWException {
		log = LogUtil.getLog(BCFetchService.class);
		try {
			job = SchduleSeason.getInstance();
			job.startUp();
			// Cleared at start so that the status callback subscribes to updates once the session
			// is up.
			setSubscribeFlag(false);

			log.info(" 1 Create data cache object");
			cacheContainer = CacheContainer.getInstance();

			log.info(" 2 Create task check object");
			taskContainer = TaskContainer.getInstance();

			log.info(" 3 Create subscribe task object");
			subscribe = new BCSTPSubscribeTask();

			log.info(" 4 Create Barclays Capital Session object");
			sessionManager = SessionManager.getSessionStateInstance();
			sessionManager.Initializtion();
			sessionManager.sessionStart();

			log.info(" 5 Barclays Capital subscribe TCR");
			// Requests the trade snapshot on the session just started; live updates are subscribed
			// later by the status callback.
			subscribe.stpSubscribSnapshot();

			log.info("------Started Barclays Capital Fetch Service------");

		} catch (Exception e) {
			// Any startup failure, checked or not, is rethrown wrapped in GWException; fields set
			// so far stay set so that endService can clean them up.
			GWException ex = new GWException(e);
			throw ex;
		}

	}

	@Override
	public void endService() {
		try {
			log.info("End Barclays Capital Fetch Service");

			log.info(" 1 Stop subscribed price");
			// Unsubscribing happens while the session is still open, and the ten-second sleep
			// delays the session stop that follows.
			if (subscribe != null) {
				subscribe.stpUnsubscribUpdates();
				Thread.currentThread();
				Thread.sleep(10000);
			}

			log.info(" 2 Close the socket session object");
			if (sessionManager != null) {
				sessionManager.sessionStop();
				sessionManager = null;
			}

			log.info(" 3 Close the task check object");
			if (taskContainer != null) {
				taskContainer.stopTask();
				taskContainer = null;
			}

			log.info(" 4 Close the subscribe object");
			if (subscribe != null) {
				subscribe = null;
			}

			log.info(" 5 Close the data cache object");
			if (cacheContainer != null) {
				cacheContainer = null;
			}

			log.info(" 6 Clear Cron");
			if (job != null) {
				job.close();
				job = null;
			}

			log.info("------Ended Barclays Capital Fetch Service------");
		} catch (Exception e) {
			// Failures are logged, not rethrown, so a failing step skips the remaining teardown
			// steps without reaching the caller.
			CPConnectException cpce = new CPConnectException(e);
			log.error("Error is:", cpce);
		}
	}

	public boolean isSubscribeFlag() {
		return subscribeFlag;
	}

	public void setSubscribeFlag(boolean subscribeFlag) {
		this.subscribeFlag = subscribeFlag;
	}

}
