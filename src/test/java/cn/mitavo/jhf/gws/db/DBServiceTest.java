/*
 * Tests the DB gateway with DBService started in-process against the broker, the database and the
 * ratesapi.fx FxApi, which the tests also use to end subscriptions and drop the connection. The
 * jobs run in name order. They check rates and swap caching, RFQ and trade flows, then
 * subscription, connection and market events. Gateway state is read from the DBAPIControlData
 * singleton that the service fills.
 */
package cn.mitavo.jhf.gws.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.admin.bean.MarketClosedMessage;
import cn.mitavo.jhf.core.jms.bean.CPStatusMessage;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.jms.bean.GwSwapRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwSwapResponseInfo;
import cn.mitavo.jhf.core.jms.bean.GwSwapTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwSwapTradeResponseInfo;
import cn.mitavo.jhf.core.service.CoreService;
import cn.mitavo.jhf.core.util.DateHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ratesapi.fx.FxApi;
import stubs.broker.BrokerStartup;

/**
 * DB gateway jobs against the ratesapi.fx stand-in, the broker and the database.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DBServiceTest {

	/**
	 * The same singleton the service updates, so the tests can poll its maps and flags.
	 */
	private static final DBAPIControlData data = DBAPIControlData.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("configPath", "conf/db");
		System.setProperty("PROCESS_NAME", "DBTest");
		BrokerStartup.start();
		// the market-open job every 5 s instead of once a day
		DBProperty.CronExpression_WIN = DBProperty.CronExpression_SUM = "0/5 * * * * ?";
		// Started after the cron override, so the scheduler picks up the 5 s expression.
		DBService.getInstance().startService();
	}

	@AfterClass
	public static void stop() {
		DBService.getInstance().endService();
	}

	@Test
	public void job1RatesStreamAndSwapCurvesCached() throws Exception {
		Inbox rates = new Inbox("topic/gwCounterPartyDBRateTopic");
		CpSpotRateInfo rate = rates.next(CpSpotRateInfo.class, "currencyPair=EUR/USD");
		rates.close();
		assertEquals("DB", rate.getCounterPartyId());
		// Here ask must be strictly above bid.
		assertTrue(rate.getAskBandInfo(0).getRate().compareTo(rate.getBidBandInfo(0).getRate()) > 0);
		assertTrue(Inbox.await(new Callable<Boolean>() {
			public Boolean call() {
				// Swap curves are cached apart from the rate stream; polls for up to 10 s.
				return data.getRateSwapMap().get("USD/JPY") != null;
			}
		}));
	}

	@Test
	public void job2QuoteThenTradeAndTradeWithoutQuotes() throws Exception {
		Inbox quotes = new Inbox("topic/gwTimeQuoteResponseTopic");
		Inbox trades = new Inbox("topic/gwOrderResponseTopic");
		GwQuoteRequestInfo rfq = new GwQuoteRequestInfo();
		rfq.setTimeQuoteId("TQ-" + System.nanoTime());
		rfq.setCounterpartyId("DB");
		rfq.setCurrencyPair("EUR/USD");
		rfq.setSide(1);
		rfq.setAmount(new BigDecimal("1000000"));
		SimpleSender.getInstance("queue/gwDbTQRequestQueue").sendMessage(rfq);
		// Matches the response whose toString contains the unique TimeQuoteId.
		GwQuoteResponseInfo quote = quotes.next(GwQuoteResponseInfo.class, rfq.getTimeQuoteId());
		assertTrue(quote.toString(), quote.getSuccessFlag());

		// askPriceId has no getter and is read by reflection; 0.001 above the ask leaves room if
		// the price moved.
		GwCpTradeRequestInfo order = order("EUR/USD", (String) Inbox.field(quote, "askPriceId"),
				quote.getAskRate().add(new BigDecimal("0.001")));
		SimpleSender.getInstance("queue/gwDbOrderRequestQueue").sendMessage(order);
		GwCpTradeResponseInfo done = trades.next(GwCpTradeResponseInfo.class, order.getCpCoverId());
		assertTrue(done.toString(), done.toString().contains("successFlag=true"));
		assertNotNull(done.getCpConfirmId());

		// no quotes were ever received for GBP/USD
		GwCpTradeRequestInfo noQuote = order("GBP/USD", "none", new BigDecimal("1.3"));
		SimpleSender.getInstance("queue/gwDbOrderRequestQueue").sendMessage(noQuote);
		GwCpTradeResponseInfo ng = trades.next(GwCpTradeResponseInfo.class, noQuote.getCpCoverId());
		// The order for a pair that has no quotes must fail with errorCode 1005.
		assertTrue(ng.toString(), ng.toString().contains("successFlag=false") && ng.toString().contains("errorCode=1005"));
		quotes.close();
		trades.close();
	}

	@Test
	public void job3TwoWaySwapQuoteThenSwapTrade() throws Exception {
		// Swap responses come on queues, not topics.
		Inbox quotes = new Inbox("queue/gwSwapTimeQuoteResponseQueue");
		Inbox trades = new Inbox("queue/gwSwapOrderResponseQueue");
		GwSwapRequestInfo rfq = new GwSwapRequestInfo();
		rfq.setTimequoteId("STQ-" + System.nanoTime());
		rfq.setCounterpartyId("DB");
		rfq.setCurrencyPair("USD/JPY");
		rfq.setSide(0);
		rfq.setAmount(new BigDecimal("1000000"));
		SimpleSender.getInstance("queue/gwDbSwapTQRequestQueue").sendMessage(rfq);
		GwSwapResponseInfo quote = quotes.next(GwSwapResponseInfo.class, rfq.getTimequoteId());
		// This bean's toString spells the flag in lower case.
		assertTrue(quote.toString(), quote.toString().contains("successflag=true"));
		assertNotNull(Inbox.field(quote, "bidPriceId"));

		GwSwapTradeRequestInfo order = new GwSwapTradeRequestInfo();
		order.setCp_cover_id("SC-" + System.nanoTime());
		order.setCounterpartyId("DB");
		order.setCurrencyPair("USD/JPY");
		// The swap order takes the ask price id and the quote's near rate.
		order.setPriceId((String) Inbox.field(quote, "askPriceId"));
		order.setSide(1);
		order.setAmount(new BigDecimal("1000000"));
		order.setRate((BigDecimal) Inbox.field(quote, "nearRate"));
		SimpleSender.getInstance("queue/gwDbSwapOrderRequestQueue").sendMessage(order);
		GwSwapTradeResponseInfo done = trades.next(GwSwapTradeResponseInfo.class, order.getCp_cover_id());
		assertTrue(done.toString(), done.toString().contains("successflag=true"));
		quotes.close();
		trades.close();
	}

	@Test
	public void job4SubscriptionEndConnectionEventsMarketCloseAndOpen() throws Exception {
		// The subscribe map is keyed without a slash, "EURUSD".
		final String ended = data.getSubscribeMap().get("EURUSD");
		// Ending the subscription must lead to a new subscription id for the pair.
		FxApi.getInstance().endSubscription(ended);
		assertTrue(Inbox.await(new Callable<Boolean>() {
			public Boolean call() {
				String id = data.getSubscribeMap().get("EURUSD");
				return id != null && !id.equals(ended);
			}
		}));

		Inbox status = new Inbox("topic/CPStatusMessageTopic");
		FxApi.getInstance().dropConnection();
		// next skips unrelated status messages until it finds the down event, then the up event.
		status.next(CPStatusMessage.class, "status=false");
		status.next(CPStatusMessage.class, "status=true");
		assertTrue(data.isConnectOn());
		status.close();

		// The admin MarketClosedMessage must clear all subscriptions and the subscribe flag.
		SimpleSender.getInstance("topic/gwAdminMessageTopic").sendMessage(new MarketClosedMessage());
		assertTrue(Inbox.await(new Callable<Boolean>() {
			public Boolean call() {
				return data.getSubscribeMap().isEmpty() && !data.isSubscribeOn();
			}
		}));
		// the market-open job resubscribes within its 5 s period, on business days only
		boolean businessDay = new CoreService().isBussinessDate(DateHelper.formatDate(new Date()));
		// On a business day both pairs are resubscribed within the 10 s of await; on other days
		// await runs out and returns false, which the assertion also expects.
		assertEquals(businessDay, Inbox.await(new Callable<Boolean>() {
			public Boolean call() {
				return data.getSubscribeMap().size() == 2 && data.isSubscribeOn();
			}
		}));
	}

	/**
	 * Orders a fixed 1000000 on side 1 with a unique cover id.
	 */
	private static GwCpTradeRequestInfo order(String pair, String priceId, BigDecimal rate) {
		GwCpTradeRequestInfo order = new GwCpTradeRequestInfo();
		order.setCpCoverId("C-" + System.nanoTime());
		order.setCounterpartyId("DB");
		order.setCurrencyPair(pair);
		order.setPriceId(priceId);
		order.setSide(1);
		order.setAmount(new BigDecimal("1000000"));
		order.setRate(rate);
		return order;
	}
}
