package cn.mitavo.jhf.gws.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.db.Inbox;
import cn.mitavo.jhf.gws.sa.common.FixUtil;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import quickfix.DefaultMessageFactory;
import quickfix.MemoryStoreFactory;
import quickfix.Message;
import quickfix.SLF4JLogFactory;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.SocketAcceptor;
import quickfix.field.TradSesStatus;
import quickfix.field.TradingSessionID;
import quickfix.fix43.TradingSessionStatus;
import stubs.bank.BankApplication;
import stubs.broker.BrokerStartup;

/**
 * SA jobs against the broker and bank stand-ins, with SAService started in-process as SAStartup
 * starts it; the bank quotes no GBP/USD here, so that pair's subscription is rejected.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SAJobsTest {

	private static final SessionID QUOTE = new SessionID("FIX.4.3", "SABANKQ", "JHFSA");
	private static SocketAcceptor bank;
	private static Inbox rates, trades, quotes, status;
	/** the symbol of each QuoteRequest the bank received */
	private static final List<String> requested = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("configPath", "conf/sa");
		System.setProperty("PROCESS_NAME", "SA");
		BrokerStartup.start();
		SessionSettings settings = new SessionSettings(new FileInputStream("stubs/bank/sa.cfg"));
		settings.setString("SocketAcceptPort", PropertiesLoader.getProperties("GwSAConfig.properties")
				.getProperty("SocketConnectPort"));
		settings.setString("Bank.StatusDelayMs", "3000");
		settings.getDefaultProperties().remove("Bank.Price.GBP/USD");
		bank = new SocketAcceptor(new BankApplication(settings) {
			public void fromApp(Message msg, SessionID sid) {
				String text = msg.toString();
				if (text.contains("\u000135=R\u0001")) {
					requested.add(text.replaceAll(".*\u000155=([^\u0001]*)\u0001.*", "$1"));
				}
				super.fromApp(msg, sid);
			}
		}, new MemoryStoreFactory(), settings, new SLF4JLogFactory(settings), new DefaultMessageFactory());
		bank.start();
		rates = new Inbox("topic/gwCounterPartySARateTopic");
		trades = new Inbox("topic/gwOrderResponseTopic");
		quotes = new Inbox("topic/gwTimeQuoteResponseTopic");
		status = new Inbox("topic/CPStatusMessageTopic");
		SAService.getInstance().startService();
	}

	@AfterClass
	public static void stop() {
		SAService.getInstance().endService();
		bank.stop();
		for (Inbox inbox : Arrays.asList(rates, trades, quotes, status)) {
			inbox.close();
		}
	}

	@Test
	public void job1StreamsQuotesAsRates() throws Exception {
		CpSpotRateInfo rate = rates.next(CpSpotRateInfo.class, "currencyPair=USD/JPY");
		assertEquals("SA", rate.getCounterPartyId());
		BigDecimal bid = rate.getBidBandInfo(0).getRate(), ask = rate.getAskBandInfo(0).getRate();
		// bank: mid 150.00, spread 0.02; quoted size = the subscribed UPPER_AMOUNT
		assertEquals(0, new BigDecimal("0.02").compareTo(ask.subtract(bid)));
		assertTrue(bid.doubleValue() > 149.97 && ask.doubleValue() < 150.03);
		assertEquals(0, new BigDecimal("5000000").compareTo(rate.getAskBandInfo(0).getContractUpperAmount()));
	}

	@Test
	public void job2ExecutesTradeAndAnswersRejects() throws Exception {
		rates.next(CpSpotRateInfo.class, "currencyPair=EUR/USD");
		send("SA-T1", "EUR/USD", 1, "250000", "1.0860");
		GwCpTradeResponseInfo fill = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=SA-T1");
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
		assertNotNull(fill.getCpConfirmId());
		assertNotNull(fill.getValueDate());
		assertEquals(0, new BigDecimal("1.0860").compareTo(fill.getRate()));
		assertTrue("newest quote id", fill.getPriceId().startsWith("Q"));

		// above the quoted 5000000: the bank rejects
		send("SA-T2", "EUR/USD", 1, "6000000", "1.0860");
		GwCpTradeResponseInfo reject = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=SA-T2");
		assertEquals("TradeError", Inbox.field(reject, "errorCode"));
		assertEquals("Above quoted size 5000000", reject.getErrorMsg());

		// a sell above the bid is not sent: the quote is invalid
		send("SA-T3", "USD/JPY", -1, "100000", "151.00");
		assertEquals("1006", Inbox.field(trades.next(GwCpTradeResponseInfo.class, "cpCoverId=SA-T3"), "errorCode"));

		// no quote is cached for GBP/USD: the request is answered, not dropped
		send("SA-T5", "GBP/USD", 1, "100000", "1.2700");
		assertEquals("1003", Inbox.field(trades.next(GwCpTradeResponseInfo.class, "cpCoverId=SA-T5"), "errorCode"));

		// an order the trade session does not send is answered 1005 and not kept
		FixUtil.setTradeSessionID(new SessionID("FIX.4.3", "JHFSA", "NONE"));
		try {
			send("SA-T9", "EUR/USD", 1, "250000", "1.0860");
			assertEquals("1005", Inbox.field(trades.next(GwCpTradeResponseInfo.class, "cpCoverId=SA-T9"), "errorCode"));
			assertNull(SAService.getInstance().getSAControl().getRequests("SA-T9"));
		} finally {
			FixUtil.setTradeSessionID(new SessionID("FIX.4.3", "JHFSA", "SABANKT"));
		}
	}

	@Test
	public void job3AnswersRfqWithBankQuote() throws Exception {
		GwQuoteRequestInfo request = new GwQuoteRequestInfo();
		request.setTimeQuoteId("TQ-1");
		request.setCounterpartyId("SA");
		request.setCurrencyPair("USD/JPY");
		request.setSide(1);
		request.setAmount(new BigDecimal("2000000"));
		SimpleSender.getInstance("queue/gwSATQRequestQueue").sendMessage(request);
		GwQuoteResponseInfo response = quotes.next(GwQuoteResponseInfo.class, "timeQuoteId=TQ-1");
		assertTrue(response.toString(), response.getSuccessFlag());
		assertTrue(response.getAskRate().doubleValue() > 149.99 && response.getAskRate().doubleValue() < 150.03);
		assertEquals(0, response.getAskRate().multiply(new BigDecimal("2000000")).compareTo((BigDecimal) Inbox.field(response, "counterAmountAsk")));
		assertNotNull(Inbox.field(response, "valueDate"));
		assertNull(response.getBidRate());
	}

	@Test
	public void job4ReportsCpStatus() throws Exception {
		Inbox.awaitStatus(status, "SA", true); // both sessions logged on
		Session.lookupSession(QUOTE).send(new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(5)));
		Inbox.awaitStatus(status, "SA", false);
		send("SA-T4", "EUR/USD", 1, "250000", "1.0860");
		assertEquals("1001", Inbox.field(trades.next(GwCpTradeResponseInfo.class, "cpCoverId=SA-T4"), "errorCode"));
		// the gateway's TradingSessionStatusRequest is answered "open" by the bank
		Inbox.awaitStatus(status, "SA", true);
		Session.lookupSession(QUOTE).logout();
		Inbox.awaitStatus(status, "SA", false);
		Inbox.awaitStatus(status, "SA", true); // the initiator logs on again
	}

	@Test
	public void job5RetriesRejectedSubscriptions() throws Exception {
		// each reject is retried SUBSCRIBERETRY_TIMES (2) times, then the pair waits for the timer
		assertTrue(Inbox.await(count("GBP/USD", 3)));
		Thread.sleep(1000);
		final int gbp = Collections.frequency(requested, "GBP/USD");
		final int eur = Collections.frequency(requested, "EUR/USD");
		SASubscribeTimer timer = new SASubscribeTimer();
		timer.startUp();
		try {
			assertTrue(Inbox.await(count("GBP/USD", gbp + 3)));
			Thread.sleep(500);
			assertEquals(gbp + 3, Collections.frequency(requested, "GBP/USD"));
			assertEquals(eur, Collections.frequency(requested, "EUR/USD"));
		} finally {
			timer.close();
		}
	}

	@Test
	public void job6RunsScheduledJobs() throws Exception {
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		assertTrue(Arrays.asList(scheduler.getJobGroupNames()).containsAll(
				Arrays.asList("Subscribe", "RFQ", "LogOut", "SAXOSeason")));
		// RFQ for the upper amount plus one million, answered on the trade session
		scheduler.triggerJob("RFQ", "RFQ");
		rates.next(CpSpotRateInfo.class, "contractUpperAmount=6000000");
		int eur = Collections.frequency(requested, "EUR/USD");
		scheduler.triggerJob("Subscribe", "Subscribe");
		assertTrue(Inbox.await(count("EUR/USD", eur + 1)));
		scheduler.triggerJob("LogOut", "LogOut");
		Inbox.awaitStatus(status, "SA", false);
		Inbox.awaitStatus(status, "SA", true);
	}

	private static Callable<Boolean> count(final String symbol, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return Collections.frequency(requested, symbol) >= n;
			}
		};
	}

	private static void send(String coverId, String pair, int side, String amount, String rate) throws Exception {
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		request.setCpCoverId(coverId);
		request.setCounterpartyId("SA");
		request.setPriceId("P-" + coverId);
		request.setCurrencyPair(pair);
		request.setSide(side);
		request.setAmount(amount);
		request.setRate(rate);
		SimpleSender.getInstance("queue/gwSAOrderRequestQueue").sendMessage(request);
	}
}
