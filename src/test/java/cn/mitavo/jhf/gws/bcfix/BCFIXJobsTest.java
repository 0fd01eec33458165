/*
 * Drives the BC FIX gateway end to end in one JVM. start() points the gateway at its settings and
 * starts the stub broker. It then starts a stub bank acceptor whose fromApp copies every gateway
 * message into toBank, opens Inbox listeners on the rate, trade-response and status topics, and
 * only then starts BCFIXService. Tests act as the bank by sending on the QUOTE session, and as the
 * order side through the BC order queue. They run in name order because state carries over: job1
 * leaves four subscriptions, and job3 closes, reopens and relogs the quote session before job4
 * waits for them again.
 */
package cn.mitavo.jhf.gws.bcfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.gws.bcfix.common.BCFIXProperty;
import cn.mitavo.jhf.gws.bcfix.common.FixUtil;
import cn.mitavo.jhf.gws.db.Inbox;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
import quickfix.field.EmailThreadID;
import quickfix.field.EmailType;
import quickfix.field.OrigTime;
import quickfix.field.QuoteAckStatus;
import quickfix.field.QuoteCancelType;
import quickfix.field.QuoteID;
import quickfix.field.QuoteReqID;
import quickfix.field.Subject;
import quickfix.field.Text;
import quickfix.field.TradSesReqID;
import quickfix.field.TradSesStatus;
import quickfix.field.TradingSessionID;
import quickfix.fix42.Email;
import quickfix.fix42.QuoteAcknowledgement;
import quickfix.fix42.QuoteCancel;
import quickfix.fix42.TradingSessionStatus;
import stubs.bank.BankApplication;
import stubs.broker.BrokerStartup;

