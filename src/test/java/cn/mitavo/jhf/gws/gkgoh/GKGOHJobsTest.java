package cn.mitavo.jhf.gws.gkgoh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.gws.db.Inbox;
import cn.mitavo.jhf.gws.gkgoh.common.FixUtil;

import java.io.FileInputStream;
import java.math.BigDecimal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import quickfix.DefaultMessageFactory;
import quickfix.MemoryStoreFactory;
import quickfix.SLF4JLogFactory;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.SocketAcceptor;
import quickfix.field.TradSesStatus;
import quickfix.field.TradingSessionID;
import quickfix.fix42.TradingSessionStatus;
import stubs.bank.BankApplication;
import stubs.broker.BrokerStartup;

/**
 * GKGOH jobs against the broker and bank stand-ins, with GKGOHService started in-process as
 * GKGOHStartup starts it; the FX side is played by JMS senders and receivers here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GKGOHJobsTest {

	private static SocketAcceptor bank;
	private static Inbox rates, trades, status;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("configPath", "conf/gkgoh");
		System.setProperty("PROCESS_NAME", "GKGOH");
		BrokerStartup.start();
		SessionSettings settings = new SessionSettings(new FileInputStream("stubs/bank/gkgoh.cfg"));
		settings.setString("Bank.QuoteIntervalMs", "200");
		bank = new SocketAcceptor(new BankApplication(settings), new MemoryStoreFactory(), settings,
				new SLF4JLogFactory(settings), new DefaultMessageFactory());
		bank.start();
		// Opened before the service starts, so nothing it publishes at logon is missed.
		rates = new Inbox("topic/gwCounterPartyGKGOHRateTopic");
		trades = new Inbox("topic/gwOrderResponseTopic");
		status = new Inbox("topic/CPStatusMessageTopic");
		DbSessionFactory.beginTransaction(100);
		DbSessionFactory.commitTransaction(100);
		GKGOHService.getInstance().startService();
		Inbox.awaitStatus(status, "GKGOH", true); // logon
	}

	@AfterClass
	public static void stop() {
		// Ends the service before the bank acceptor stops, then closes the three Inboxes.
		GKGOHService.getInstance().endService();
		bank.stop();
		for (Inbox i : new Inbox[] { rates, trades, status }) {
			i.close();
		}
	}

	@Test
	public void job1StreamsIncrementalRefreshAsRates() throws Exception {
		// The first EUR/USD rate to arrive; its spread is checked with compareTo, so scale does
		// not matter.
		CpSpotRateInfo rate = rates.next(CpSpotRateInfo.class, "currencyPair=EUR/USD");
		assertEquals("GKGOH", rate.getCounterPartyId());
		BigDecimal bid = rate.getBidBandInfo(0).getRate(), ask = rate.getAskBandInfo(0).getRate();
		// bank: mid 1.0850, spread 0.0002
		assertEquals(0, new BigDecimal("0.0002").compareTo(ask.subtract(bid)));
	}

	@Test
	public void job2ExecutesOrderAndReportsReject() throws Exception {
		send("GKGOH-T1", "USD/JPY");
		GwCpTradeResponseInfo fill = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=GKGOH-T1");
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
		assertNotNull(fill.getCpConfirmId());
		// The fill carries back the rate 150.01 and amount 250,000 set in send.
		assertEquals(0, new BigDecimal("150.01").compareTo(fill.getRate()));
		assertEquals(0, new BigDecimal("250000").compareTo(fill.getAmount()));

		send("GKGOH-T2", "NZD/CHF");
		GwCpTradeResponseInfo reject = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=GKGOH-T2");
		assertTrue(reject.toString(), reject.toString().contains("successFlag=false"));
		assertEquals("Not quoted: NZD/CHF", reject.getErrorMsg());

		// an order the trade session does not send is answered 1005 and not kept
		FixUtil.setTradeSessionID(new SessionID("FIX.4.2", "JHFGKGOH", "NONE"));
		// With target NONE no session matches, so the order is answered with error code 1005 and
		// getRequests holds nothing under its cover id; finally restores the bank session so job3
		// can use it.
		try {
			send("GKGOH-T9", "USD/JPY");
			assertEquals("1005", Inbox.field(trades.next(GwCpTradeResponseInfo.class, "cpCoverId=GKGOH-T9"), "errorCode"));
			assertNull(GKGOHService.getInstance().getGKGOHControl().getRequests("GKGOH-T9"));
		} finally {
			FixUtil.setTradeSessionID(new SessionID("FIX.4.2", "JHFGKGOH", "GKGOHBANK"));
		}
	}

	@Test
	public void job3ReportsCpStatusOnSessionStatusAndLogout() throws Exception {
		SessionID bankSide = new SessionID("FIX.4.2", "GKGOHBANK", "JHFGKGOH");
		// A TradingSessionStatus with status 5 from the bank side makes the gateway report down,
		// and one with status 2 makes it report up again.
		Session.lookupSession(bankSide).send(new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(5)));
		Inbox.awaitStatus(status, "GKGOH", false);
		Session.lookupSession(bankSide).send(new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(2)));
		Inbox.awaitStatus(status, "GKGOH", true);
		// A logout is reported down, then up once the gateway has logged on again by itself.
		Session.lookupSession(bankSide).logout();
		Inbox.awaitStatus(status, "GKGOH", false);
		Inbox.awaitStatus(status, "GKGOH", true); // logon again
	}

	@Test
	public void job9StartFailsWithoutItsSettings() {
		// conf/none has no settings, so startUp must throw IllegalStateException; configPath goes
		// back to conf/gkgoh either way.
		System.setProperty("configPath", "conf/none");
		try {
			new GKGOHInitiator().startUp();
			fail("started without settings");
		} catch (IllegalStateException e) {
			// the failed start reaches startService, and so the start command
		} finally {
			System.setProperty("configPath", "conf/gkgoh");
		}
	}

	/**
	 * Each request buys 250,000 at 150.01 for the given pair; responses are found by the cover id.
	 */
	private static void send(String coverId, String pair) throws Exception {
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		request.setCpCoverId(coverId);
		request.setCounterpartyId("GKGOH");
		request.setPriceId("P-" + coverId);
		request.setCurrencyPair(pair);
		request.setSide(1);
		request.setAmount("250000");
		request.setRate("150.01");
		SimpleSender.getInstance("queue/gwGKGOHOrderRequestQueue").sendMessage(request);
	}
}
