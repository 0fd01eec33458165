/*
 * Runs one end-to-end pass over the mock counterparty gateway on the embedded JMS broker. The
 * broker and MockService start once for the class under conf/mock. The single test then checks, in
 * order: API rates, ladder rates, order fills and failures, time-quote answers, CP status after a
 * dropped API connection, and resubscription after an ended subscription. Each stage opens its
 * Inbox on the reply topic before sending anything, because a topic message published before the
 * subscription exists would not reach it. Orders and quote requests carry nanoTime-based ids, so
 * each Inbox.next can pick out its own reply.
 */
package cn.mitavo.jhf.gws.mock;

import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CPStatusMessage;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.gws.db.Inbox;

import java.math.BigDecimal;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ratesapi.fx.FxApi;
import stubs.broker.BrokerStartup;

/**
 * Mock: rates from the API and from the ladder timers, trades filled locally (failed for
 * the TEST_TRADE_FAIL_PAIR pair), RFQ from the cached quotes, CP status on connection events and
 * resubscription after a subscription end.
 */
public class MockServiceTest {

	@BeforeClass
	public static void start() throws Exception {
		// Both properties are set before the broker and the service start. MockService sends to
		// and listens on broker destinations, so the broker must be up before startService.
		System.setProperty("configPath", "conf/mock");
		System.setProperty("PROCESS_NAME", "MockTest");
		BrokerStartup.start();
		MockService.getInstance().startService();
	}

	@AfterClass
	public static void stop() {
		// Only the service is ended here; nothing in this class stops the broker.
		MockService.getInstance().endService();
	}

	@Test
	public void ratesTradesRfqStatusAndResubscribe() throws Exception {
		Inbox rates = new Inbox("topic/gwCounterPartyMOCKRateTopic");
		// next waits for a CpSpotRateInfo matching the given text, and the counterparty id on it
		// must be MOCK.
		assertTrue(rates.next(CpSpotRateInfo.class, "currencyPair=EUR/USD").getCounterPartyId().equals("MOCK"));
		// The ladder flag is switched at run time. expandRate then starts the ladder timers for
		// the configured pairs, and the test waits for one rate tagged as a ladder price.
		MockProperty.USE_LADDER = "TRUE";
		MockService.getInstance().expandRate(MockProperty.ladderPairList);
		rates.next(CpSpotRateInfo.class, "priceId=Ladder");
		// The timers are stopped before the rate Inbox closes, so later stages see no further
		// ladder traffic from this test.
		MockService.getInstance().stopExpandRate();
		rates.close();

		Inbox trades = new Inbox("topic/gwOrderResponseTopic");
		// USD/JPY is expected to fail, so this relies on USD/JPY being the configured
		// TEST_TRADE_FAIL_PAIR, while EUR/USD fills locally.
		GwCpTradeRequestInfo filled = order("EUR/USD"), failed = order("USD/JPY");
		SimpleSender.getInstance("queue/gwMockOrderRequestQueue").sendMessage(filled);
		// Each response is found by the request's own cover id, and its success flag is read from
		// toString.
		assertTrue(trades.next(GwCpTradeResponseInfo.class, filled.getCpCoverId()).toString().contains("successFlag=true"));
		SimpleSender.getInstance("queue/gwMockOrderRequestQueue").sendMessage(failed);
		assertTrue(trades.next(GwCpTradeResponseInfo.class, failed.getCpCoverId()).toString().contains("successFlag=false"));
		trades.close();

		Inbox quotes = new Inbox("topic/gwTimeQuoteResponseTopic");
		GwQuoteRequestInfo rfq = new GwQuoteRequestInfo();
		rfq.setTimeQuoteId("MTQ-" + System.nanoTime());
		rfq.setCurrencyPair("EUR/USD");
		// A sell of 500000 EUR/USD. The mock answers it from its cached quotes, so the EUR/USD
		// rate seen in the first stage must already be cached.
		rfq.setSide(-1);
		rfq.setAmount(new BigDecimal("500000"));
		SimpleSender.getInstance("queue/gwMockTQRequestQueue").sendMessage(rfq);
		assertTrue(quotes.next(GwQuoteResponseInfo.class, rfq.getTimeQuoteId()).getSuccessFlag());
		quotes.close();

		Inbox status = new Inbox("topic/CPStatusMessageTopic");
		// Dropping the API connection must produce a CP status false and then a true one, in that
		// order, as the mock reconnects.
		FxApi.getInstance().dropConnection();
		status.next(CPStatusMessage.class, "status=false");
		status.next(CPStatusMessage.class, "status=true");
		status.close();

		// The subscription id for USDJPY (the key has no slash) is read before it is ended.
		// Resubscription is proven only when a different, non-null id appears under the same key.
		final String ended = MockAPIControlData.getInstance().getSubscribeMap().get("USDJPY");
		FxApi.getInstance().endSubscription(ended);
		// Inbox.await keeps calling the condition until it holds, and the assertion fails if it
		// never does.
		assertTrue(Inbox.await(new Callable<Boolean>() {
			public Boolean call() {
				String id = MockAPIControlData.getInstance().getSubscribeMap().get("USDJPY");
				return id != null && !id.equals(ended);
			}
		}));
	}

	/**
	 * Builds a buy (side 1) of 1000000 at 1.1 for MOCK. Each call gets a fresh nanoTime cover id,
	 * so two orders sent in the same test never share an id.
	 */
	private static GwCpTradeRequestInfo order(String pair) {
		GwCpTradeRequestInfo order = new GwCpTradeRequestInfo();
		order.setCpCoverId("M-" + System.nanoTime());
		order.setCounterpartyId("MOCK");
		order.setCurrencyPair(pair);
		order.setSide(1);
		order.setAmount(new BigDecimal("1000000"));
		order.setRate(new BigDecimal("1.1"));
		return order;
	}
}
