package cn.mitavo.jhf.gws.fetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.jms.SimpleSender;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiListener;
import ratesapi.fx.Quotes;
import stubs.broker.BrokerStartup;

/**
 * Fetch: a trade done at the bank before start is stored by the first timer run, one done
 * later by the run a message on queue/gwAutoBahnRequestQueue triggers; each is stored once.
 */
public class DBFectchTest {

	/**
	 * Filled by the API listener's callback; the test thread blocks on it until the first quote
	 * arrives.
	 */
	private final LinkedBlockingQueue<Quotes> quotes = new LinkedBlockingQueue<Quotes>();

	@Test
	public void tradesStoredOnceByTimerAndByManualRequest() throws Exception {
		System.setProperty("configPath", "conf/fetch");
		BrokerStartup.start();
		FxApi api = FxApi.getInstance();
		api.connect(new FxApiListener() {
			public void onQuotes(Quotes q) {
				quotes.add(q);
			}
			public void onConnectionChanged(int status) {
			}
			public void onSubscriptionEnded(String id) {
			}
			public void onDebug(String m) {
			}
			public void onInfo(String m) {
			}
			public void onWarning(String m) {
			}
			public void onError(String m) {
			}
		});
		api.subscribeSpot("EURUSD", "");
		Quotes price = quotes.poll(10, TimeUnit.SECONDS);
		String first = trade(price);

		// The first trade already exists at the bank when the job starts, so only the job's first
		// timer run can store it.
		new DBFectch().startUp();
		assertTrue(await(first, 1));
		String second = trade(price);
		SimpleSender.getInstance("queue/gwAutoBahnRequestQueue").sendMessage("fetch");
		assertTrue(await(second, 1));
		// After the second run, the first trade is still stored once and not again.
		assertEquals(1, count(first));
	}

	private static String trade(Quotes price) throws Exception {
		// Each trade id is prefixed F- and made distinct with System.nanoTime; the bank's trade id
		// is what count looks up.
		return price.getQuote("S", "SPOT", "EUR", 1000000).trade("F-" + System.nanoTime()).getTradeId();
	}

	private static boolean await(String tradeId, long rows) throws Exception {
		// At most 100 checks 100 ms apart, about 10 s, before giving up.
		for (int i = 0; i < 100 && count(tradeId) != rows; i++) {
			Thread.sleep(100);
		}
		return count(tradeId) == rows;
	}

	private static long count(String tradeId) {
		DbSessionFactory.beginTransaction(100);
		Number n = (Number) DbSessionFactory.mainSession()
				.createQuery("select count(*) from JhfCpAutobahnExecution where id.cpConfirmId=:id")
				.setString("id", tradeId).uniqueResult();
		DbSessionFactory.commitTransaction(100);
		return n.longValue();
	}
}
