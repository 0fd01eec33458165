/*
 * Tests the DKIB gateway against the com.fenvolio.dm client, the broker and the database, with
 * DKIBService started in-process and tests run in name order. start removes old data files,
 * shortens client and resubscribe timings, opens the order and status inboxes, then starts the
 * service. The DigitalMarkets instance is used to drop the connection and close and open the
 * market. job5 simulates a restart by reloading pending deals from the XML log.
 */
package cn.mitavo.jhf.gws.dkib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.gws.db.Inbox;
import cn.mitavo.jhf.gws.dkib.cpop.DKIBServiceImplement;
import cn.mitavo.jhf.gws.dkib.util.XMLLogManagement;
import cn.mitavo.jhf.gws.dkib.util.XMLLogWriter;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.fenvolio.dm.client.api.DigitalMarkets;
import com.fenvolio.dm.client.api.DigitalMarketsFactory;

import stubs.broker.BrokerStartup;

/**
 * DKIB jobs against the com.fenvolio.dm stand-in, the broker and the database, with DKIBService
 * started in-process as DKIBStartup starts it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DKIBJobsTest {

	/**
	 * The same client instance the gateway uses, so drops and market changes reach it.
	 */
	private static final DigitalMarkets dm = DigitalMarketsFactory.getInstance();
	private static Inbox trades, status;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("configPath", "conf/dkib");
		System.setProperty("PROCESS_NAME", "DKIBTest");
		BrokerStartup.start();
		// Deletes files left by earlier runs, so no old deals are loaded at start.
		new File("data/dkib-deals.xml").delete();
		new File("data/dm-deal-book.ser").delete();
		// Short client intervals for rates, reconnects and deals keep the tests fast; job5 needs
		// its deal still pending when the log is reread.
		System.setProperty("dm.rate.interval.ms", "200");
		System.setProperty("dm.reconnect.delay.ms", "300");
		System.setProperty("dm.deal.delay.ms", "1500");
		// Resubscribe retries every 0.5 s.
		DKIBProperty.RESUB_INTERVAL_TIME = 500;
		trades = new Inbox("topic/gwOrderResponseTopic");
		status = new Inbox("topic/CPStatusMessageTopic");
		DbSessionFactory.beginTransaction(100);
		DbSessionFactory.commitTransaction(100);
		DbSessionFactory.beginTransaction(300);
		DbSessionFactory.commitTransaction(300);
		// Started after all the overrides, so it reads them.
		DKIBService.getInstance().startService();
	}

	@AfterClass
	public static void stop() {
		DKIBService.getInstance().endService();
	}

	@Test
	public void job1StreamsRateBands() throws Exception {
		CpSpotRateInfo rate = nextRate("EUR/USD");
		// This gateway publishes with counterparty id "DR".
		assertEquals("DR", rate.getCounterPartyId());
		// BAND_DEPTHS=2 of the stand-in's 4 bands; mid 1.0850, band i (i+1) x 0.0002 wide
		assertEquals(3, rate.getAskBandInfoList().size());
		// Band 0 is 0.0002 wide, so ask is 1.0850 + 0.0001 = 1.0851; band 1 is 0.0004 wide, so its
		// bid is 1.0850 - 0.0002 = 1.0848.
		assertEquals(new BigDecimal("1.0851"), rate.getAskBandInfo(0).getRate());
		assertEquals(new BigDecimal("1.0848"), rate.getBidBandInfo(1).getRate());
	}

	@Test
	public void job2ExecutesDealWhenItComesBack() throws Exception {
		GwCpTradeRequestInfo buy = trade("EUR/USD", "1000000", "1.0851");
		// Uses the top ask band's price id from a fresh rate.
		buy.setPriceId(nextRate("EUR/USD").getAskBandInfo(0).getPriceId());
		GwCpTradeResponseInfo fill = send(buy);
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
		assertTrue(fill.getCpConfirmId().startsWith("DM"));
		// 1000000 × 1.0851 = 1085100, compared without regard to scale.
		assertEquals(0, new BigDecimal("1085100").compareTo(fill.getCounterAmount()));
		assertEquals(8, fill.getValueDate().length());
	}

	@Test
	public void job2TradesTheBankRejectsOrCannotTakeAreAnswered() throws Exception {
		// Makes sure USD/JPY has rates before the cases below.
		nextRate("USD/JPY");
		// credit check failed, a status the gateway does not know, no band large enough, a pair
		// with no rates, a deal the API refuses to take
		assertEquals("The trade could not be executed due to failed credit check.",
				send(trade("USD/JPY", "40000000", "151")).getErrorMsg());
		// The error text is matched exactly as the gateway returns it.
		assertEquals("Unknowe errror", send(trade("USD/JPY", "25000000", "151")).getErrorMsg());
		assertTrue(send(trade("USD/JPY", "60000000", "151")).toString().contains("errorCode=1003"));
		assertTrue(send(trade("GBP/USD", "1000", "2")).toString().contains("errorCode=1003"));
		// A zero amount must return errorCode 1005.
		assertTrue(send(trade("USD/JPY", "0", "151")).toString().contains("errorCode=1005"));
	}

	@Test
	public void job3CpStatusOnConnectionOkAndError() throws Exception {
		// The first status=true collected since start satisfies this.
		Inbox.awaitStatus(status, "DR", true);
		dm.dropConnection();
		Inbox.awaitStatus(status, "DR", false);
		Inbox.awaitStatus(status, "DR", true);
		// subscribed again after the reconnect
		nextRate("USD/JPY");
	}

	@Test
	public void job4ResubscribesOnceEveryPairIsClosed() throws Exception {
		nextRate("EUR/JPY");
		// Baseline, so closeMarket must add exactly three subscribe calls.
		final int before = DKIBServiceImplement.getInstance().getAutoExService().getSubscribeCalls();
		dm.closeMarket();
		assertTrue(Inbox.await(new Callable<Boolean>() {
			public Boolean call() {
				return DKIBServiceImplement.getInstance().getAutoExService().getSubscribeCalls() == before + 3;
			}
		}));
		dm.openMarket();
		// Rates for EUR/JPY must resume after the reopen.
		nextRate("EUR/JPY");
	}

	@Test
	public void job5PendingDealSurvivesRestartThroughXmlLog() throws Exception {
		GwCpTradeRequestInfo buy = trade("USD/JPY", "2000000", "151");
		final String coverId = buy.getCpCoverId();
		// Sent directly instead of through send, so the test does not wait for the fill here.
		SimpleSender.getInstance("queue/gwDrOrderRequestQueue").sendMessage(buy);
		assertTrue(Inbox.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The cover id in the log file shows the deal was recorded as pending.
				return new String(Files.readAllBytes(new File(DKIBProperty.XML_LOG_FILE).toPath())).contains(coverId);
			}
		}));
		// a restart before the deal comes back: the pending requests are lost from memory and read
		// back from the XML log as DKIBService.startService does
		XMLLogWriter.getInstance().close();
		// Empties the in-memory pending map, as a fresh process would have it.
		DKIBDataContainer.getInstance().setSpotDealRequestMap(new ConcurrentHashMap<String, GwCpTradeRequestInfo>());
		new XMLLogManagement(-DKIBProperty.XMLLogPersistStoreDay).initializeContext(DKIBProperty.XML_LOG_FILE);
		assertTrue(DKIBDataContainer.getInstance().getSpotDealRequestMap().containsKey(coverId));
		// The fill for the reloaded deal still reaches the order topic.
		GwCpTradeResponseInfo fill = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=" + coverId + ",");
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
	}

	/**
	 * Opens a new Inbox for each call and closes it, so only rates published after the call are
	 * considered.
	 */
	private static CpSpotRateInfo nextRate(String pair) throws Exception {
		Inbox rates = new Inbox("topic/gwCounterPartyDRRateTopic");
		try {
			return rates.next(CpSpotRateInfo.class, "currencyPair=" + pair);
		} finally {
			rates.close();
		}
	}

	private static GwCpTradeRequestInfo trade(String pair, String amount, String rate) {
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		// nanoTime keeps cover ids unique across the calls in a test.
		request.setCpCoverId("DR-" + System.nanoTime());
		request.setCounterpartyId("DR");
		request.setPriceId("P0");
		request.setCurrencyPair(pair);
		request.setSide(1);
		request.setAmount(amount);
		request.setRate(rate);
		request.setRequestTime(new Date());
		return request;
	}

	private static GwCpTradeResponseInfo send(GwCpTradeRequestInfo request) throws Exception {
		SimpleSender.getInstance("queue/gwDrOrderRequestQueue").sendMessage(request);
		// The trailing comma keeps one cover id from matching a longer one with the same prefix.
		return trades.next(GwCpTradeResponseInfo.class, "cpCoverId=" + request.getCpCoverId() + ",");
	}
}
