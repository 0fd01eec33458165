/*
 * Drives the NE gateway through its FIX and JMS sides. The bank's acceptor takes its port from
 * GwNEFixConfig.properties, then the three inboxes subscribe, and NEService starts last. NE keeps
 * a rate session apart from its trade session. STREAM is the bank's end of the rate session, and
 * status messages sent on it drive the published CP status, while FixUtil's trade session targets
 * NEBANK. The jobs run in name order and share the inboxes and connections. job9 runs last because
 * it changes configPath.
 */
package cn.mitavo.jhf.gws.ne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.db.Inbox;
import cn.mitavo.jhf.gws.ne.common.FixUtil;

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
 * NE jobs against the broker and bank stand-ins, with NEService started in-process as NEStartup
 * starts it; the FX side is played by JMS senders and receivers here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NEJobsTest {

	private static SocketAcceptor bank;
	private static Inbox rates, trades, status;
	/**
	 * This is the bank's end of the rate session, used to send TradingSessionStatus messages and a
	 * logout from the bank side.
	 */
	private static final SessionID STREAM = new SessionID("FIX.4.2", "NEBANK", "JHFNES");

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("configPath", "conf/ne");
		System.setProperty("PROCESS_NAME", "NE");
		BrokerStartup.start();
		SessionSettings settings = new SessionSettings(new FileInputStream("stubs/bank/ne.cfg"));
		settings.setString("SocketAcceptPort", PropertiesLoader.getProperties("GwNEFixConfig.properties")
				.getProperty("SocketConnectPort"));
		// A 200 ms quote interval lets job1 see five refreshes, including a bid deletion, within
		// its waits.
		settings.setString("Bank.QuoteIntervalMs", "200");
		bank = new SocketAcceptor(new BankApplication(settings), new MemoryStoreFactory(), settings,
				new SLF4JLogFactory(settings), new DefaultMessageFactory());
		bank.start();
		// The inboxes subscribe before NEService starts, so the rates and logon status that follow
		// the first session open are captured.
		rates = new Inbox("topic/gwCounterPartyNERateTopic");
		trades = new Inbox("topic/gwOrderResponseTopic");
		status = new Inbox("topic/CPStatusMessageTopic");
		NEService.getInstance().startService();
	}

	@AfterClass
	public static void stop() {
		// Teardown order: the service ends first, then the bank stops, then the inboxes close.
		NEService.getInstance().endService();
		bank.stop();
		for (Inbox i : new Inbox[] { rates, trades, status }) {
			i.close();
		}
	}

	@Test
	public void job1StreamsRatesOnceSessionOpens() throws Exception {
		// the bank's TradingSessionStatus 2 after logon makes it subscribe
		CpSpotRateInfo rate = rates.next(CpSpotRateInfo.class, "currencyPair=USD/JPY");
		assertEquals("NE", rate.getCounterPartyId());
		BigDecimal bid = rate.getBidBandInfo(0).getRate(), ask = rate.getAskBandInfo(0).getRate();
		// bank: mid 150.00, spread 0.02
		assertEquals(0, new BigDecimal("0.02").compareTo(ask.subtract(bid)));
		// A spread of 0.02 around 150.00, for example bid 149.99 and ask 150.01, stays inside
		// these bounds.
		assertTrue(bid.doubleValue() > 149.97 && ask.doubleValue() < 150.03);
		assertTrue(rate.getBidBandInfo(0).isTradable() && rate.getAskBandInfo(0).isTradable());

		// every fifth refresh deletes the bid entry: that side turns untradable, the ask stays
		CpSpotRateInfo deleted = rates.next(CpSpotRateInfo.class, "tradable=false");
		// Only the bid band is untradable on the rate with the deleted entry, while its ask band
		// keeps trading.
		assertFalse(deleted.getBidBandInfo(0).isTradable());
		assertTrue(deleted.getAskBandInfo(0).isTradable());
		// the next refresh brings new entries, tradable again
		CpSpotRateInfo renewed = rates.next(CpSpotRateInfo.class, "currencyPair=" + deleted.getCurrencyPair());
		assertTrue(renewed.getBidBandInfo(0).isTradable());
		// A new price id on the bid shows that the bid is a new entry, not the deleted one
		// restored.
		assertFalse(deleted.getBidBandInfo(0).getPriceId().equals(renewed.getBidBandInfo(0).getPriceId()));
	}

	@Test
	public void job2ExecutesTradeAndReportsReject() throws Exception {
		// The buy of 250000 USD/JPY at 150.01 must fill at that rate and amount, with a confirm id
		// and a value date.
		send("NE-T1", "USD/JPY");
		GwCpTradeResponseInfo fill = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=NE-T1");
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
		assertNotNull(fill.getCpConfirmId());
		assertNotNull(fill.getValueDate());
		// compareTo ignores scale, so 150.010 would also match.
		assertEquals(0, new BigDecimal("150.01").compareTo(fill.getRate()));
		assertEquals(0, new BigDecimal("250000").compareTo(fill.getAmount()));

		// NZD/CHF is not quoted by the bank, and its reject text must come back as the error
		// message.
		send("NE-T2", "NZD/CHF");
		GwCpTradeResponseInfo reject = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=NE-T2");
		assertTrue(reject.toString(), reject.toString().contains("successFlag=false"));
		assertEquals("Not quoted: NZD/CHF", reject.getErrorMsg());

		// an order the trade session does not send is answered 1005 and not kept
		FixUtil.setTradeSessionID(new SessionID("FIX.4.2", "JHFNET", "NONE"));
		// The finally restores the NEBANK target even when an assertion fails, so that job3 trades
		// on the real session.
		try {
			send("NE-T9", "USD/JPY");
			assertEquals("1005", Inbox.field(trades.next(GwCpTradeResponseInfo.class, "cpCoverId=NE-T9"), "errorCode"));
			// getRequests returns null for NE-T9, meaning the refused order left nothing behind
			// under its cover id.
			assertNull(NEService.getInstance().getNEControl().getRequests("NE-T9"));
		} finally {
			FixUtil.setTradeSessionID(new SessionID("FIX.4.2", "JHFNET", "NEBANK"));
		}
	}

	@Test
	public void job3ReportsCpStatus() throws Exception {
		// job3 runs after job2 and expects the session open. In FIX, TradSesStatus 2 is Open and 5
		// and 1 are Pre-Close and Halted, and each status must flip the published CP status.
		Inbox.awaitStatus(status, "NE", true); // logon
		Session.lookupSession(STREAM).send(new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(5)));
		Inbox.awaitStatus(status, "NE", false);
		Session.lookupSession(STREAM).send(new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(2)));
		Inbox.awaitStatus(status, "NE", true);
		Session.lookupSession(STREAM).send(new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(1)));
		Inbox.awaitStatus(status, "NE", false);
		// while down, a trade request is answered with error 1001
		send("NE-T3", "USD/JPY");
		// The request is still answered, not dropped, and the answer carries error 1001.
		assertTrue(trades.next(GwCpTradeResponseInfo.class, "cpCoverId=NE-T3").toString().contains("errorCode=1001"));
		Session.lookupSession(STREAM).send(new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(2)));
		Inbox.awaitStatus(status, "NE", true);
		// After the bank logs out, status false must be followed by true once the initiator logs
		// on again.
		Session.lookupSession(STREAM).logout();
		Inbox.awaitStatus(status, "NE", false);
		Inbox.awaitStatus(status, "NE", true); // the initiator logs on again
	}

	@Test
	public void job9StartFailsWithoutItsSettings() {
		// Name order makes job9 the last job, so pointing configPath at conf/none cannot disturb
		// the others, and the finally puts conf/ne back. fail throws an AssertionError, which this
		// catch does not take, so a start that succeeds still fails the test.
		System.setProperty("configPath", "conf/none");
		try {
			new NEInitiator().startUp();
			fail("started without settings");
		} catch (IllegalStateException e) {
			// the failed start reaches startService, and so the start command
		} finally {
			System.setProperty("configPath", "conf/ne");
		}
	}

	/**
	 * Sends a buy of 250000 at 150.01 for NE. The cover id also builds the price id P- plus the
	 * cover id.
	 */
	private static void send(String coverId, String pair) throws Exception {
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		request.setCpCoverId(coverId);
		request.setCounterpartyId("NE");
		request.setPriceId("P-" + coverId);
		request.setCurrencyPair(pair);
		request.setSide(1);
		request.setAmount("250000");
		request.setRate("150.01");
		SimpleSender.getInstance("queue/gwNEOrderRequestQueue").sendMessage(request);
	}
}
