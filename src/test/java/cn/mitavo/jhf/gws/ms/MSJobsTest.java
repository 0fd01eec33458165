/*
 * Drives the MS gateway through its FIX and JMS sides. start brings up the broker, a
 * BankApplication acceptor on the port the gateway connects to, three Inbox subscriptions, and
 * finally MSService. The jobs run in name order (job1 to job4) and share the static inboxes and
 * the one bank connection, so each job sees what earlier jobs left. Orders go to
 * queue/gwMSOrderRequestQueue through send and are answered on topic/gwOrderResponseTopic, where
 * they are matched by cover id. job4 logs the bank side out, which is why it runs last.
 */
package cn.mitavo.jhf.gws.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.db.Inbox;
import cn.mitavo.jhf.gws.ms.common.FixUtil;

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
 * MS jobs against the broker and bank stand-ins, with MSService started in-process as MSStartup
 * starts it; the FX side is played by JMS senders and receivers here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MSJobsTest {

	/**
	 * These are shared by every job and released only in stop, after the last job.
	 */
	private static SocketAcceptor bank;
	private static Inbox rates, trades, status;

	@BeforeClass
	public static void start() throws Exception {
		// The config path and process name are set before anything loads configuration or starts.
		System.setProperty("configPath", "conf/ms");
		System.setProperty("PROCESS_NAME", "MS");
		BrokerStartup.start();
		SessionSettings settings = new SessionSettings(new FileInputStream("stubs/bank/ms.cfg"));
		// The acceptor listens on the port taken from the gateway's own SocketConnectPort, so the
		// MS initiator reaches this bank without either config repeating the port.
		settings.setString("SocketAcceptPort", PropertiesLoader.getProperties("GwMSFixConfig.properties")
				.getProperty("SocketConnectPort"));
		// This overrides the bank's quote interval to 200 ms, so rates, and the quote count job3
		// waits for, arrive within the Inbox waits.
		settings.setString("Bank.QuoteIntervalMs", "200");
		bank = new SocketAcceptor(new BankApplication(settings), new MemoryStoreFactory(), settings,
				new SLF4JLogFactory(settings), new DefaultMessageFactory());
		bank.start();
		// The inboxes subscribe before startService, so the first rates and the status sent on the
		// first logon are already captured when job1 and job4 read them.
		rates = new Inbox("topic/gwCounterPartyMSRateTopic");
		trades = new Inbox("topic/gwOrderResponseTopic");
		status = new Inbox("topic/CPStatusMessageTopic");
		MSService.getInstance().startService();
	}

	@AfterClass
	public static void stop() {
		// The service ends before the bank stops, and the inboxes close last.
		MSService.getInstance().endService();
		bank.stop();
		for (Inbox i : new Inbox[] { rates, trades, status }) {
			i.close();
		}
	}

	@Test
	public void job1StreamsBankQuotesAsRates() throws Exception {
		CpSpotRateInfo rate = rates.next(CpSpotRateInfo.class, "currencyPair=USD/JPY");
		assertEquals("MS", rate.getCounterPartyId());
		// Band 0 carries the top price on each side.
		BigDecimal bid = rate.getBidBandInfo(0).getRate(), ask = rate.getAskBandInfo(0).getRate();
		// bank: mid 150.00, spread 0.02
		assertEquals(0, new BigDecimal("0.02").compareTo(ask.subtract(bid)));
		// With spread 0.02 around mid 150.00, a quote of bid 149.99 and ask 150.01 passes. These
		// bounds leave 0.02 of room on each side for the mid to move.
		assertTrue(bid.doubleValue() > 149.97 && ask.doubleValue() < 150.03);
	}

	@Test
	public void job2ExecutesTradeAndReportsReject() throws Exception {
		// The sell of 250000 EUR/USD at 1.0850 must come back filled at the same rate and amount,
		// with a confirm id.
		send("MS-T1", "EUR/USD");
		GwCpTradeResponseInfo fill = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=MS-T1");
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
		assertNotNull(fill.getCpConfirmId());
		// compareTo is used rather than equals, so 1.085 and 1.0850 count as the same rate despite
		// their different scales.
		assertEquals(0, new BigDecimal("1.0850").compareTo(fill.getRate()));
		assertEquals(0, new BigDecimal("250000").compareTo(fill.getAmount()));

		// The bank does not quote NZD/CHF, so its reject text must reach the response's error
		// message unchanged.
		send("MS-T2", "NZD/CHF");
		GwCpTradeResponseInfo reject = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=MS-T2");
		assertTrue(reject.toString(), reject.toString().contains("successFlag=false"));
		assertEquals("Not quoted: NZD/CHF", reject.getErrorMsg());

		// no rate: the order cannot be built, and the request is answered, not dropped
		send("MS-T3", "EUR/USD", null);
		// The MS-T3 request carries a null rate. Inbox.field reads errorCode off the response,
		// which must be 1005.
		assertEquals("1005", Inbox.field(trades.next(GwCpTradeResponseInfo.class, "cpCoverId=MS-T3"), "errorCode"));

		// an order the trade session does not send is answered 1005 and not kept
		FixUtil.setTradeSessionID(new SessionID("FIX.4.2", "JHFMS", "NONE"));
		// While the trade session ID points at a counterparty that is not connected, MS-T9 must be
		// refused with 1005 and no request kept under its cover id. The finally restores the
		// MSBANK target so that job3 and job4 trade normally again.
		try {
			send("MS-T9", "EUR/USD");
			assertEquals("1005", Inbox.field(trades.next(GwCpTradeResponseInfo.class, "cpCoverId=MS-T9"), "errorCode"));
			assertNull(MSService.getInstance().getMSControl().getRequests("MS-T9"));
		} finally {
			FixUtil.setTradeSessionID(new SessionID("FIX.4.2", "JHFMS", "MSBANK"));
		}
	}

	@Test
	public void job3SendsAutomaticTestOrder() throws Exception {
		// MSRateCallback orders 10000 USD/JPY after initSendNum paired USD/JPY quotes
		GwCpTradeResponseInfo fill = trades.next(GwCpTradeResponseInfo.class, "amount=10000.0");
		// The filter amount=10000.0 separates the automatic order's response from this class's own
		// orders, which are all 250000.
		assertEquals("USD/JPY", fill.getCurrencyPair());
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
	}

	@Test
	public void job4ReportsCpStatus() throws Exception {
		// This may be the status published at the first logon, which was captured because the
		// inbox subscribed before startService.
		Inbox.awaitStatus(status, "MS", true); // logon
		// The bank's end of the gateway's session, with sender and target swapped relative to the
		// gateway.
		SessionID bankSide = new SessionID("FIX.4.2", "MSBANK", "JHFMS");
		// In FIX, TradSesStatus 2 is Open and 5 and 1 are Pre-Close and Halted. Each must flip the
		// published CP status, to true for 2 and to false for the others.
		Session.lookupSession(bankSide).send(new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(5)));
		Inbox.awaitStatus(status, "MS", false);
		Session.lookupSession(bankSide).send(new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(2)));
		Inbox.awaitStatus(status, "MS", true);
		Session.lookupSession(bankSide).send(new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(1)));
		Inbox.awaitStatus(status, "MS", false);
		Session.lookupSession(bankSide).send(new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(2)));
		Inbox.awaitStatus(status, "MS", true);
		// A bank-side logout must report the CP down, and the initiator's own reconnect must
		// report it up again without any action from the test.
		Session.lookupSession(bankSide).logout();
		Inbox.awaitStatus(status, "MS", false);
		Inbox.awaitStatus(status, "MS", true); // the initiator logs on again
	}

	private static void send(String coverId, String pair) throws Exception {
		// The default rate 1.0850 is the rate job2's fill assertion expects back.
		send(coverId, pair, "1.0850");
	}

	/**
	 * Sends a sell of 250000 with price id P- plus the cover id. The rate may be null, which job2
	 * uses to check the 1005 answer.
	 */
	private static void send(String coverId, String pair, String rate) throws Exception {
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		request.setCpCoverId(coverId);
		request.setCounterpartyId("MS");
		request.setPriceId("P-" + coverId);
		request.setCurrencyPair(pair);
		request.setSide(-1);
		request.setAmount("250000");
		request.setRate(rate);
		SimpleSender.getInstance("queue/gwMSOrderRequestQueue").sendMessage(request);
	}
}