/**
 * BC FIX jobs against the broker and bank stand-ins, with BCFIXService started in-process as BCFIXStartup
 * starts it; the bank's own messages (reject, cancel, status, ping) are sent from its sessions here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BCFIXJobsTest {

	/**
	 * The bank acceptor's end of the quote session, looked up with Session.lookupSession whenever
	 * a test sends as the bank.
	 */
	private static final SessionID QUOTE = new SessionID("FIX.4.2", "BCBANKQ", "JHFBC");
	private static SocketAcceptor bank;
	/**
	 * Created in start() before startService so they exist when the first rates and the logon
	 * status go out; closed in stop().
	 */
	private static Inbox rates, trades, status;
	/** what the gateway sent the bank */
	private static LinkedBlockingQueue<Message> toBank = new LinkedBlockingQueue<Message>();

	@BeforeClass
	public static void start() throws Exception {
		// Set first so the gateway reads its settings from conf/bcfix.
		System.setProperty("configPath", "conf/bcfix");
		System.setProperty("PROCESS_NAME", "BCFIX");
		BrokerStartup.start();
		SessionSettings settings = new SessionSettings(new FileInputStream("stubs/bank/bcfix.cfg"));
		// Changes Bank.QuoteIntervalMs only in the loaded settings, not in the cfg file; the same
		// object feeds the application, the acceptor and the log factory.
		settings.setString("Bank.QuoteIntervalMs", "200");
		// Each message is queued before delegating, so the stub bank still answers as
		// BankApplication would while the tests see what the gateway sent.
		bank = new SocketAcceptor(new BankApplication(settings) {
			public void fromApp(Message msg, SessionID sid) {
				toBank.add(msg);
				super.fromApp(msg, sid);
			}
		}, new MemoryStoreFactory(), settings, new SLF4JLogFactory(settings), new DefaultMessageFactory());
		// The acceptor listens before startService, so the gateway's initiator sessions can log on
		// to it.
		bank.start();
		rates = new Inbox("topic/gwCounterPartyBCFixRateTopic");
		trades = new Inbox("topic/gwOrderResponseTopic");
		status = new Inbox("topic/CPStatusMessageTopic");
		BCFIXService.getInstance().startService();
	}

	@AfterClass
	public static void stop() {
		// Reverse of start(): the gateway stops sending first, then the bank, then the inboxes.
		BCFIXService.getInstance().endService();
		bank.stop();
		for (Inbox i : new Inbox[] { rates, trades, status }) {
			i.close();
		}
	}

	@Test
	public void job1StreamsBankQuotesAfterStatusRequest() throws Exception {
		// the bank sends h only in answer to the gateway's status request
		Message g = fromGateway("g", "JHFBC QUPTE");
		// Tag 335 is TradSesReqID; status() puts the same value on the bank's TradingSessionStatus
		// messages.
		assertEquals("JHFBC QUPTE", g.getString(335));
		CpSpotRateInfo rate = rates.next(CpSpotRateInfo.class, "currencyPair=USD/JPY");
		assertEquals("BC", rate.getCounterPartyId());
		assertTrue(rate.getFxPriceId(), rate.getFxPriceId().contains("BCPD"));
		BigDecimal bid = rate.getBidBandInfo(0).getRate(), ask = rate.getAskBandInfo(0).getRate();
		// compareTo rather than equals, because BigDecimal.equals also compares scale, so 0.020
		// would not equal 0.02.
		assertEquals(0, new BigDecimal("0.02").compareTo(ask.subtract(bid)));
		assertTrue(bid.doubleValue() > 149.97 && ask.doubleValue() < 150.03);
		// Called here so job2 onward start only once both pairs have their subscription ids.
		awaitSubscriptions();
	}

	@Test
	public void job2ExecutesTradeAndReportsReject() throws Exception {
		send("BC-T1", "EUR/USD");
		GwCpTradeResponseInfo fill = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=BC-T1");
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
		assertNotNull(fill.getCpConfirmId());
		// Rate and amount are the ones send() put in the request, compared by value.
		assertEquals(0, new BigDecimal("1.0850").compareTo(fill.getRate()));
		assertEquals(0, new BigDecimal("250000").compareTo(fill.getAmount()));

		send("BC-T2", "NZD/CHF");
		GwCpTradeResponseInfo reject = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=BC-T2");
		assertTrue(reject.toString(), reject.toString().contains("successFlag=false"));
		assertEquals("Not quoted: NZD/CHF", reject.getErrorMsg());

		// an order the trade session does not send is answered 1005 and not kept
		FixUtil.setTradeSessionID(new SessionID("FIX.4.2", "JHFBC", "NONE"));
		// The finally restores the BCBANKT trade session even when an assertion fails, since job3
		// still trades on it.
		try {
			send("BC-T9", "EUR/USD");
			assertEquals("1005", Inbox.field(trades.next(GwCpTradeResponseInfo.class, "cpCoverId=BC-T9"), "errorCode"));
			assertNull(BCFIXService.getInstance().getBCFIXControl().getRequests("BC-T9"));
		} finally {
			FixUtil.setTradeSessionID(new SessionID("FIX.4.2", "JHFBC", "BCBANKT"));
		}
	}

	@Test
	public void job3ReportsCpStatusAndCancelsQuotesOnClose() throws Exception {
		Inbox.awaitStatus(status, "BC", true); // logon
		// TradSesStatus 3 is Closed in FIX 4.2.
		Session.lookupSession(QUOTE).send(status(3));
		Inbox.awaitStatus(status, "BC", false);
		// one QuoteCancel per subscription, and the bank's streams stop
		assertNotNull(fromGateway("Z", null));
		// The pause lets rates already in flight land before clear(), so the 1.5 s poll only sees
		// rates published after the close.
		Thread.sleep(1000);
		rates.clear();
		assertNull(rates.poll(1500));
		// trades while closed are answered 1001
		send("BC-T3", "EUR/USD");
		GwCpTradeResponseInfo closed = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=BC-T3");
		assertTrue(closed.toString(), closed.toString().contains("errorCode=1001"));

		// Status 2 is Open; running status returns and rates flow again, checked on EUR/USD.
		Session.lookupSession(QUOTE).send(status(2));
		Inbox.awaitStatus(status, "BC", true);
		rates.next(CpSpotRateInfo.class, "currencyPair=EUR/USD");
		// Logging out the bank side drops the session; the final wait leaves it logged on again
		// for job4.
		Session.lookupSession(QUOTE).logout();
		Inbox.awaitStatus(status, "BC", false);
		Inbox.awaitStatus(status, "BC", true); // the initiator logs on again
	}

	@Test
	public void job4KeepsSubscriptionsAliveAndAnswersPing() throws Exception {
		// job3's logout and logon rebuilt the subscriptions, so all four are awaited again before
		// any is rejected.
		awaitSubscriptions();
		// a rejected QuoteRequest is retried under a new id, up to SUBSCRIBERETRY_TIMES times
		String id = awaitId("USD/JPY", true);
		// Drops requests queued earlier so nextRequest only inspects what the gateway sends after
		// these rejections.
		toBank.clear();
		// Each of the SUB_COUNT rejections must bring a QuoteRequest under a new QuoteReqID (tag
		// 131). With SUB_COUNT 3, rejections 1 to 3 are retried and the fourth, below the loop,
		// leaves no id for USD/JPY.
		for (int i = 0; i < BCFIXProperty.SUB_COUNT; i++) {
			reject(id);
			id = nextRequest(id, "USD/JPY").getString(131);
		}
		reject(id);
		assertNull(awaitId("USD/JPY", false));

		// a cancelled subscription is requested again, and so is the new one when it is cancelled
		id = awaitId("EUR/USD", true);
		// Two rounds show that a re-requested subscription is itself re-requested after its own
		// cancel.
		for (int i = 0; i < 2; i++) {
			cancel(id, "EUR/USD");
			id = nextRequest(id, "EUR/USD").getString(131);
		}

		// EmailType '0' is New in FIX 4.2.
		Email ping = new Email(new EmailThreadID("T7"), new EmailType('0'), new Subject("APPLICATION PING"));
		ping.set(new OrigTime(new Date()));
		Email.LinesOfText line = new Email.LinesOfText();
		line.set(new Text("are you there"));
		ping.addGroup(line);
		Session.lookupSession(QUOTE).send(ping);
		Message reply = fromGateway("C", "APPLICATION PING REPLY");
		// The reply keeps the thread id (tag 164), has EmailType (tag 94) '1', Reply, and echoes
		// the text (tag 58) in its first LinesOfText group (tag 33).
		assertEquals("T7", reply.getString(164));
		assertEquals('1', reply.getChar(94));
		assertEquals("are you there", reply.getGroups(33).get(0).getString(58));
	}

	/**
	 * Builds a TradingSessionStatus for session FX carrying the TradSesReqID the gateway used on
	 * its request; 2 means Open, 3 Closed.
	 */
	private static TradingSessionStatus status(int value) {
		TradingSessionStatus h = new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(value));
		h.set(new TradSesReqID("JHFBC QUPTE"));
		return h;
	}

	/**
	 * QuoteAckStatus 5 is Rejected; the QuoteReqID names the subscription being refused.
	 */
	private static void reject(String id) {
		QuoteAcknowledgement b = new QuoteAcknowledgement(new QuoteAckStatus(5));
		b.set(new QuoteReqID(id));
		b.set(new Text("no price"));
		Session.lookupSession(QUOTE).send(b);
	}

	/**
	 * QuoteCancelType 1 cancels for the symbols in the NoQuoteEntries group; QuoteID X only fills
	 * the required field.
	 */
	private static void cancel(String id, String pair) {
		QuoteCancel z = new QuoteCancel(new QuoteID("X"), new QuoteCancelType(1));
		z.set(new QuoteReqID(id));
		QuoteCancel.NoQuoteEntries entry = new QuoteCancel.NoQuoteEntries();
		entry.set(new quickfix.field.Symbol(pair));
		z.addGroup(entry);
		Session.lookupSession(QUOTE).send(z);
	}

	/** Both pairs subscribed at logon and again on the answer to the status request. */
	private static void awaitSubscriptions() throws Exception {
		// Polls the map's size every 50 ms for up to 100 rounds, about 5 s, then asserts exactly
		// four, so a fifth entry fails as well as a shortfall.
		Map<String, String> ids = BCFIXService.getInstance().getBCFIXControl().getSubscribeIDMap();
		for (int i = 0; i < 100 && ids.size() < 4; i++) {
			Thread.sleep(50);
		}
		assertEquals(4, ids.size());
	}

	/** The next QuoteRequest for the pair under another id than old. */
	private static Message nextRequest(String old, String pair) throws Exception {
		// Requests still carrying the old id are skipped, so a resend under the same id does not
		// count as a retry; each fromGateway call has its own 15 s.
		Message r;
		do {
			r = fromGateway("R", pair);
		} while (old.equals(r.getString(131)));
		return r;
	}

	/** Within 5 s, an id the gateway keeps for the pair (kept) or none (null). */
	private static String awaitId(String pair, boolean kept) throws Exception {
		// Ends early once the presence of an id matches kept; the final idOf is returned either
		// way, so a timeout shows in the caller's assertion.
		for (int i = 0; i < 100 && (idOf(pair) != null) != kept; i++) {
			Thread.sleep(50);
		}
		return idOf(pair);
	}

	/** One QuoteReqID the gateway keeps for the pair, or null. */
	private static String idOf(String pair) {
		// Keyed by QuoteReqID with the pair as value; the first match in the map's iteration order
		// is returned.
		for (Map.Entry<String, String> e : BCFIXService.getInstance().getBCFIXControl().getSubscribeIDMap().entrySet()) {
			if (pair.equals(e.getValue())) {
				return e.getKey();
			}
		}
		return null;
	}

	/** The next message of that type the gateway sent the bank whose text contains text, within 15 s. */
	private static Message fromGateway(String type, String text) throws Exception {
		// The deadline is fixed once, so non-matching messages use up the same 15 s and are
		// dropped from toBank.
		long end = System.currentTimeMillis() + 15000;
		for (Message m; (m = toBank.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			// Type is the header's MsgType (tag 35); text is searched in the whole tag=value
			// string.
			if (type.equals(m.getHeader().getString(35)) && (text == null || m.toString().contains(text))) {
				return m;
			}
		}
		throw new AssertionError("no " + type + " with " + text);
	}

	/**
	 * Side -1, 250000 at 1.0850, price id "P-" plus the cover id, on the BC order queue.
	 */
	private static void send(String coverId, String pair) throws Exception {
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		request.setCpCoverId(coverId);
		request.setCounterpartyId("BC");
		request.setPriceId("P-" + coverId);
		request.setCurrencyPair(pair);
		request.setSide(-1);
		request.setAmount("250000");
		request.setRate("1.0850");
		request.setValueDate("20261221");
		SimpleSender.getInstance("queue/gwBCFixOrderRequestQueue").sendMessage(request);
	}
}
