/*
 * Tests the CTTS gateway against a CTTSServer, the broker and the database, with CTTSService
 * started in-process. Tests run in name order and depend on it: job3 starts the fetch timer and
 * moves ResendStartSeq, and job4 reuses that value. start sets system properties, starts the
 * broker and a server with short intervals, opens static inboxes, lowers CTTSProperty timings and
 * resets the MAXID row before starting the service. Trades are sent by send and matched by cover
 * id; database checks go through string on transaction session 100.
 */
package cn.mitavo.jhf.gws.ctts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.gws.ctts.common.CTTSMessageKeeper;
import cn.mitavo.jhf.gws.ctts.common.CTTSProperty;
import cn.mitavo.jhf.gws.db.Inbox;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.broker.BrokerStartup;
import stubs.ctts.CTTSServer;

/**
 * CTTS jobs against the CTTS server stand-in, the broker and the database, with CTTSService started
 * in-process as CTTSStartup starts it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CTTSJobsTest {

	/**
	 * Shared with job4, which closes and reopens the market and reads heartbeatReplies.
	 */
	private static CTTSServer server;
	/**
	 * Opened before startService, so rates and status messages from the first connection are
	 * already collected.
	 */
	private static Inbox rates, trades, status;

	@BeforeClass
	public static void start() throws Exception {
		// Set before the broker or service reads configuration.
		System.setProperty("configPath", "conf/ctts");
		System.setProperty("PROCESS_NAME", "CTTSTest");
		BrokerStartup.start();
		Properties p = new Properties();
		p.load(new FileInputStream("stubs/ctts/ctts.properties"));
		// The configured close time is removed, so the market closes only when job4 calls
		// closeMarket.
		p.remove("Server.MarketCloseTime");
		// 300 ms prices and heartbeats keep every wait short.
		p.setProperty("Server.PriceIntervalMs", "300");
		p.setProperty("Server.HeartbeatIntervalMs", "300");
		server = new CTTSServer(p);
		server.start();
		rates = new Inbox("topic/gwCounterPartyCTTSRateTopic");
		trades = new Inbox("topic/gwOrderResponseTopic");
		status = new Inbox("topic/CPStatusMessageTopic");
		// fetches only on request until job 3 starts a timer; reconnect 0.5 s after a market close
		CTTSProperty.FETCH_INTERVAL = 3600000;
		CTTSProperty.MARKET_WAIT_TIME = 500;
		// Resets the MAXID row's reference to '1', so job3 can see the resend start move above it.
		sql("UPDATE JHF_CP_AUTOBAHN_EXECUTION SET CLIENT_REFERENCE = '1' WHERE CP_CONFIRM_ID = 'MAXID'");
		DbSessionFactory.beginTransaction(100);
		DbSessionFactory.commitTransaction(100);
		// Started last, so the service sees the property overrides and the reset row.
		CTTSService.getInstance().startService();
	}

	@AfterClass
	public static void stop() {
		CTTSService.getInstance().endService();
		server.stop();
	}

	@Test
	public void job1StreamsPricesAsRates() throws Exception {
		// Waits up to 15 s for a rate whose toString mentions EUR/USD.
		CpSpotRateInfo rate = rates.next(CpSpotRateInfo.class, "currencyPair=EUR/USD");
		assertEquals("CTTS", rate.getCounterPartyId());
		// stand-in: mid 1.0850, spread 0.0002
		assertEquals(new BigDecimal("1.0849"), rate.getBidBandInfo(0).getRate());
		assertEquals(new BigDecimal("1.0851"), rate.getAskBandInfo(0).getRate());
		assertTrue(rate.toString(), rate.getAskBandInfo(0).getPriceId().startsWith("P"));
	}

	@Test
	public void job2ExecutesTradeRejectsAndOldPrice() throws Exception {
		CpSpotRateInfo rate = rates.next(CpSpotRateInfo.class, "currencyPair=USD/JPY");
		// The cover id is "CT-" plus at most five digits, the prefix job3 checks is never stored
		// as a fetched execution.
		GwCpTradeRequestInfo buy = trade("CT-" + System.nanoTime() % 100000, "1000000", "150.01");
		// Only this order carries a published price id; the later orders keep "P0".
		buy.setPriceId(rate.getAskBandInfo(0).getPriceId());
		GwCpTradeResponseInfo fill = send(buy);
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
		assertEquals(new BigDecimal("150.01"), fill.getRate());
		// The value date must be exactly eight characters.
		assertEquals(8, fill.getValueDate().length());
		assertTrue(fill.getCpConfirmId().startsWith("X"));
		// the price id checked is the one published, so a fresh quote keeps a CTTS price id
		assertTrue(fill.getPriceId(), fill.getPriceId().startsWith("P"));

		// 50000000 is refused by the server, and its CTTSServer.AMOUNT text becomes the error
		// message.
		GwCpTradeResponseInfo reject = send(trade("CT-" + System.nanoTime() % 100000, "50000000", "150.01"));
		assertTrue(reject.toString(), reject.toString().contains("errorCode=TradeError"));
		assertEquals(CTTSServer.AMOUNT, reject.getErrorMsg());

		// The same order at 150.00 instead of 150.01 must return errorCode 1006.
		GwCpTradeResponseInfo old = send(trade("CT-" + System.nanoTime() % 100000, "1000000", "150.00"));
		assertTrue(old.toString(), old.toString().contains("errorCode=1006"));
	}

	@Test
	public void job3FetchesResentExecutionsOnceAndMovesMaxId() throws Exception {
		final GwCpTradeResponseInfo a = send(trade("CTTS-FETCH-A-" + System.nanoTime(), "200000", "150.01"));
		// One fetch request must store execution A exactly once.
		fetchRequest();
		assertTrue(Inbox.await(stored(a.getCpCoverId(), 1)));
		// A second fetch followed by a 1 s wait must not add a duplicate row for A.
		fetchRequest();
		Thread.sleep(1000);
		assertEquals(1, count(a.getCpCoverId()));
		// The pattern 'CT-%' cannot match "CTTS-..." references, so this counts only job2's
		// orders, which must not be stored.
		assertEquals(0, count("CT-%"));

		final GwCpTradeResponseInfo b = send(trade("CTTS-FETCH-B-" + System.nanoTime(), "300000", "150.01"));
		// A 300 ms interval, a reset LastUpateMaxIDTime and the getInstance call start the
		// periodic fetch that picks up B with no request.
		CTTSProperty.FETCH_INTERVAL = 300;
		CTTSFetchTimerTask.LastUpateMaxIDTime = 1;
		CTTSFetchTimerTask.getInstance();
		assertTrue(Inbox.await(stored(b.getCpCoverId(), 1)));
		// The stored near-leg amount equals the 300000 traded.
		assertEquals(0, new BigDecimal("300000").compareTo(decimal("SELECT NEAR_LEFT_AMOUNT FROM JHF_CP_AUTOBAHN_EXECUTION WHERE CLIENT_REFERENCE = '" + b.getCpCoverId() + "'")));
		assertTrue(Inbox.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The in-memory resend start must be written back to the MAXID row.
				return CTTSFetchTimerTask.ResendStartSeq.trim().equals(string("SELECT TRIM(CLIENT_REFERENCE) FROM JHF_CP_AUTOBAHN_EXECUTION WHERE CP_CONFIRM_ID = 'MAXID'"));
			}
		}));
		// The row started at 1 in start, so a larger value shows it moved.
		assertTrue(Long.parseLong(CTTSFetchTimerTask.ResendStartSeq.trim()) > 1);
	}

	@Test
	public void job4HeartbeatsReasonMessageAndMarketCloseReopen() throws Exception {
		// The status Inbox has collected since start, so the earliest status=true message
		// satisfies this.
		Inbox.awaitStatus(status, "CTTS", true);
		assertTrue(Inbox.await(new Callable<Boolean>() {
			public Boolean call() {
				return server.heartbeatReplies() > 0;
			}
		}));
		// a Resend past the server's newest number is answered with a Reject ('r'); the order
		// session reads on after logging its reason
		String seq = CTTSFetchTimerTask.ResendStartSeq;
		// A sequence far past the server's newest number is requested, then the real value is
		// restored after 500 ms so the fetch timer continues from the right place.
		CTTSFetchTimerTask.ResendStartSeq = "99999999";
		fetchRequest();
		Thread.sleep(500);
		CTTSFetchTimerTask.ResendStartSeq = seq;
		// A trade that still succeeds shows the order session survived the reject.
		assertTrue(send(trade("CT-" + System.nanoTime() % 100000, "1000", "150.01")).toString().contains("successFlag=true"));

		server.closeMarket();
		Inbox.awaitStatus(status, "CTTS", false);
		// While the market is closed, orders must return errorCode 1001.
		assertTrue(send(trade("CT-" + System.nanoTime() % 100000, "1000", "150.01")).toString().contains("errorCode=1001"));
		// Opened before openMarket, so the rate that is awaited comes after the reopen, not from
		// rates queued earlier.
		Inbox after = new Inbox("topic/gwCounterPartyCTTSRateTopic");
		server.openMarket();
		Inbox.awaitStatus(status, "CTTS", true);
		after.next(CpSpotRateInfo.class, "currencyPair=USD/JPY");
		after.close();
	}

	@Test
	public void job5LogoutWaitsForPendingTrades() throws Exception {
		// Registers an empty pending request; the thread takes it out after 200 ms.
		CTTSMessageKeeper.putRequests("PENDING", new GwCpTradeRequestInfo());
		new Thread() {
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// ends the wait early
				}
				CTTSMessageKeeper.getRequests("PENDING");
			}
		}.start();
		// Going by its name, isProcessOver waits for pending requests, and it must report true
		// once the thread has taken this one.
		assertTrue(CTTSMessageKeeper.isProcessOver());
		// The thread's getRequests call has removed the entry.
		assertEquals(null, CTTSMessageKeeper.getRequests("PENDING"));
	}

	/**
	 * Builds a USD/JPY order with price id "P0" unless the caller replaces it.
	 */
	private static GwCpTradeRequestInfo trade(String coverId, String amount, String rate) {
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		request.setCpCoverId(coverId);
		request.setCounterpartyId("CTTS");
		request.setPriceId("P0");
		request.setCurrencyPair("USD/JPY");
		request.setSide(1);
		request.setAmount(amount);
		request.setRate(rate);
		return request;
	}

	private static GwCpTradeResponseInfo send(GwCpTradeRequestInfo request) throws Exception {
		SimpleSender.getInstance("queue/gwCTTSOrderRequestQueue").sendMessage(request);
		// The trailing comma stops cover id CT-123 from matching CT-1234.
		return trades.next(GwCpTradeResponseInfo.class, "cpCoverId=" + request.getCpCoverId() + ",");
	}

	private static void fetchRequest() throws Exception {
		// The body is the plain string "fetch".
		SimpleSender.getInstance("queue/gwAutoBahnRequestQueue").sendMessage("fetch");
	}

	/**
	 * A condition for Inbox.await that holds when exactly n rows match the reference.
	 */
	private static Callable<Boolean> stored(final String clientReference, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return count(clientReference) == n;
			}
		};
	}

	/**
	 * Uses LIKE, so a caller may pass a pattern such as 'CT-%'; the query is built by string
	 * concatenation.
	 */
	private static int count(String clientReference) throws Exception {
		return decimal("SELECT COUNT(*) FROM JHF_CP_AUTOBAHN_EXECUTION WHERE COUNTERPARTY_ID = 'CTTS' AND CLIENT_REFERENCE LIKE '"
				+ clientReference + "'").intValue();
	}

	private static BigDecimal decimal(String query) throws Exception {
		// Parses the first column, so a COUNT(*) result can be turned into an int by count.
		return new BigDecimal(string(query));
	}

	/**
	 * Reads the first column of the first row inside a session-100 transaction, which is committed
	 * in finally even when the query throws.
	 */
	private static String string(String query) throws Exception {
		DbSessionFactory.beginTransaction(100);
		try {
			ResultSet rs = DbSessionFactory.mainSession().connection().createStatement().executeQuery(query);
			rs.next();
			return rs.getString(1);
		} finally {
			DbSessionFactory.commitTransaction(100);
		}
	}

	private static void sql(String update) throws Exception {
		DbSessionFactory.beginTransaction(100);
		// Unlike string, there is no finally here, so a failed update leaves the transaction open.
		DbSessionFactory.mainSession().connection().createStatement().executeUpdate(update);
		DbSessionFactory.commitTransaction(100);
	}
}
