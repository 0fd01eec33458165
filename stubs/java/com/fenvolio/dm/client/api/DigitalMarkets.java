/*
 * Stand-in for the Digital Markets client API (com.fenvolio.dm), which no registry serves. It plays
 * the bank's side in-process: the session, accounts, spot rate streams and deal execution (see
 * com.fenvolio.dm.client.api.DigitalMarkets).
 */
package com.fenvolio.dm.client.api;

import cn.mitavo.jhf.core.util.LogUtil;

import com.fenvolio.dm.DigitalMarketsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;

/**
 * The client's link to the bank (stand-in), set by its settings file (configure; each dm.* key may
 * also be given as a system property of the same name):
 * dm.connect.delay.ms / dm.reconnect.delay.ms (connection OK after connect / after a lost
 * connection), dm.heartbeat.interval.ms, dm.session.&lt;name&gt;.user and .accounts,
 * dm.price.&lt;BASE/TERMS&gt;=mid,spread, dm.rate.bands (band sizes, best band first; band i has
 * (i+1) spreads), dm.rate.interval.ms, dm.rate.validity.ms (a deal on an older rate id expires),
 * dm.deal.delay.ms (deal outcome after execute), dm.credit.limit, dm.deal.refer.amount (larger
 * deals are REFERRED to a dealer), dm.deal.book (file keeping the deals not yet reported, so that a
 * client that restarts gets them after its next connect), and for a daily clock
 * dm.market.close / dm.market.open (HH:mm:ss: rates report CLOSED and the subscriptions end) and
 * dm.session.drop (HH:mm:ss: the connection is lost once). The file named by the system property
 * com.fenvolio.dm.log.config-file may set dm.log.rates and dm.log.deals (true: logged).
 */
public class DigitalMarkets {

	private static Log log = LogUtil.getLog(DigitalMarkets.class);

	private final Properties settings = new Properties();
	private final Map<String, ServiceSession> sessions = new ConcurrentHashMap<String, ServiceSession>();
	private ScheduledExecutorService timer;
	private volatile boolean connected, marketOpen = true;
	private String dropped;

	public void configure(String file) throws IOException {
		load(file);
		String logConfig = System.getProperty("com.fenvolio.dm.log.config-file");
		if (logConfig != null && new File(logConfig).isFile()) {
			load(logConfig);
		}
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("dm.")) {
				settings.setProperty(key, System.getProperty(key));
			}
		}
	}

	public ServiceSession getServiceSession(String name) {
		ServiceSession session = sessions.get(name);
		if (session == null) {
			session = new ServiceSession(this, name);
			sessions.put(name, session);
		}
		return session;
	}

	/** Connection OK follows after dm.connect.delay.ms, on the API's thread. */
	public synchronized void connect() {
		if (timer == null) {
			timer = Executors.newScheduledThreadPool(2);
			long rateMs = Long.parseLong(setting("dm.rate.interval.ms", "1000"));
			timer.scheduleAtFixedRate(new Runnable() {
				public void run() {
					for (ServiceSession s : sessions.values()) {
						s.autoEx().publish();
					}
				}
			}, rateMs, rateMs, TimeUnit.MILLISECONDS);
			long heartbeatMs = Long.parseLong(setting("dm.heartbeat.interval.ms", "30000"));
			timer.scheduleAtFixedRate(new Runnable() {
				public void run() {
					if (connected) {
						for (ServiceSession s : sessions.values()) {
							s.heartbeat();
						}
					}
				}
			}, heartbeatMs, heartbeatMs, TimeUnit.MILLISECONDS);
			timer.scheduleAtFixedRate(new Runnable() {
				public void run() {
					clock();
				}
			}, 1, 1, TimeUnit.SECONDS);
		}
		schedule(new Runnable() {
			public void run() {
				open();
			}
		}, Long.parseLong(setting("dm.connect.delay.ms", "500")));
	}

	public synchronized void disconnect() throws DigitalMarketsException {
		connected = false;
		if (timer != null) {
			timer.shutdownNow();
			timer = null;
		}
		log.info("disconnected");
	}

	/** The connection is lost: connection error now, connection OK after dm.reconnect.delay.ms. */
	public void dropConnection() {
		connected = false;
		log.info("connection lost");
		for (ServiceSession s : sessions.values()) {
			s.lost("Connection to the server lost");
		}
		schedule(new Runnable() {
			public void run() {
				open();
			}
		}, Long.parseLong(setting("dm.reconnect.delay.ms", "2000")));
	}

	/** Market close: every subscribed pair reports CLOSED once, then its subscription ends. */
	public void closeMarket() {
		marketOpen = false;
		log.info("market closed");
		for (ServiceSession s : sessions.values()) {
			s.autoEx().closeMarket();
		}
	}

	public void openMarket() {
		marketOpen = true;
		log.info("market open");
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isMarketOpen() {
		return marketOpen;
	}

	public String setting(String key, String def) {
		return settings.getProperty(key, def).trim();
	}

	/** Runs the task after ms on the API's thread (not while disconnected). */
	public synchronized void schedule(Runnable task, long ms) {
		if (timer != null) {
			timer.schedule(task, ms, TimeUnit.MILLISECONDS);
		}
	}

	private void open() {
		connected = true;
		log.info("connection OK");
		for (ServiceSession s : sessions.values()) {
			s.connected();
		}
	}

	private void clock() {
		String now = new SimpleDateFormat("HH:mm:ss").format(new Date());
		String close = settings.getProperty("dm.market.close");
		if (close != null) {
			String open = setting("dm.market.open", close);
			boolean closed = close.compareTo(open) <= 0 ? now.compareTo(close) >= 0 && now.compareTo(open) < 0
					: now.compareTo(close) >= 0 || now.compareTo(open) < 0;
			if (closed && marketOpen) {
				closeMarket();
			} else if (!closed && !marketOpen) {
				openMarket();
			}
		}
		String drop = settings.getProperty("dm.session.drop");
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		if (drop != null && connected && now.compareTo(drop) >= 0 && !today.equals(dropped)) {
			dropped = today;
			dropConnection();
		}
	}

	private void load(String file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			settings.load(in);
		} finally {
			in.close();
		}
	}
}
