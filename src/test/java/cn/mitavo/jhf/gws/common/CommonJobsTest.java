/*
 * Exercises the shared gateway classes against the stub broker, which starts once for the class.
 * The areas covered are rate publishing with the crossed-rate drop, the status change with its
 * cache message and database row, and queue-to-callback delivery of trade requests. The rest are
 * the data logger, the Quartz season jobs with the bug-rate check, and settings classes failing to
 * initialise without their file. Test order is not fixed; tests share the broker, the default
 * scheduler and the system properties they set.
 */
package cn.mitavo.jhf.gws.common;

import static org.junit.Assert.*;

import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.admin.bean.ClearDaoCacheMessage;
import cn.mitavo.jhf.core.jms.bean.CPStatusMessage;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;
import cn.mitavo.jhf.gws.common.fxtrans.FXRateSender;
import cn.mitavo.jhf.gws.common.util.ChangeCpStatus;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.SchduleSeason;
import cn.mitavo.jhf.gws.db.Inbox;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateFactory;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import stubs.broker.BrokerStartup;

/**
 * The common package's jobs against the broker stand-in and the embedded database.
 */
public class CommonJobsTest {

	@BeforeClass
	public static void broker() throws Exception {
		BrokerStartup.start();
	}

	/**
	 * One-band rate for counterparty MOCK with price id P1 and the current time; ask and bid come
	 * in as strings.
	 */
	static CpSpotRateInfo rate(String pair, String ask, String bid) {
		CpSpotRateInfo rate = new CpSpotRateInfo();
		rate.setCounterPartyId("MOCK");
		rate.setCurrencyPair(pair);
		rate.setFxPriceId("P1");
		rate.setMessageTime(new Date());
		RateBandInfo askBand = new RateBandInfo();
		askBand.setRate(ask);
		rate.setAskBandInfoList(askBand);
		RateBandInfo bidBand = new RateBandInfo();
		bidBand.setRate(bid);
		rate.setBidBandInfoList(bidBand);
		return rate;
	}

	@Test
	public void rateSenderPublishesAndDropsCrossedRate() throws Exception {
		Inbox arrived = new Inbox("topic/gwCounterPartyMOCKRateTopic");
		FXRateSender sender = new FXRateSender("topic/gwCounterPartyMOCKRateTopic");
		// Ask 1.1002 over bid 1.1000, so this rate is published and arrives as sent.
		sender.sendRate(rate("EUR/USD", "1.1002", "1.1000"));
		CpSpotRateInfo got = (CpSpotRateInfo) arrived.poll(5000);
		assertEquals(new BigDecimal("1.1002"), got.getAskBandInfo(0).getRate());
		// Ask 1.0999 below bid 1.1000 is crossed, so nothing may arrive within 1 s.
		sender.sendRate(rate("EUR/USD", "1.0999", "1.1000"));
		assertNull(arrived.poll(1000));
		sender.close();
	}

	@Test
	public void changeStatusPublishesUpdatesRowAndClearsCache() throws Exception {
		Inbox status = new Inbox("topic/CPStatusMessageTopic");
		Inbox cache = new Inbox("topic/ClearDaoCacheTopic");
		// Setting NE running publishes a CPStatusMessage and a ClearDaoCacheMessage and stores 1
		// in its row; setting it not running stores 0.
		ChangeCpStatus.changeStatus("NE", true, "logon", SimpleSender.getInstance("topic/CPStatusMessageTopic"));
		assertTrue(status.poll(5000) instanceof CPStatusMessage);
		assertTrue(cache.poll(5000) instanceof ClearDaoCacheMessage);
		assertEquals(1, Inbox.runningStatus("NE"));
		ChangeCpStatus.changeStatus("NE", false, "logout", SimpleSender.getInstance("topic/CPStatusMessageTopic"));
		assertEquals(0, Inbox.runningStatus("NE"));
	}

