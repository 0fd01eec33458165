/*
 * Makes trades through the in-process BC gateway and runs the fetch as a child java process with
 * the same class path. It then reads the stored executions back through the main database session.
 * F1 is traded before the fetch starts and F2 after F1's row appears, and the test ends by
 * creating a stop file in the control directory. The child's merged output is collected on a
 * reader thread and used as the message of every assertion.
 */
package cn.mitavo.jhf.gws.bcfetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.core.dao.bean.main.JhfCpAutobahnExecution;
import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.gws.bc.BCService;
import cn.mitavo.jhf.gws.db.Inbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Test;

import stubs.adapter.SocketAdapter;
import stubs.broker.BrokerStartup;

/**
 * BC fetch: BCFetchStartup run as its own process against the socket adapter stand-in stores
 * a trade BC made before it started (snapshot of Trade_Date) and one made later (live updates),
 * each once though the updates repeat the first; the StopControl command unsubscribes and ends it.
 */
public class BCFetchTest {

	private final Inbox trades;

	/**
	 * JUnit builds a new instance for each test method, so this setup runs once per test.
	 */
	public BCFetchTest() throws Exception {
		System.setProperty("configPath", "conf/bc");
		System.setProperty("PROCESS_NAME", "BCFetchTest");
		BrokerStartup.start();
		Properties bank = new Properties();
		bank.load(new FileInputStream("stubs/adapter/bc.cfg"));
		new SocketAdapter(bank).start();
		// the trades reach the adapter through the BC gateway
		BCService.getInstance().startService();
		trades = new Inbox("topic/gwOrderResponseTopic");
	}

	@Test(timeout = 120000)
	public void snapshotAndUpdatesStoredOnceAndRemoteStop() throws Exception {
		// Waiting for a EUR/USD rate ensures the gateway is quoting before F1 is traded.
		new Inbox("topic/gwCounterPartyBCRateTopic").next(CpSpotRateInfo.class, "currencyPair=EUR/USD");
		final String first = trade("F1", "USD/JPY", 1, "1000000", "151");

		// The config is copied into target, so that Trade_Date can be appended without changing
		// conf/bcfetch.
		File conf = new File("target/bcfetch-conf"), control = new File("target/bcfetch-control");
		conf.mkdirs();
		for (String f : new String[] { "GwBCFetchConfig.properties", "jhf-datalog-config.xml" }) {
			Files.copy(new File("conf/bcfetch", f).toPath(), new File(conf, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Today in UTC as yyyyMMdd. The leading newline keeps Trade_Date on its own line even when
		// the copied file does not end with one.
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		FileWriter w = new FileWriter(new File(conf, "GwBCFetchConfig.properties"), true);
		w.write("\nTrade_Date=" + day.format(new Date()) + "\n");
		w.close();
		// Uses the same java binary and class path as the test; stderr is merged into stdout, so
		// one reader sees both.
		Process fetch = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-DconfigPath=" + conf, "-DPROCESS_NAME=BCFETCH",
				"-DcontrolPath=" + control, "cn.mitavo.jhf.gws.bcfetch.main.BCFetchStartup").redirectErrorStream(true).start();
		final StringBuffer seen = new StringBuffer();
		final BufferedReader out = new BufferedReader(new InputStreamReader(fetch.getInputStream()));
		// Draining the output on its own thread keeps the child from blocking on a full pipe.
		// StringBuffer is used because the test thread reads it while this thread appends.
		new Thread(new Runnable() {
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null;) {
						seen.append(line).append('\n');
					}
				} catch (Exception e) {
					seen.append(e);
				}
			}
		}).start();
		try {
			// the process starts, then asks for the snapshot
			for (int i = 0; i < 600 && row(first) == null; i++) {
				Thread.sleep(100);
			}
			assertTrue(seen.toString(), row(first) != null);
			final String second = trade("F2", "EUR/USD", -1, "2000000", "1.08");
			// Passes once F2 is stored and the fetch has logged F1 again among the updates, which
			// shows the repeat was not stored twice.
			assertTrue(seen.toString(), Inbox.await(new Callable<Boolean>() {
				public Boolean call() {
					return row(second) != null && seen.indexOf("The same recorde living. ID=" + first) >= 0;
				}
			}));
			JhfCpAutobahnExecution stored = row(first);
			assertEquals("USD/JPY", stored.getCurrencyPair());
			assertEquals(0, BigDecimal.ONE.compareTo(stored.getNearSide()));
			assertEquals(0, BigDecimal.ONE.compareTo(stored.getBookingType()));
			// 1000000 × 151 = 151000000, the amount on the right-hand side.
			assertEquals(0, new BigDecimal("151000000").compareTo(stored.getNearRightAmount()));
			assertEquals("JHFBC", stored.getDealerUserId());
			assertEquals(0, new BigDecimal(-1).compareTo(row(second).getNearSide()));

			// The stop file is named after the startup class plus .stop, inside the directory
			// passed as controlPath.
			new File(control, "cn.mitavo.jhf.gws.bcfetch.main.BCFetchStartup.stop").createNewFile();
			assertEquals(seen.toString(), 1, fetch.waitFor());
			// 263 is the FIX SubscriptionRequestType tag, and 2 means unsubscribe.
			assertTrue(seen.toString(), seen.indexOf("263=2") > 0 && seen.indexOf("GW BC Fetch Shutdown Completed") > 0);
		} finally {
			// The child is destroyed in finally, so a failed assertion does not leave it running.
			fetch.destroy();
		}
	}

	private String trade(String coverId, String pair, int side, String amount, String rate) throws Exception {
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		// The nanoTime suffix makes each cover id unique, so an answer to an earlier request
		// cannot match this one.
		request.setCpCoverId(coverId + System.nanoTime());
		request.setCounterpartyId("BC");
		request.setPriceId("P-" + coverId);
		request.setCurrencyPair(pair);
		request.setSide(side);
		request.setAmount(amount);
		request.setRate(rate);
		SimpleSender.getInstance("queue/gwBcOrderRequestQueue").sendMessage(request);
		// Returns the bank's confirm id, which is the key that row() looks up.
		return trades.next(GwCpTradeResponseInfo.class, "cpCoverId=" + request.getCpCoverId() + ",").getCpConfirmId();
	}

	/** The stored report of that deal, or null; the id matches one row at most. */
	private static JhfCpAutobahnExecution row(String dealId) {
		// Each lookup uses its own transaction, with the same argument 100 passed to begin and
		// commit. The commit sits in finally, so it runs even when the query throws.
		DbSessionFactory.beginTransaction(100);
		try {
			return (JhfCpAutobahnExecution) DbSessionFactory.mainSession()
					.createQuery("from JhfCpAutobahnExecution where id.cpConfirmId=:id").setString("id", dealId)
					.uniqueResult();
		} finally {
			DbSessionFactory.commitTransaction(100);
		}
	}
}
