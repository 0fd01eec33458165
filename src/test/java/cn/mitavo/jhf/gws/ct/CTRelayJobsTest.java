/*
 * Drives the CT gateway end to end through CTRelayFixture, which is started once for the whole
 * class. Requests go out with send, answers are read from response topics through Inbox, and
 * gateway state is checked on the CTMessageKeeper that CTService holds. The bank side is observed
 * through the fixture's bankReceived list of FIX messages. The upkeep test injects FIX messages on
 * the BANK_QUOTE session and polls keeper state with await until the expected subscription ids,
 * retry counts and connect flag appear. All tests share one gateway and one set of bank sessions,
 * so state left behind by one test is seen by the next.
 */
package cn.mitavo.jhf.gws.ct;

import static cn.mitavo.jhf.gws.quickfix.CTRelayFixture.BANK_QUOTE;
import static cn.mitavo.jhf.gws.quickfix.CTRelayFixture.await;
import static cn.mitavo.jhf.gws.quickfix.CTRelayFixture.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.gws.ct.common.CTMessageKeeper;
import cn.mitavo.jhf.gws.db.Inbox;
import cn.mitavo.jhf.gws.quickfix.CTRelayFixture;
import cn.mitavo.jhf.gws.quickfix.common.QuickfixMessageKeeper;

import java.math.BigDecimal;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.junit.BeforeClass;
import org.junit.Test;

import quickfix.Message;
import quickfix.Session;
import quickfix.field.QuoteCancelType;
import quickfix.field.QuoteID;
import quickfix.field.QuoteReqID;
import quickfix.field.QuoteRequestRejectReason;
import quickfix.field.Symbol;
import quickfix.field.Text;
import quickfix.field.TradSesStatus;
import quickfix.field.TradingSessionID;
import quickfix.fix44.Heartbeat;
import quickfix.fix44.QuoteCancel;
import quickfix.fix44.QuoteRequestReject;
import quickfix.fix44.TradingSessionStatus;

/**
 * CT gateway jobs through the quickfix relay and the stand-in bank: rates, trades, RFQ quotes, and
 * subscription upkeep, CP status and heartbeats.
 */
public class CTRelayJobsTest {

	/**
	 * The pair used by every trade, RFQ and subscription check; nextRate discards rates for other
	 * pairs until this one arrives.
	 */
	private static final String PAIR = "EUR/USD";

	@BeforeClass
	public static void startAll() throws Exception {
		// Runs once per class, so subscription ids, the connect flag and the UDP sessions carry
		// over between tests.
		CTRelayFixture.start();
	}

	@Test
	public void openSessionStreamsBankQuotesToRateTopic() throws Exception {
		Inbox rates = new Inbox("topic/gwCounterPartyCTRateTopic");
		// Takes the first rate of any pair within 20 s; if nothing arrives, poll returns null and
		// the next line throws.
		CpSpotRateInfo rate = (CpSpotRateInfo) rates.poll(20000);
		assertEquals("CT", rate.getCounterPartyId());
		// A locked quote, with ask equal to bid, is accepted here.
		assertTrue(rate.getAskBandInfo(0).getRate().compareTo(rate.getBidBandInfo(0).getRate()) >= 0);
		// Maps the rate's pair to its current QuoteReqID and requires the bank to have seen a
		// QuoteRequest under that id, which ties the rate to a live subscription.
		assertTrue(bankRequests(CTService.getInstance().getCTControl().getSubscribeIDMap().get(
				rate.getCurrencyPair())) > 0);
	}

	@Test
	public void tradeIsFilledAndBankRejectGivesError() throws Exception {
		Inbox rates = new Inbox("topic/gwCounterPartyCTRateTopic");
		Inbox responses = new Inbox("topic/gwOrderResponseTopic");
		// Both trades below use this EUR/USD quote's top ask band.
		CpSpotRateInfo rate = nextRate(rates);

		GwCpTradeResponseInfo filled = trade(responses, rate, "100000");
		assertNull(filled.getErrorMsg());
		assertNotNull(filled.getCpConfirmId());
		// Uses compareTo rather than equals, so a returned amount of 100000.00 still passes.
		assertEquals(0, new BigDecimal("100000").compareTo(filled.getAmount()));

		// over the quoted size: the bank rejects it
		GwCpTradeResponseInfo rejected = trade(responses, rate, "50000000");
		// The rejected trade comes back on the same topic, matched by cover id inside trade, with
		// an error and no confirm id.
		assertNull(rejected.getCpConfirmId());
		assertNotNull(rejected.getErrorMsg());
	}

