package cn.mitavo.jhf.gws.gs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.gws.db.Inbox;
import cn.mitavo.jhf.gws.gs.common.GSMessageKeeper;
import cn.mitavo.jhf.gws.gs.common.GSProperty;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.Connection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.broker.BrokerStartup;
import stubs.gs.GSSide;

/**
 * GS jobs against the broker and the GS side stand-in, with GSService started in-process as
 * GSStartup starts it; the FX side is played by JMS senders and receivers here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GSJobsTest {

	private static GSSide gs;
	/**
	 * Opened before startService, so no status or rate published at start is missed.
	 */
	private static Inbox rates, trades, quotes, status;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("configPath", "conf/gs");
		System.setProperty("PROCESS_NAME", "GS");
		BrokerStartup.start();
		Properties settings = new Properties();
		settings.load(new FileInputStream("stubs/gs/gs.properties"));
		settings.setProperty("GS.QuoteIntervalMs", "200");
		settings.setProperty("GS.ValidityMs", "1000");
		settings.setProperty("GS.SubscribeRetryMs", "1000");
		settings.setProperty("GS.ResetPauseMs", "3000");
		settings.setProperty("GS.HeartbeatIntervalMs", "0");
		gs = new GSSide(settings);
		gs.start();
		// A static field set before startService, so the gateway begins with this heartbeat
		// interval.
		GSProperty.HeartBeatInterval = 1000;
		rates = new Inbox("topic/gwCounterPartyGSRateTopic");
		trades = new Inbox("topic/gwOrderResponseTopic");
		quotes = new Inbox("topic/gwTimeQuoteResponseTopic");
		status = new Inbox("topic/CPStatusMessageTopic");
		GSService.getInstance().startService();
	}

	@AfterClass
	public static void stop() {
		GSService.getInstance().endService();
		gs.stop();
	}

	@Test
	public void job1SubscribesRetryingFailedProducts() throws Exception {
		// GS fails USDJPY once (GS.FailFirst.USDJPY=1): on only after its resubscription succeeds
		Inbox.awaitStatus(status, "GS", true);
		// Once the status is up, a USD/JPY rate must also arrive, showing the failed product was
		// subscribed after its retry.
		rates.next(CpSpotRateInfo.class, "currencyPair=USD/JPY");
	}

	@Test
	public void job2StreamsFourBandsAndAcksPrices() throws Exception {
		final CpSpotRateInfo rate = rates.next(CpSpotRateInfo.class, "currencyPair=EUR/USD");
		assertEquals(4, rate.getAskBandInfoList().size());
		assertEquals(4, rate.getBidBandInfoList().size());
		// layers 1M, 2M, 5M, 10M accumulate
		assertEquals(0, new BigDecimal("8000000").compareTo(rate.getAskBandInfo(2).getContractUpperAmount()));
		assertEquals(0, new BigDecimal("3000000").compareTo((BigDecimal) Inbox.field(rate.getBidBandInfo(2), "contractLowerAmount")));
		// The best bid is below the best ask, and the ask rises from band 0 to band 3.
		assertTrue(rate.getBidBandInfo(0).getRate().compareTo(rate.getAskBandInfo(0).getRate()) < 0);
		assertTrue(rate.getAskBandInfo(0).getRate().compareTo(rate.getAskBandInfo(3).getRate()) < 0);
		assertTrue(Inbox.await(new Callable<Boolean>() {
			public Boolean call() {
				return gs.isAcked(Long.parseLong(rate.getBidBandInfo(0).getPriceId()))
						&& gs.isAcked(Long.parseLong(rate.getAskBandInfo(0).getPriceId()));
			}
		}));
	}

	@Test
	public void job3AnswersHeartbeatsAndDropsCpOnMissedReply() throws Exception {
		final long id = gs.heartbeat();
		assertTrue(Inbox.await(new Callable<Boolean>() {
			public Boolean call() {
				return gs.isHeartbeatReplied(id);
			}
		}));
		gs.setSilent(true);
		Inbox.awaitStatus(status, "GS", false);
		// the cached prices expired on both sides (validity 1 s) and are no longer tradable
		GSMessageKeeper keeper = GSService.getInstance().getGSControl();
		assertFalse(keeper.getRateBidMap().get("EUR/USD").getIsTradable());
		assertFalse(keeper.getRateAskMap().get("EUR/USD").getIsTradable());
		gs.setSilent(false);
		// After silence is lifted, a new subscription brings the status back up for the later
		// tests.
		gs.subscribe();
		Inbox.awaitStatus(status, "GS", true);
	}

	@Test
	public void job4ExecutesTradeOrReportsTradeError() throws Exception {
		// Sells 1,500,000 against band 1 of the latest EUR/USD bid, using layer 1.
		RateBandInfo bid = rates.next(CpSpotRateInfo.class, "currencyPair=EUR/USD").getBidBandInfo(1);
		send(trade("GS-T1", bid.getPriceId(), 1, "1500000", bid.getRate()));
		GwCpTradeResponseInfo fill = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=GS-T1");
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
		assertTrue(fill.getCpConfirmId().startsWith("GSC"));
		// The counter amount is the bid rate times 1,500,000; at 1.0849 that is 1,627,350.
		assertEquals(0, bid.getRate().multiply(new BigDecimal("1500000")).compareTo(fill.getCounterAmount()));

		// a sell hits GS's BUY price: bidding above it is refused
		send(trade("GS-T2", bid.getPriceId(), 1, "1500000", bid.getRate().add(new BigDecimal("0.001"))));
		GwCpTradeResponseInfo error = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=GS-T2");
		assertTrue(error.toString(), error.toString().contains("successFlag=false"));
		assertEquals("TradeError", Inbox.field(error, "errorCode"));
		assertTrue(error.getErrorMsg(), error.getErrorMsg().contains("off the quoted"));
	}

	@Test
	public void job5QuotesFromCachedLayers() throws Exception {
		GwQuoteRequestInfo rfq = rfq("GS-Q1", "USD/JPY", 1, "2500000");
		GwQuoteResponseInfo quote = quotes.next(GwQuoteResponseInfo.class, "timeQuoteId=GS-Q1");
		assertTrue(quote.toString(), quote.getSuccessFlag());
		// 2.5M: layer 0 (1M) does not cover it, layer 1 (2M) covers the remaining 1.5M
		assertEquals(1, Inbox.field(quote, "askLayerId"));
		// The ask counter amount must equal 2,500,000 times the quoted ask rate.
		assertEquals(0, rfq.getAmount().multiply(quote.getAskRate()).compareTo((BigDecimal) Inbox.field(quote, "counterAmountAsk")));

		rfq("GS-Q2", "GBP/USD", -1, "1000000");
		GwQuoteResponseInfo none = quotes.next(GwQuoteResponseInfo.class, "timeQuoteId=GS-Q2");
		assertEquals("1003", Inbox.field(none, "errorCode"));
	}

	@Test
	public void job6ResetTurnsCpOffAndClearsCache() throws Exception {
		gs.reset();
		// Down is reported first, and the cache is then polled until both maps are empty.
		Inbox.awaitStatus(status, "GS", false);
		final GSMessageKeeper keeper = GSService.getInstance().getGSControl();
		// the status goes out before the reset callback clears the cache
		assertTrue(Inbox.await(new Callable<Boolean>() {
			public Boolean call() {
				return keeper.getRateBidMap().isEmpty() && keeper.getRateAskMap().isEmpty();
			}
		}));
		rfq("GS-Q3", "EUR/USD", 1, "1000000");
		// With the cache cleared, a quote request for EUR/USD fails with error code 1001.
		assertEquals("1001", Inbox.field(quotes.next(GwQuoteResponseInfo.class, "timeQuoteId=GS-Q3"), "errorCode"));
		// GS asks for a subscription again after its pause
		Inbox.awaitStatus(status, "GS", true);
	}

	@Test
	public void job7ReceivesAgainAfterBrokerConnectionError() throws Exception {
		// Finds the listener's JMS connection by reading its receiver and m_conn fields through
		// Inbox.field, then stops the matching client connection in the embedded broker; the
		// heartbeat reply that follows shows the listener receives again.
		Object receiver = Inbox.field(GSService.getInstance().getGSListener(), "receiver");
		String id = ((ActiveMQConnection) Inbox.field(receiver, "m_conn")).getConnectionInfo().getConnectionId().getValue();
		for (Connection c : BrokerRegistry.getInstance().findFirst().getBroker().getClients()) {
			if (c.getConnectionId().equals(id)) {
				c.stop();
			}
		}
		final long hb = gs.heartbeat();
		assertTrue(Inbox.await(new Callable<Boolean>() {
			public Boolean call() {
				return gs.isHeartbeatReplied(hb);
			}
		}));
	}

	/**
	 * Builds a EUR/USD sell for the given price id and layer; seqNo from System.nanoTime differs
	 * per request.
	 */
	private static GwCpTradeRequestInfo trade(String coverId, String priceId, int layer, String amount, BigDecimal rate) {
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		request.setCpCoverId(coverId);
		request.setCounterpartyId("GS");
		request.setPriceId(priceId);
		request.setSeqNo(System.nanoTime());
		request.setLayerId(layer);
		request.setCurrencyPair("EUR/USD");
		request.setSide(-1);
		request.setAmount(amount);
		request.setRate(rate);
		return request;
	}

	private static void send(GwCpTradeRequestInfo request) throws Exception {
		SimpleSender.getInstance("queue/gwGSOrderRequestQueue").sendMessage(request);
	}

	/**
	 * Sends the request on the quote queue and returns it, so the caller can compute expected
	 * amounts from it.
	 */
	private static GwQuoteRequestInfo rfq(String id, String pair, int side, String amount) throws Exception {
		GwQuoteRequestInfo rfq = new GwQuoteRequestInfo();
		rfq.setTimeQuoteId(id);
		rfq.setCounterpartyId("GS");
		rfq.setCurrencyPair(pair);
		rfq.setSide(side);
		rfq.setAmount(new BigDecimal(amount));
		SimpleSender.getInstance("queue/gwGSTQRequestQueue").sendMessage(rfq);
		return rfq;
	}
}
