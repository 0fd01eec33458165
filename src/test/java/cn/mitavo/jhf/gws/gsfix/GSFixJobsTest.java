package cn.mitavo.jhf.gws.gsfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import cn.mitavo.jhf.gws.gsfix.common.FixUtil;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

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
import quickfix.field.QuoteCancelType;
import quickfix.field.QuoteID;
import quickfix.field.QuoteReqID;
import quickfix.fix44.QuoteCancel;
import stubs.bank.BankApplication;
import stubs.broker.BrokerStartup;

/**
 * GS FIX jobs against the broker and bank stand-ins, with GSService started in-process as GSStartup
 * starts it; the bank quotes no GBP/USD here, so that pair's subscription is rejected.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GSFixJobsTest {

	private static final SessionID QUOTE = new SessionID("FIX.4.4", "GSBANKQ", "JHFGS");
	private static final SessionID TRADE = new SessionID("FIX.4.4", "GSBANKT", "JHFGS");
	private static SocketAcceptor bank;
	private static Inbox rates, trades, quotes, status;
	/** "symbol request-id" of each QuoteRequest the bank received */
	private static final List<String> requested = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("configPath", "conf/gsfix");
		System.setProperty("PROCESS_NAME", "GSFIX");
		BrokerStartup.start();
		SessionSettings settings = new SessionSettings(new FileInputStream("stubs/bank/gsfix.cfg"));
		settings.setString("SocketAcceptPort", PropertiesLoader.getProperties("GwGSFixConfig.properties")
				.getProperty("SocketConnectPort"));
		settings.getDefaultProperties().remove("Bank.Price.GBP/USD");
		bank = new SocketAcceptor(new BankApplication(settings) {
			public void fromApp(Message msg, SessionID sid) {
				String text = msg.toString();
				if (text.contains("\u000135=R\u0001")) {
					requested.add(text.replaceAll(".*\u000155=([^\u0001]*)\u0001.*", "$1") + " "
							+ text.replaceAll(".*\u0001131=([^\u0001]*)\u0001.*", "$1"));
				}
				super.fromApp(msg, sid);
			}
		}, new MemoryStoreFactory(), settings, new SLF4JLogFactory(settings), new DefaultMessageFactory());
		bank.start();
		rates = new Inbox("topic/gwCounterPartyGSRateTopic");
		trades = new Inbox("topic/gwOrderResponseTopic");
		quotes = new Inbox("topic/gwTimeQuoteResponseTopic");
		status = new Inbox("topic/CPStatusMessageTopic");
		GSService.getInstance().startService();
	}

	@AfterClass
	public static void stop() {
		GSService.getInstance().endService();
		bank.stop();
		for (Inbox inbox : Arrays.asList(rates, trades, quotes, status)) {
			inbox.close();
		}
	}

	@Test
	public void job1StreamsOneSidedQuotesAndRetriesRejects() throws Exception {
		CpSpotRateInfo rate = rates.next(CpSpotRateInfo.class, "currencyPair=USD/JPY");
		assertEquals("GS", rate.getCounterPartyId());
		BigDecimal bid = rate.getBidBandInfo(0).getRate(), ask = rate.getAskBandInfo(0).getRate();
		// bank: mid 150.00, spread 0.02; the bid and the offer come in quotes of their own
		assertEquals(0, new BigDecimal("0.02").compareTo(ask.subtract(bid)));
		assertFalse(rate.getBidBandInfo(0).getPriceId().equals(rate.getAskBandInfo(0).getPriceId()));
		// GBP/USD is rejected in the MassQuoteAcknowledgement and asked again SUBSCRIBERETRY_TIMES (2) times
		assertTrue(Inbox.await(requests("GBP/USD", 3)));
		Thread.sleep(500);
		assertEquals(3, count("GBP/USD"));
	}

	@Test
	public void job2QuoteCancelReRequestsThePair() throws Exception {
		rates.next(CpSpotRateInfo.class, "currencyPair=EUR/USD");
		for (int i = 0; i < 2; i++) {
			int n = count("EUR/USD");
			cancel(lastRequest("EUR/USD"));
			assertTrue(Inbox.await(requests("EUR/USD", n + 1)));
		}
		rates.next(CpSpotRateInfo.class, "currencyPair=EUR/USD");
	}

	@Test
	public void job3ExecutesTradeAndAnswersRejects() throws Exception {
		rates.next(CpSpotRateInfo.class, "currencyPair=EUR/USD");
		send("GS-T1", "EUR/USD", 1, "500000", "1.0860");
		GwCpTradeResponseInfo fill = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=GS-T1");
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
		assertNotNull(fill.getCpConfirmId());
		assertNotNull(fill.getValueDate());
		// filled at the bank's offer, which the request's 1.0860 covers
		assertTrue(fill.toString(), fill.getRate().doubleValue() >= 1.0850 && fill.getRate().doubleValue() <= 1.0852);

		// above the quoted 1000000: the bank rejects
		send("GS-T2", "EUR/USD", -1, "2000000", "1.0840");
		GwCpTradeResponseInfo reject = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=GS-T2");
		assertEquals("TradeError", Inbox.field(reject, "errorCode"));
		assertEquals("Above quoted size 1000000", reject.getErrorMsg());

		// a buy below the offer is not sent: the quote is invalid
		send("GS-T3", "EUR/USD", 1, "100000", "1.0000");
		assertEquals("1006", Inbox.field(trades.next(GwCpTradeResponseInfo.class, "cpCoverId=GS-T3"), "errorCode"));

		// an order the trade session does not send is answered 1005 and not kept
		FixUtil.setTradeSessionID(new SessionID("FIX.4.4", "JHFGS", "NONE"));
		try {
			send("GS-T9", "EUR/USD", 1, "500000", "1.0860");
			assertEquals("1005", Inbox.field(trades.next(GwCpTradeResponseInfo.class, "cpCoverId=GS-T9"), "errorCode"));
			assertNull(GSService.getInstance().getGSControl().getRequests("GS-T9"));
		} finally {
			FixUtil.setTradeSessionID(new SessionID("FIX.4.4", "JHFGS", "GSBANKT"));
		}
	}

	@Test
	public void job4AnswersRfqFromStreamedQuotes() throws Exception {
		rates.next(CpSpotRateInfo.class, "currencyPair=USD/JPY");
		rfq("GQ-1", "USD/JPY");
		GwQuoteResponseInfo response = quotes.next(GwQuoteResponseInfo.class, "timeQuoteId=GQ-1");
		assertTrue(response.toString(), response.getSuccessFlag());
		assertEquals(0, new BigDecimal("0.02").compareTo(response.getAskRate().subtract(response.getBidRate())));
		assertEquals(0, response.getBidRate().multiply(new BigDecimal("1000000"))
				.compareTo((BigDecimal) Inbox.field(response, "counterAmountBid")));
		// no quote for GBP/USD: expired or not found
		rfq("GQ-2", "GBP/USD");
		assertEquals("1003", Inbox.field(quotes.next(GwQuoteResponseInfo.class, "timeQuoteId=GQ-2"), "errorCode"));
	}

	@Test
	public void job5ReportsCpStatus() throws Exception {
		Inbox.awaitStatus(status, "GS", true); // both sessions logged on
		Session.lookupSession(TRADE).logout();
		Inbox.awaitStatus(status, "GS", false); // the first logout
		Inbox.awaitStatus(status, "GS", true); // the trade session logs on again
		GSService.getInstance().endService();
		Inbox.awaitStatus(status, "GS", false);
	}

	private static int count(String symbol) {
		int n = 0;
		for (String r : requested) {
			n += r.startsWith(symbol + " ") ? 1 : 0;
		}
		return n;
	}

	private static String lastRequest(String symbol) {
		String id = null;
		for (String r : requested) {
			id = r.startsWith(symbol + " ") ? r.substring(symbol.length() + 1) : id;
		}
		return id;
	}

	private static Callable<Boolean> requests(final String symbol, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return count(symbol) >= n;
			}
		};
	}

	private static void cancel(String quoteReqId) {
		QuoteCancel cancel = new QuoteCancel(new QuoteID(quoteReqId), new QuoteCancelType(QuoteCancelType.CANCEL_FOR_SYMBOL));
		cancel.set(new QuoteReqID(quoteReqId));
		Session.lookupSession(QUOTE).send(cancel);
	}

	private static void send(String coverId, String pair, int side, String amount, String rate) throws Exception {
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		request.setCpCoverId(coverId);
		request.setCounterpartyId("GS");
		request.setPriceId("P-" + coverId);
		request.setCurrencyPair(pair);
		request.setSide(side);
		request.setAmount(amount);
		request.setRate(rate);
		SimpleSender.getInstance("queue/gwGSFixOrderRequestQueue").sendMessage(request);
	}

	private static void rfq(String id, String pair) throws Exception {
		GwQuoteRequestInfo request = new GwQuoteRequestInfo();
		request.setTimeQuoteId(id);
		request.setCounterpartyId("GS");
		request.setCurrencyPair(pair);
		request.setSide(0);
		request.setAmount(new BigDecimal("1000000"));
		SimpleSender.getInstance("queue/gwGSFixTQRequestQueue").sendMessage(request);
	}
}
