package cn.mitavo.jhf.core.application.impl;

import cn.mitavo.jhf.core.application.Application;
import cn.mitavo.jhf.core.util.LogUtil;

import org.apache.commons.logging.Log;

/**
 * A named program: start() registers a shutdown hook that runs doStop, then runs doStart.
 */
public abstract class AbstractApplication implements Application {
	private static final Log log = LogUtil.getLog(AbstractApplication.class);

	/** Time in milliseconds doStop is given on shutdown. */
	private static final long STOP_TIMEOUT = 30000L;

	private final String name;

	protected AbstractApplication(String name) {
		this.name = name;
	}

	public void start() throws Exception {
		Runtime.getRuntime().addShutdownHook(new Thread(name + "-stop") {
			public void run() {
				try {
					doStop(STOP_TIMEOUT);
				} catch (Exception e) {
					log.error(name + " stop failed", e);
				}
			}
		});
		doStart();
	}

	protected abstract void doStart() throws Exception;

	protected abstract void doStop(long timeout) throws Exception;
}
