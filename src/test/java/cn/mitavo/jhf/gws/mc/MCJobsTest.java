package cn.mitavo.jhf.gws.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.db.Inbox;
import cn.mitavo.jhf.gws.mc.common.FixUtil;
import cn.mitavo.jhf.gws.mc.common.MCProperty;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import quickfix.DefaultMessageFactory;
import quickfix.MemoryStoreFactory;
import quickfix.Message;
import quickfix.SLF4JLogFactory;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.SocketAcceptor;
import stubs.bank.BankApplication;
import stubs.broker.BrokerStartup;

/**
 * MC jobs against the broker and bank stand-ins, with MCService started in-process as MCStartup
 * starts it; the FX side is played by JMS senders and receivers here. The bank quotes no EUR/USD,
 * so it rejects that subscription and that pair's orders.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MCJobsTest {

	private static SocketAcceptor bank;
	private static Inbox rates, trades, status;
	private static final AtomicInteger eurUsdRequests = new AtomicInteger();

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("configPath", "conf/mc");
		System.setProperty("PROCESS_NAME", "MC");
		BrokerStartup.start();
		SessionSettings settings = new SessionSettings(new FileInputStream("stubs/bank/mc.cfg"));
		settings.setString("SocketAcceptPort", PropertiesLoader.getProperties("GwMCQuoteConfig.properties")
				.getProperty("SocketConnectPort"));
		settings.setString("Bank.QuoteIntervalMs", "200");
		settings.getDefaultProperties().remove("Bank.Price.EUR/USD");
		bank = new SocketAcceptor(new BankApplication(settings) {
			public void fromApp(Message msg, SessionID sid) {
				if (msg.toString().contains("\u000135=V\u0001") && msg.toString().contains("\u000155=EUR/USD\u0001")
						&& msg.toString().contains("\u0001263=1\u0001")) {
					eurUsdRequests.incrementAndGet();
				}
				super.fromApp(msg, sid);
			}
		}, new MemoryStoreFactory(), settings, new SLF4JLogFactory(settings), new DefaultMessageFactory());
		bank.start();
		rates = new Inbox("topic/gwCounterPartyMCRateTopic");
		trades = new Inbox("topic/gwOrderResponseTopic");
		status = new Inbox("topic/CPStatusMessageTopic");
		MCService.getInstance().startService();
	}

	@AfterClass
	public static void stop() {
		MCService.getInstance().endService();
		bank.stop();
		for (Inbox i : new Inbox[] { rates, trades, status }) {
			i.close();
		}
	}

	@Test
	public void job1StreamsRefreshesAsRates() throws Exception {
		CpSpotRateInfo rate = rates.next(CpSpotRateInfo.class, "currencyPair=USD/JPY");
		assertEquals("MC", rate.getCounterPartyId());
		BigDecimal bid = rate.getBidBandInfo(0).getRate(), ask = rate.getAskBandInfo(0).getRate();
		// bank: mid 150.00, spread 0.02
		assertEquals(0, new BigDecimal("0.02").compareTo(ask.subtract(bid)));
		assertTrue(bid.doubleValue() > 149.97 && ask.doubleValue() < 150.03);
		assertTrue(rate.getBidBandInfo(0).isTradable());

		// the bank's later refreshes change the same entries (by MDEntryID): same ids, new prices
		String bidId = rate.getBidBandInfo(0).getPriceId();
		CpSpotRateInfo changed = rates.next(CpSpotRateInfo.class, "currencyPair=USD/JPY");
		assertEquals(bidId, changed.getBidBandInfo(0).getPriceId());

		// every fifth refresh deletes the bid entry: that side turns untradable, the ask stays
		CpSpotRateInfo deleted = rates.next(CpSpotRateInfo.class, "tradable=false");
		assertEquals(bidId, deleted.getBidBandInfo(0).getPriceId());
		assertFalse(deleted.getBidBandInfo(0).isTradable());
		assertTrue(deleted.getAskBandInfo(0).isTradable());
		// the next refresh brings new entries, tradable again
		CpSpotRateInfo renewed = rates.next(CpSpotRateInfo.class, "currencyPair=USD/JPY");
		assertTrue(renewed.getBidBandInfo(0).isTradable());
		assertFalse(bidId.equals(renewed.getBidBandInfo(0).getPriceId()));
	}

	@Test
	public void job2RetriesRejectedSubscriptionUpToLimit() throws Exception {
		// the first request and SUBSCRIBERETRY_TIMES retries, each with a new MDReqID, then it gives up
		for (int i = 0; i < 100 && eurUsdRequests.get() < 1 + MCProperty.SUB_COUNT; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(500);
		assertEquals(1 + MCProperty.SUB_COUNT, eurUsdRequests.get());
		assertFalse(MCService.getInstance().getMCControl().getSubscribeIDMap().containsValue("EUR/USD"));
		assertTrue(MCService.getInstance().getMCControl().getSubscribeIDMap().containsValue("USD/JPY"));
	}

	@Test
	public void job3ExecutesTradeAndReportsReject() throws Exception {
		send("MC-T1", "USD/JPY", "150.01");
		GwCpTradeResponseInfo fill = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=MC-T1");
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
		assertNotNull(fill.getCpConfirmId());
		assertNotNull(fill.getValueDate());
		assertEquals(0, new BigDecimal("150.01").compareTo(fill.getRate()));
		assertEquals(0, new BigDecimal("250000").compareTo(fill.getAmount()));

		send("MC-T2", "EUR/USD", "1.0850");
		GwCpTradeResponseInfo reject = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=MC-T2");
		assertTrue(reject.toString(), reject.toString().contains("successFlag=false"));
		assertEquals("Not quoted: EUR/USD", reject.getErrorMsg());

		// an order the trade session does not send is answered 1005 and not kept
		FixUtil.setTradeSessionID(new SessionID("FIX.4.2", "JHFMC", "NONE"));
		try {
			send("MC-T9", "USD/JPY", "150.01");
			assertEquals("1005", Inbox.field(trades.next(GwCpTradeResponseInfo.class, "cpCoverId=MC-T9"), "errorCode"));
			assertNull(MCService.getInstance().getMCControl().getRequests("MC-T9"));
		} finally {
			FixUtil.setTradeSessionID(new SessionID("FIX.4.2", "JHFMC", "MCBANKT"));
		}
	}

	@Test
	public void job4ReportsCpStatus() throws Exception {
		Inbox.awaitStatus(status, "MC", true); // both sessions logged on
		Session.lookupSession(new SessionID("FIX.4.2", "MCBANKT", "JHFMC")).logout();
		Inbox.awaitStatus(status, "MC", false);
		// the status goes out before the logout clears the subscriptions
		for (int i = 0; i < 100 && !MCService.getInstance().getMCControl().getSubscribeIDMap().isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertTrue(MCService.getInstance().getMCControl().getSubscribeIDMap().isEmpty());
		Inbox.awaitStatus(status, "MC", true); // the trade session logs on again
		rates.next(CpSpotRateInfo.class, "currencyPair=USD/JPY"); // and it subscribes again
	}

	private static void send(String coverId, String pair, String rate) throws Exception {
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		request.setCpCoverId(coverId);
		request.setCounterpartyId("MC");
		request.setPriceId("P-" + coverId);
		request.setCurrencyPair(pair);
		request.setSide(1);
		request.setAmount("250000");
		request.setRate(rate);
		SimpleSender.getInstance("queue/gwMCOrderRequestQueue").sendMessage(request);
	}
}