	@Test
	public void rfqIsAnsweredFromCachedQuote() throws Exception {
		// Waits for an EUR/USD rate so the gateway has a quote cached before the RFQ arrives; the
		// Inbox itself is not used again.
		nextRate(new Inbox("topic/gwCounterPartyCTRateTopic"));
		Inbox responses = new Inbox("topic/gwTimeQuoteResponseTopic");
		GwQuoteRequestInfo request = new GwQuoteRequestInfo();
		// nanoTime makes the id unique, so the response can be matched to this request.
		request.setTimeQuoteId("TQ" + System.nanoTime());
		request.setCounterpartyId("CT");
		request.setCurrencyPair(PAIR);
		request.setSide(1);
		request.setAmount(new BigDecimal("100000"));
		send("queue/gwCTTQRequestQueue", request);

		GwQuoteResponseInfo response = (GwQuoteResponseInfo) responses.poll(20000);
		assertEquals(request.getTimeQuoteId(), response.getTimeQuoteId());
		// On failure, the assertion message is the response's error text.
		assertTrue(response.getErrorMsg(), response.getSuccessFlag());
		assertTrue(response.getAskRate().signum() > 0);
	}

	@Test
	public void subscriptionUpkeepStatusAndHeartbeats() throws Exception {
		// The steps below run in sequence on the same keeper: resubscribe, retry, heartbeats, then
		// a status round trip.
		final CTMessageKeeper keeper = CTService.getInstance().getCTControl();
		// Starts from a connected gateway, so an earlier test that left it disconnected cannot
		// skew the steps.
		assertTrue(await(connected(true)));

		// QuoteCancel UNSUBSCRIBE: subscribed again under a new QuoteReqID
		final String oldId = keeper.getSubscribeIDMap().get(PAIR);
		// A single NoQuoteEntries group names the pair, so only that pair's subscription has to be
		// renewed.
		QuoteCancel cancel = new QuoteCancel();
		cancel.set(new QuoteID("UNSUBSCRIBE"));
		cancel.set(new QuoteCancelType(1));
		QuoteCancel.NoQuoteEntries entry = new QuoteCancel.NoQuoteEntries();
		entry.set(new Symbol(PAIR));
		cancel.addGroup(entry);
		// Sent from the bank's quote session, so the gateway receives it as a bank message.
		Session.sendToTarget(cancel, BANK_QUOTE);
		assertTrue(await(new Callable<Boolean>() {
			public Boolean call() {
				String id = keeper.getSubscribeIDMap().get(PAIR);
				// The new id must differ from the old one and have exactly one QuoteRequest,
				// meaning one fresh subscription and no duplicates.
				return !id.equals(oldId) && bankRequests(id) == 1;
			}
		}));

		// QuoteRequestReject: retried with the same QuoteReqID
		final String id = keeper.getSubscribeIDMap().get(PAIR);
		// The reject refers to the id the gateway now holds for the pair.
		QuoteRequestReject reject = new QuoteRequestReject();
		reject.set(new QuoteReqID(id));
		reject.set(new QuoteRequestRejectReason(99));
		reject.set(new Text("test reject"));
		QuoteRequestReject.NoRelatedSym sym = new QuoteRequestReject.NoRelatedSym();
		sym.set(new Symbol(PAIR));
		reject.addGroup(sym);
		Session.sendToTarget(reject, BANK_QUOTE);
		assertTrue(await(new Callable<Boolean>() {
			public Boolean call() {
				// Two requests under the same id are the original subscription plus one retry, and
				// the keeper has recorded one retry for the pair.
				return bankRequests(id) == 2 && keeper.getSubscribeRetryMap().get(PAIR) == 1;
			}
		}));

		// heartbeats both ways over UDP
		AtomicInteger toRelay = countHeartbeats(QuickfixMessageKeeper.udpSessionTable.values().iterator().next());
		// Takes the first UDP session from each keeper's static table and counts the heartbeats
		// that session receives.
		AtomicInteger toCT = countHeartbeats(CTMessageKeeper.udpSessionTable.values().iterator().next());
		// A 2.5 s window, so each side must send heartbeats more often than that for both counters
		// to rise above zero.
		Thread.sleep(2500);
		assertTrue(toRelay.get() > 0 && toCT.get() > 0);

		// CP status follows TradingSessionStatus
		Session.sendToTarget(status(3), BANK_QUOTE);
		// TradingSessionStatus 3 from the bank must turn isConnectOn off.
		assertTrue(await(connected(false)));
		Session.sendToTarget(status(2), BANK_QUOTE);
		// Status 2 turns it back on, so the gateway is left connected for later tests.
		assertTrue(await(connected(true)));
	}

