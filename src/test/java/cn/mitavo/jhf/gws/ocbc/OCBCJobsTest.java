/*
 * Drives the OCBC gateway over FIX 4.4 and JMS. The bank acceptor runs with ocbc.cfg as written,
 * plus a 200 ms quote interval, then the three inboxes subscribe, and OCBCService starts last.
 * OCBC keeps a rate session (STREAM, the bank's end) apart from the trade session that FixUtil
 * targets at OCBCBANK. The status job expects the CP up only while both sessions are logged on.
 * The jobs run in name order and share the inboxes and the bank connections.
 */
package cn.mitavo.jhf.gws.ocbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.gws.db.Inbox;
import cn.mitavo.jhf.gws.ocbc.common.FixUtil;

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
import quickfix.fix44.TradingSessionStatus;
import stubs.bank.BankApplication;
import stubs.broker.BrokerStartup;

/**
 * OCBC jobs against the broker and bank stand-ins, with OCBCService started in-process as
 * OCBCStartup starts it; the FX side is played by JMS senders and receivers here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OCBCJobsTest {

	private static SocketAcceptor bank;
	private static Inbox rates, trades, status;
	/**
	 * This is the bank's end of the rate session, on which the status job sends
	 * TradingSessionStatus messages.
	 */
	private static final SessionID STREAM = new SessionID("FIX.4.4", "OCBCBANK", "JHFOCBCS");

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("configPath", "conf/ocbc");
		System.setProperty("PROCESS_NAME", "OCBC");
		BrokerStartup.start();
		// No port override here: the acceptor listens on whatever port ocbc.cfg itself names.
		SessionSettings settings = new SessionSettings(new FileInputStream("stubs/bank/ocbc.cfg"));
		settings.setString("Bank.QuoteIntervalMs", "200");
		bank = new SocketAcceptor(new BankApplication(settings), new MemoryStoreFactory(), settings,
				new SLF4JLogFactory(settings), new DefaultMessageFactory());
		bank.start();
		rates = new Inbox("topic/gwCounterPartyOCBCRateTopic");
		trades = new Inbox("topic/gwOrderResponseTopic");
		// The status inbox subscribes before startService, so the status published once both
		// sessions log on can be read in job3.
		status = new Inbox("topic/CPStatusMessageTopic");
		OCBCService.getInstance().startService();
	}

	@AfterClass
	public static void stop() {
		// The service ends before the bank stops, and the inboxes close after that.
		OCBCService.getInstance().endService();
		bank.stop();
		for (Inbox i : new Inbox[] { rates, trades, status }) {
			i.close();
		}
	}

	@Test
	public void job1StreamsIncrementalRefreshesAndDeletedSidesUntradable() throws Exception {
		CpSpotRateInfo rate = rates.next(CpSpotRateInfo.class, "currencyPair=USD/JPY");
		assertEquals("OCBC", rate.getCounterPartyId());
		BigDecimal bid = rate.getBidBandInfo(0).getRate(), ask = rate.getAskBandInfo(0).getRate();
		// bank: mid 150.00, spread 0.02; 1000000 per entry
		assertEquals(0, new BigDecimal("0.02").compareTo(ask.subtract(bid)));
		// Each bank entry carries 1000000, which appears as the ask band's contract upper amount.
		assertEquals(0, new BigDecimal("1000000").compareTo(rate.getAskBandInfo(0).getContractUpperAmount()));
		// the bank withdraws every 5th refresh: both entries deleted, the rate still sent, untradable,
		// with the deleted entries' ids; the next new entries are tradable again
		CpSpotRateInfo deleted = rates.next(CpSpotRateInfo.class, "tradable=false");
		// Unlike NE, both bands are untradable here, because the withdrawal deletes both entries.
		assertFalse(deleted.getAskBandInfo(0).isTradable() || deleted.getBidBandInfo(0).isTradable());
		// The filter is the bare pair text, which picks the next rate that mentions that pair.
		CpSpotRateInfo back = rates.next(CpSpotRateInfo.class, deleted.getCurrencyPair());
		assertTrue(back.getAskBandInfo(0).isTradable() && back.getBidBandInfo(0).isTradable());
		// A changed ask price id shows that the tradable rate comes from new entries.
		assertFalse(back.getAskBandInfo(0).getPriceId().equals(deleted.getAskBandInfo(0).getPriceId()));
	}

	@Test
	public void job2ExecutesTradeAndReportsReject() throws Exception {
		send("OC-T1", "EUR/USD");
		GwCpTradeResponseInfo fill = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=OC-T1");
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
		assertNotNull(fill.getCpConfirmId());
		// The sell of 250000 EUR/USD at 1.0850 must fill unchanged, compared by value rather than
		// scale, and carry a value date.
		assertEquals(0, new BigDecimal("1.0850").compareTo(fill.getRate()));
		assertEquals(0, new BigDecimal("250000").compareTo(fill.getAmount()));
		assertNotNull(fill.getValueDate());

		send("OC-T2", "NZD/CHF");
		GwCpTradeResponseInfo reject = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=OC-T2");
		assertTrue(reject.toString(), reject.toString().contains("successFlag=false"));
		// NZD/CHF is not quoted, so the bank's reject text must come back as the error message.
		assertEquals("Not quoted: NZD/CHF", reject.getErrorMsg());

		// an order the trade session does not send is answered 1005 and not kept
		FixUtil.setTradeSessionID(new SessionID("FIX.4.4", "JHFOCBCT", "NONE"));
		// The finally restores the OCBCBANK target so that job3's trade on the real session gets
		// the 1001 answer, not 1005.
		try {
			send("OC-T9", "EUR/USD");
			assertEquals("1005", Inbox.field(trades.next(GwCpTradeResponseInfo.class, "cpCoverId=OC-T9"), "errorCode"));
			// getRequests returns null for OC-T9, meaning the refused order is not kept under its
			// cover id.
			assertNull(OCBCService.getInstance().getOCBCControl().getRequests("OC-T9"));
		} finally {
			FixUtil.setTradeSessionID(new SessionID("FIX.4.4", "JHFOCBCT", "OCBCBANK"));
		}
	}

	@Test
	public void job3ReportsCpStatusAndRefusesTradesWhileClosed() throws Exception {
		Inbox.awaitStatus(status, "OCBC", true); // both sessions logged on
		// In FIX, TradSesStatus 5 is Pre-Close and 2 is Open. Closing the rate session must report
		// the CP down, and an order sent while it is down is answered with 1001.
		Session.lookupSession(STREAM).send(new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(5)));
		Inbox.awaitStatus(status, "OCBC", false);
		send("OC-T3", "EUR/USD");
		GwCpTradeResponseInfo refused = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=OC-T3");
		assertTrue(refused.toString(), refused.toString().contains("errorCode=1001"));
		Session.lookupSession(STREAM).send(new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(2)));
		Inbox.awaitStatus(status, "OCBC", true);
		// This logs out the trade session, not STREAM. Losing either session must report the CP
		// down, and the initiator's relogon must bring it back up.
		Session.lookupSession(new SessionID("FIX.4.4", "OCBCBANK", "JHFOCBCT")).logout();
		Inbox.awaitStatus(status, "OCBC", false);
		Inbox.awaitStatus(status, "OCBC", true); // the initiator logs on again
	}

	/**
	 * Sends a sell of 250000 at 1.0850 for OCBC. Every cover id gets the price id P- plus the
	 * cover id.
	 */
	private static void send(String coverId, String pair) throws Exception {
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		request.setCpCoverId(coverId);
		request.setCounterpartyId("OCBC");
		request.setPriceId("P-" + coverId);
		request.setCurrencyPair(pair);
		request.setSide(-1);
		request.setAmount("250000");
		request.setRate("1.0850");
		SimpleSender.getInstance("queue/gwOCBCOrderRequestQueue").sendMessage(request);
	}
}