	@Test
	public void tradeRequestReachesReceiverOnItsQueue() throws Exception {
		final BlockingQueue<Object> dealt = new LinkedBlockingQueue<Object>();
		final SimpleReceiver queue = new SimpleReceiver("queue/gwMockOrderRequestQueue");
		// The empty subclass suffices for the chain queue, receiver, SynchCallback, dealt, which
		// the test reads with a 5 s timeout.
		FXMessageReceiver receiver = new FXMessageReceiver() {
		};
		queue.addCallback(receiver);
		receiver.addCallback(new SynchCallback() {
			public void dealItem(Object item) {
				dealt.add(item);
			}

			public void stop() {
			}
		});
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		request.setCpCoverId("COVER1");
		request.setCurrencyPair("USD/JPY");
		request.setAmount("10000");
		request.setRate("150.01");
		request.setSide(1);
		SimpleSender.getInstance("queue/gwMockOrderRequestQueue").sendMessage(request);
		GwCpTradeRequestInfo got = (GwCpTradeRequestInfo) dealt.poll(5, TimeUnit.SECONDS);
		assertEquals("COVER1", got.getCpCoverId());
		// The string 150.01 comes back with its scale, so equals with a two-place BigDecimal
		// holds.
		assertEquals(new BigDecimal("150.01"), got.getRate());
		assertEquals(1, got.getSide());
		queue.close();
	}

	@Test
	public void dataLoggerWritesWhereConfigSays() throws Exception {
		// The process name prefixes the data-log file name, as the TESTCpSwapRate. match below
		// shows.
		System.setProperty("PROCESS_NAME", "TEST");
		GWDataLogger.getInstance("CpSwapRate").write("swap-rate-line");
		File dir = new File("logs");
		// Up to 50 scans 100 ms apart, about 5 s, since the line may reach the disk after write
		// returns.
		for (int i = 0; i < 50; i++) {
			for (File f : dir.listFiles()) {
				if (f.getName().startsWith("TESTCpSwapRate.")
						&& new String(Files.readAllBytes(f.toPath())).contains("swap-rate-line")) {
					return;
				}
			}
			Thread.sleep(100);
		}
		fail("no data log in " + Arrays.toString(dir.list()));
	}

	@Test
	public void seasonJobsStartAndBugRateCheckStopsBadTick() throws Exception {
		SchduleSeason.getInstance().startUp();
		// The default scheduler is the one startUp started; jobs are looked up by name and group.
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		assertTrue(scheduler.isStarted());
		assertNotNull(scheduler.getJobDetail("LogSeason", "LogSeason"));
		assertNotNull(scheduler.getJobDetail("LOG", "LOG"));

		// A rate with ask 1.2702 over bid 1.2700 passes, the crossed 1.2699 fails, and 1.4002 over
		// 1.4000 fails under BugRate.properties though its spread matches the first.
		BugRateFactory.initService(PropertiesLoader.getProperties("BugRate.properties"));
		assertTrue(CheckPrice.bugRateCheck(rate("GBP/USD", "1.2702", "1.2700")));
		assertFalse(CheckPrice.bugRateCheck(rate("GBP/USD", "1.2699", "1.2700")));
		assertFalse(CheckPrice.bugRateCheck(rate("GBP/USD", "1.4002", "1.4000")));
		SchduleSeason.getInstance().close();
	}

	@Test
	public void settingsClassesStopTheStartWhenTheirFileIsMissing() throws Exception {
		// Points configPath where the settings files are not found, and the finally clears it so
		// later tests do not inherit it.
		System.setProperty("configPath", "conf/none");
		try {
			for (String name : new String[] { "cn.mitavo.jhf.gws.bc.common.BCProperty",
					"cn.mitavo.jhf.gws.fetch.FetchProperty", "cn.mitavo.jhf.gws.gs.common.GSProperty" }) {
				// the gateway classes load afresh, so each settings class runs its static block here
				ClassLoader fresh = new URLClassLoader(new URL[] { new File("target/classes").toURI().toURL() },
						getClass().getClassLoader()) {
					// Classes under cn.mitavo.jhf.gws. are defined from target/classes by this
					// loader, so each settings class gets a fresh static initialisation; all
					// others, and any already defined here, use the normal parent lookup.
					protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
						// Holds the per-name lock as ClassLoader.loadClass does; findLoadedClass
						// keeps a class from being defined twice here, which would throw
						// LinkageError.
						synchronized (getClassLoadingLock(n)) {
							Class<?> c = findLoadedClass(n);
							return c != null || !n.startsWith("cn.mitavo.jhf.gws.") ? super.loadClass(n, resolve) : findClass(n);
						}
					}
				};
				try {
					// initialize true runs the static block, whose failure surfaces as
					// ExceptionInInitializerError.
					Class.forName(name, true, fresh);
					fail(name + " loaded without its settings");
				} catch (ExceptionInInitializerError e) {
					// the start that first touches the class fails
				}
			}
		} finally {
			System.clearProperty("configPath");
		}
	}
}