	/**
	 * Sends one order built from the quote's top ask band and returns the next order response
	 * within 20 s; a response for any other cover id fails the equality check.
	 */
	private static GwCpTradeResponseInfo trade(Inbox responses, CpSpotRateInfo rate, String amount) throws Exception {
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		request.setCpCoverId("CV" + System.nanoTime());
		request.setCounterpartyId("CT");
		request.setCurrencyPair(PAIR);
		request.setPriceId(rate.getAskBandInfo(0).getPriceId());
		request.setSide(1);
		request.setAmount(amount);
		// room above the ask, so a newer quote is taken when the price moved
		request.setRate(rate.getAskBandInfo(0).getRate().add(new BigDecimal("0.01")));
		send("queue/gwCTOrderRequestQueue", request);
		GwCpTradeResponseInfo response = (GwCpTradeResponseInfo) responses.poll(20000);
		assertEquals(request.getCpCoverId(), response.getCpCoverId());
		return response;
	}

	/**
	 * Each poll waits up to 20 s; a null result throws in the loop condition instead of looping
	 * forever.
	 */
	private static CpSpotRateInfo nextRate(Inbox rates) throws Exception {
		CpSpotRateInfo rate;
		do {
			rate = (CpSpotRateInfo) rates.poll(20000);
		} while (!PAIR.equals(rate.getCurrencyPair()));
		return rate;
	}

	/** QuoteRequests the bank received with this QuoteReqID. */
	private static int bankRequests(String quoteReqId) {
		int n = 0;
		for (Message m : CTRelayFixture.bankReceived) {
			try {
				// Tag 35 is MsgType and "R" is QuoteRequest; tag 131 is QuoteReqID. Messages
				// without those fields throw FieldNotFound and are skipped.
				if ("R".equals(m.getHeader().getString(35)) && quoteReqId.equals(m.getString(131)))
					n++;
			} catch (Exception e) {
				// not a QuoteRequest
			}
		}
		return n;
	}

	/**
	 * Appends a filter at the end of the session's MINA chain and returns a counter of the
	 * Heartbeat objects that pass through it.
	 */
	private static AtomicInteger countHeartbeats(Object session) {
		final AtomicInteger count = new AtomicInteger();
		((IoSession) session).getFilterChain().addLast("heartbeatCount", new IoFilterAdapter() {
			public void messageReceived(NextFilter next, IoSession s, Object message) {
				if (message instanceof Heartbeat)
					count.incrementAndGet();
				// Passes every message on, so the gateway still handles heartbeats while they are
				// counted.
				next.messageReceived(s, message);
			}
		});
		return count;
	}

	/**
	 * Builds a TradingSessionStatus for session id FX with the given status value.
	 */
	private static TradingSessionStatus status(int value) {
		return new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(value));
	}

	/**
	 * A condition for await: true once the keeper's connect flag equals on.
	 */
	private static Callable<Boolean> connected(final boolean on) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return CTService.getInstance().getCTControl().isConnectOn() == on;
			}
		};
	}
}
