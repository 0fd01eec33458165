/*
 * Integration test of the BC gateway, run in-process against a local broker and socket adapter.
 * The tests run in name order, job1 to job4, and job4 disconnects and reconnects the sessions, so
 * it must stay last. System mails are captured by a java.util.logging handler on SysMailService's
 * logger. Trades and RFQs are sent to the BC request queues, and their answers are picked from
 * topic inboxes by id.
 */
package cn.mitavo.jhf.gws.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.gws.bc.common.BCProperty;
import cn.mitavo.jhf.gws.bc.common.CacheContainer;
import cn.mitavo.jhf.gws.bc.cpop.SessionManager;
import cn.mitavo.jhf.gws.db.Inbox;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.adapter.SocketAdapter;
import stubs.broker.BrokerStartup;

/**
 * BC jobs against the broker and the socket adapter stand-in (stubs/adapter/bc.cfg, streams
 * quoting every 200 ms,
 * streams ending after 2 s), with BCService started in-process as BCStartup starts it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BCJobsTest {

	/**
	 * CopyOnWriteArrayList, because the logging handler appends while mail() iterates on the test
	 * thread.
	 */
	private static final List<String> mails = new CopyOnWriteArrayList<String>();
	private static final Logger mailLog = Logger.getLogger(SysMailService.class.getName());
	private static Inbox rates, trades, quotes, status;

	@BeforeClass
	public static void start() throws Exception {
		// These properties are set before the broker, the adapter or the service starts.
		System.setProperty("configPath", "conf/bc");
		System.setProperty("PROCESS_NAME", "BCTest");
		// Every record logged by SysMailService's logger counts as a sent mail; only its message
		// text is kept.
		mailLog.addHandler(new Handler() {
			public void publish(LogRecord r) {
				mails.add(r.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});
		BrokerStartup.start();
		Properties bank = new Properties();
		bank.load(new FileInputStream("stubs/adapter/bc.cfg"));
		// These are set after load, so they override whatever bc.cfg holds for the same keys.
		bank.setProperty("Bank.StreamLifeSeconds", "2");
		bank.setProperty("Bank.QuoteIntervalMs", "200");
		new SocketAdapter(bank).start();
		// The inboxes subscribe before the service starts, since a topic subscriber only sees
		// messages published after it subscribes.
		rates = new Inbox("topic/gwCounterPartyBCRateTopic");
		trades = new Inbox("topic/gwOrderResponseTopic");
		quotes = new Inbox("topic/gwTimeQuoteResponseTopic");
		status = new Inbox("topic/CPStatusMessageTopic");
		// This static is set before startService runs, so job4's stale-rate alarm comes after 1 s.
		BCProperty.RATECHECK_DELAY_TIME = 1000;
		BCService.getInstance().startService();
	}

	@Test
	public void job1StreamsRatesWhenBothSessionsConnected() throws Exception {
		CpSpotRateInfo rate = rates.next(CpSpotRateInfo.class, "currencyPair=EUR/USD");
		assertEquals("BC", rate.getCounterPartyId());
		// adapter: mid 1.0850, spread 0.0002, size 5000000, minimum 1000
		BigDecimal bid = rate.getBidBandInfo(0).getRate(), ask = rate.getAskBandInfo(0).getRate();
		// compareTo ignores scale, so 0.00020 and 0.0002 count as equal.
		assertEquals(0, new BigDecimal("0.0002").compareTo(ask.subtract(bid)));
		assertEquals(0, new BigDecimal("5000000").compareTo(rate.getAskBandInfo(0).getContractUpperAmount()));
		// counterLowerAmount is read by field name: the minimum of 1000 times the ask, cut to
		// whole units, for example 1.0851 × 1000 = 1085.
		assertEquals(0, ask.multiply(new BigDecimal(1000)).setScale(0, RoundingMode.DOWN)
				.compareTo((BigDecimal) Inbox.field(rate.getAskBandInfo(0), "counterLowerAmount")));
		// both quoted as often, but USD/JPY (FX_PAIRFILT) sent at most once per RATESEND_DELAY_TIME (1 s)
		int euro = 0, yen = 0;
		// Over 4 s at one quote per 200 ms, about 20 EUR/USD ticks arrive while USD/JPY is held to
		// about 4. That makes yen * 2 < euro a check with margin, and yen >= 2 shows USD/JPY still
		// flows.
		long end = System.currentTimeMillis() + 4000;
		for (CpSpotRateInfo r; System.currentTimeMillis() < end;) {
			r = rates.next(CpSpotRateInfo.class, "BC");
			euro += r.getCurrencyPair().equals("EUR/USD") ? 1 : 0;
			yen += r.getCurrencyPair().equals("USD/JPY") ? 1 : 0;
		}
		assertTrue(euro + " EUR/USD, " + yen + " USD/JPY", yen >= 2 && yen * 2 < euro);
	}

	@Test
	public void job2TradesFilledRejectedOrTimedOut() throws Exception {
		// Waiting for a GBP/USD rate first means the trades below run while rates are flowing.
		rates.next(CpSpotRateInfo.class, "currencyPair=GBP/USD");
		GwCpTradeResponseInfo fill = trade("T1", "USD/JPY", 1, "2000000", "151");
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
		assertTrue(fill.getCpConfirmId().startsWith("BC"));
		// 2000000 × 151 = 302000000.
		assertEquals(0, new BigDecimal("302000000").compareTo(fill.getCounterAmount()));
		// amount above the adapter's Bank.TradeLimit: OrdRejReason 3
		GwCpTradeResponseInfo reject = trade("T2", "USD/JPY", 1, "20000000", "151");
		assertEquals("3", Inbox.field(reject, "errorCode"));
		assertEquals("trade or credit limit failure", reject.getErrorMsg());
		// a buy below the newest ask fails the price check before anything is sent
		assertEquals("1006", Inbox.field(trade("T3", "USD/JPY", 1, "1000000", "149"), "errorCode"));
		// GBP/USD is answered after TRADE_TIMEOUT
		assertEquals("1009", Inbox.field(trade("T4", "GBP/USD", -1, "1000000", "1.2"), "errorCode"));
	}

	@Test
	public void job3RfqQuotedRejectedCancelledOrTimedOut() throws Exception {
		// A buy (side 1) is quoted on the ask only, so the bid is null and counterAmountAsk is the
		// ask × 1000000.
		GwQuoteResponseInfo quote = rfq("Q1", "EUR/USD", 1, "1000000");
		assertTrue(quote.toString(), quote.toString().contains("successFlag=true"));
		assertNull(quote.getBidRate());
		assertEquals(0, quote.getAskRate().multiply(new BigDecimal(1000000)).compareTo((BigDecimal) Inbox.field(quote, "counterAmountAsk")));
		// not priced at the adapter: reject b; above its quote size: cancel Z
		assertEquals("1011", Inbox.field(rfq("Q2", "NZD/USD", 1, "1000000"), "errorCode"));
		assertEquals("1011", Inbox.field(rfq("Q3", "EUR/USD", -1, "9000000"), "errorCode"));
		assertEquals("1010", Inbox.field(rfq("Q4", "GBP/USD", -1, "1000000"), "errorCode"));
	}

	@Test
	public void job4StatusResubscribeAndStaleRateAlarm() throws Exception {
		Inbox.awaitStatus(status, "BC", true);
		// a stream ended by the adapter (QuoteRequestReject) is subscribed again under a new id
		final String id = CacheContainer.getInstance().getSubcribeTable().get("EUR/USD");
		assertTrue(Inbox.await(new Callable<Boolean>() {
			public Boolean call() {
				String now = CacheContainer.getInstance().getSubcribeTable().get("EUR/USD");
				return now != null && !now.equals(id);
			}
		}));
		// The GW-BC1305 mail only has to appear; its text is not checked.
		mail("GW-BC1305");
		// AUD/USD is quoted every 30 s: its rate goes stale after RATECHECK_DELAY_TIME
		assertTrue(mail("GW-BC1306").contains("AUD/USD"));

		// While the status is down, a trade is refused with 1001.
		SessionManager.getSessionStateInstance().execCommand("s_disconnect all");
		Inbox.awaitStatus(status, "BC", false);
		assertEquals("1001", Inbox.field(trade("T5", "USD/JPY", 1, "1000000", "151"), "errorCode"));
		SessionManager.getSessionStateInstance().execCommand("s_connect all");
		Inbox.awaitStatus(status, "BC", true);
		// A new inbox only sees rates sent after the reconnect, so receiving USD/JPY proves the
		// stream resumed.
		Inbox after = new Inbox("topic/gwCounterPartyBCRateTopic");
		after.next(CpSpotRateInfo.class, "currencyPair=USD/JPY");
		after.close();
	}

	private static GwCpTradeResponseInfo trade(String coverId, String pair, int side, String amount, String rate)
			throws Exception {
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		request.setCpCoverId(coverId);
		request.setCounterpartyId("BC");
		request.setPriceId("P-" + coverId);
		request.setCurrencyPair(pair);
		request.setSide(side);
		request.setAmount(amount);
		request.setRate(rate);
		SimpleSender.getInstance("queue/gwBcOrderRequestQueue").sendMessage(request);
		// The trailing comma in the filter keeps T1 from matching the answer for T10.
		return trades.next(GwCpTradeResponseInfo.class, "cpCoverId=" + coverId + ",");
	}

	private static GwQuoteResponseInfo rfq(String id, String pair, int side, String amount) throws Exception {
		GwQuoteRequestInfo request = new GwQuoteRequestInfo();
		request.setTimeQuoteId(id);
		request.setCounterpartyId("BC");
		request.setCurrencyPair(pair);
		request.setSide(side);
		request.setAmount(new BigDecimal(amount));
		SimpleSender.getInstance("queue/gwBcTQRequestQueue").sendMessage(request);
		// As with trades, the trailing comma makes the id match exactly.
		return quotes.next(GwQuoteResponseInfo.class, "timeQuoteId=" + id + ",");
	}

	/** The first mail with that id, waiting up to 10 s for it. */
	private static String mail(final String id) throws Exception {
		// A one-element array carries the match out of the anonymous Callable that Inbox.await
		// polls.
		final String[] found = new String[1];
		assertTrue("no mail " + id, Inbox.await(new Callable<Boolean>() {
			public Boolean call() {
				for (String m : mails) {
					if (m.contains(id)) {
						found[0] = m;
					}
				}
				return found[0] != null;
			}
		}));
		return found[0];
	}
}
