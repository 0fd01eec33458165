package cn.mitavo.jhf.gws.lb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.admin.bean.MarketClosedMessage;
import cn.mitavo.jhf.core.jms.admin.bean.MarketOpenedMessage;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.gws.db.Inbox;
import cn.mitavo.jhf.gws.lb.common.FixUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import quickfix.DefaultMessageFactory;
import quickfix.Message;
import quickfix.MemoryStoreFactory;
import quickfix.SLF4JLogFactory;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.SocketAcceptor;
import quickfix.field.QuoteCancelType;
import quickfix.field.QuoteID;
import quickfix.field.QuoteReqID;
import quickfix.field.QuoteRequestRejectReason;
import quickfix.field.QuoteType;
import quickfix.field.Symbol;
import quickfix.field.Text;
import quickfix.field.TradSesStatus;
import quickfix.field.TradingSessionID;
import quickfix.fix44.QuoteCancel;
import quickfix.fix44.QuoteRequestReject;
import quickfix.fix44.TradingSessionStatus;
import stubs.bank.BankApplication;
import stubs.broker.BrokerStartup;

/**
 * LB jobs against the broker and bank stand-ins, with LBService started in-process as LBStartup
 * starts it (the remote stop runs LBStartup itself); the FX side is played by JMS senders and
 * receivers here, and what the gateway sends the bank is read where the bank receives it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LBJobsTest {

	private static final SessionID BANK = new SessionID("FIX.4.4", "LBBANK", "JHFLB");
	private static SocketAcceptor bank;
	private static final LinkedBlockingQueue<Message> toBank = new LinkedBlockingQueue<Message>();
	private static Inbox rates, trades, quotes, status;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("configPath", "conf/lb");
		System.setProperty("PROCESS_NAME", "LB");
		BrokerStartup.start();
		SessionSettings settings = new SessionSettings(new FileInputStream("stubs/bank/lb.cfg"));
		settings.setString("Bank.QuoteIntervalMs", "200");
		bank = new SocketAcceptor(new BankApplication(settings) {
			public void fromApp(Message msg, SessionID sid) {
				toBank.add(msg);
				super.fromApp(msg, sid);
			}
		}, new MemoryStoreFactory(), settings, new SLF4JLogFactory(settings), new DefaultMessageFactory());
		bank.start();
		rates = new Inbox("topic/gwCounterPartyBCRateTopic");
		trades = new Inbox("topic/gwOrderResponseTopic");
		quotes = new Inbox("topic/gwTimeQuoteResponseTopic");
		status = new Inbox("topic/CPStatusMessageTopic");
		DbSessionFactory.beginTransaction(100);
		DbSessionFactory.commitTransaction(100);
		DbSessionFactory.beginTransaction(300);
		DbSessionFactory.commitTransaction(300);
		LBService.getInstance().startService();
		Inbox.awaitStatus(status, "LB", true);
	}

	@AfterClass
	public static void stop() {
		LBService.getInstance().endService();
		bank.stop();
		for (Inbox i : new Inbox[] { rates, trades, quotes, status }) {
			i.close();
		}
	}

	@Test
	public void job1StreamsBankQuotesAsRates() throws Exception {
		CpSpotRateInfo rate = rates.next(CpSpotRateInfo.class, "currencyPair=USD/JPY");
		assertEquals("LB", rate.getCounterPartyId());
		BigDecimal bid = rate.getBidBandInfo(0).getRate(), ask = rate.getAskBandInfo(0).getRate();
		// bank: mid 150.00, spread 0.02
		assertEquals(0, new BigDecimal("0.02").compareTo(ask.subtract(bid)));
		assertTrue(bid.doubleValue() > 149.97 && ask.doubleValue() < 150.03);
	}

	@Test
	public void job2ExecutesTradeAndReportsBankReject() throws Exception {
		rates.next(CpSpotRateInfo.class, "currencyPair=EUR/USD"); // the gateway holds a EUR/USD quote to hit
		send("LB-T1", "EUR/USD", "250000");
		GwCpTradeResponseInfo fill = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=LB-T1");
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
		assertNotNull(fill.getCpConfirmId());
		assertTrue(fill.getRate().doubleValue() > 1.084 && fill.getRate().doubleValue() < 1.086);

		// above the 5000000 the gateway's quote request asked for: the bank refuses the hit
		send("LB-T2", "EUR/USD", "6000000");
		GwCpTradeResponseInfo reject = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=LB-T2");
		assertTrue(reject.toString(), reject.toString().contains("successFlag=false"));
		assertTrue(reject.getErrorMsg(), reject.getErrorMsg().startsWith("Above quoted size 5000000"));

		// GBP/USD is not subscribed, so no quote is cached: the request is answered, not dropped
		send("LB-T3", "GBP/USD", "250000");
		assertEquals("1005", Inbox.field(trades.next(GwCpTradeResponseInfo.class, "cpCoverId=LB-T3"), "errorCode"));

		// an order the session does not send is answered 1005 and not kept
		FixUtil.setSessionID(new SessionID("FIX.4.4", "JHFLB", "NONE"));
		try {
			send("LB-T9", "EUR/USD", "250000");
			assertEquals("1005", Inbox.field(trades.next(GwCpTradeResponseInfo.class, "cpCoverId=LB-T9"), "errorCode"));
			assertNull(LBService.getInstance().getLBControl().getRequests("LB-T9"));
		} finally {
			FixUtil.setSessionID(new SessionID("FIX.4.4", "JHFLB", "LBBANK"));
		}
	}

	@Test
	public void job3AnswersRfqFromCachedQuote() throws Exception {
		GwQuoteRequestInfo rfq = new GwQuoteRequestInfo();
		rfq.setTimeQuoteId("LB-Q1");
		rfq.setCounterpartyId("LB");
		rfq.setCurrencyPair("USD/JPY");
		rfq.setSide(0);
		rfq.setAmount(new BigDecimal("1000000"));
		SimpleSender.getInstance("queue/gwBcTQRequestQueue").sendMessage(rfq);
		GwQuoteResponseInfo answer = quotes.next(GwQuoteResponseInfo.class, "timeQuoteId=LB-Q1");
		assertTrue(answer.getSuccessFlag());
		assertEquals(0, new BigDecimal("0.02").compareTo(answer.getAskRate().subtract(answer.getBidRate())));

		rfq.setTimeQuoteId("LB-Q2");
		rfq.setCurrencyPair("GBP/USD"); // not subscribed: no cached quote
		SimpleSender.getInstance("queue/gwBcTQRequestQueue").sendMessage(rfq);
		assertEquals("1003", Inbox.field(quotes.next(GwQuoteResponseInfo.class, "timeQuoteId=LB-Q2"), "errorCode"));
	}

	@Test
	public void job4ResubscribesOnCancelAndRetriesRejectToLimit() throws Exception {
		toBank.clear();
		QuoteCancel cancel = new QuoteCancel(new QuoteID("NONE"), new QuoteCancelType(4));
		cancel.set(new QuoteReqID("JHFLBQ_EUR/USD"));
		QuoteCancel.NoQuoteEntries entry = new QuoteCancel.NoQuoteEntries();
		entry.set(new Symbol("EUR/USD"));
		cancel.addGroup(entry);
		Session.lookupSession(BANK).send(cancel);
		assertNotNull(nextToBank("R", "131=JHFLBQ_EUR/USD"));

		// SUBSCRIBERETRY_TIMES=3: three rejects are retried, the fourth only mails
		toBank.clear();
		for (int i = 0; i < 4; i++) {
			QuoteRequestReject reject = new QuoteRequestReject(new QuoteReqID("JHFLBQ_USD/JPY"), new QuoteRequestRejectReason(99));
			QuoteRequestReject.NoRelatedSym sym = new QuoteRequestReject.NoRelatedSym();
			sym.set(new Symbol("USD/JPY"));
			sym.set(new QuoteType(2));
			reject.addGroup(sym);
			reject.set(new Text("busy"));
			Session.lookupSession(BANK).send(reject);
		}
		for (int i = 0; i < 3; i++) {
			assertNotNull(nextToBank("R", "131=JHFLBQ_USD/JPY"));
		}
		assertNull(nextToBank("R", "131=JHFLBQ_USD/JPY"));
	}

	@Test
	public void job5ReportsCpStatusAndFollowsMarketOpenClose() throws Exception {
		Session.lookupSession(BANK).send(new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(3)));
		Inbox.awaitStatus(status, "LB", false);
		// the gateway probes with TR_1, the bank answers open
		assertNotNull(nextToBank("g", "335=JHFLBTR_1"));
		Inbox.awaitStatus(status, "LB", true);

		toBank.clear();
		SimpleSender.getInstance("topic/gwAdminMessageTopic").sendMessage(new MarketClosedMessage());
		assertNotNull(nextToBank("AJ", "694=6"));
		SimpleSender.getInstance("topic/gwAdminMessageTopic").sendMessage(new MarketOpenedMessage());
		assertNotNull(nextToBank("R", "131=JHFLBQ_"));
	}

	@Test(timeout = 120000)
	public void job6StopsOnRemoteCommand() throws Exception {
		LBService.getInstance().endService(); // one gateway session at a time
		File control = new File("target/lb-control");
		Process lb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-DconfigPath=conf/lb", "-DPROCESS_NAME=LB",
				"-DcontrolPath=" + control, "cn.mitavo.jhf.gws.lb.main.LBStartup").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(lb.getInputStream()));
		StringBuilder seen = new StringBuilder();
		try {
			for (String line; (line = out.readLine()) != null;) {
				seen.append(line).append('\n');
				if (line.contains("GW LB as MASTER started up")) {
					new File(control, "cn.mitavo.jhf.gws.lb.main.LBStartup.stop").createNewFile();
				}
			}
			assertEquals(seen.toString(), 1, lb.waitFor());
		} finally {
			lb.destroy();
		}
		assertTrue(seen.toString(), seen.indexOf("Ended LB Service") > seen.indexOf("GW LB as MASTER started up"));
	}

	private static void send(String coverId, String pair, String amount) throws Exception {
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		request.setCpCoverId(coverId);
		request.setCounterpartyId("LB");
		request.setPriceId("P-" + coverId);
		request.setCurrencyPair(pair);
		request.setSide(1);
		request.setAmount(amount);
		request.setRate("1.0900");
		SimpleSender.getInstance("queue/gwBcOrderRequestQueue").sendMessage(request);
	}

	/** The next message of that type the bank received whose text contains text, within 5 s, else null. */
	private static Message nextToBank(String type, String text) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		for (Message m; (m = toBank.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (type.equals(m.getHeader().getString(35)) && m.toString().replace('\u0001', '|').contains(text)) {
				return m;
			}
		}
		return null;
	}
}
