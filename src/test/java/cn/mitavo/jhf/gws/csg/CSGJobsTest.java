/*
 * Starts the CSG gateway through CSGStartup with the stub broker and bridge, and plays the FX
 * side. Trade requests go onto the CSG order queue, while rates, trade responses and statuses are
 * read from their topics. Tests run in name order, so job2ExecutesTrade precedes
 * job2TradeRequestErrors, and job3, which ends the service, runs last.
 */
package cn.mitavo.jhf.gws.csg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.gws.csg.main.CSGStartup;
import cn.mitavo.jhf.gws.db.Inbox;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.broker.BrokerStartup;

/**
 * CSG jobs from CSGStartup against the broker and the in-process bridge stand-in
 * (conf/csg/PSTClient.properties: USD/JPY mid 150.100, spread 0.020); the FX side is played here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CSGJobsTest {

	private static Inbox rates, trades, status;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("configPath", "conf/csg");
		System.setProperty("PROCESS_NAME", "CSG");
		BrokerStartup.start();
		rates = new Inbox("topic/gwCounterPartyCSGRateTopic");
		trades = new Inbox("topic/gwOrderResponseTopic");
		status = new Inbox("topic/CPStatusMessageTopic");
		new CSGStartup().startUp();
	}

	@Test
	public void job1StreamsBridgeRates() throws Exception {
		CpSpotRateInfo rate = rates.next(CpSpotRateInfo.class, "currencyPair=USD/JPY");
		assertEquals("CSG", rate.getCounterPartyId());
		// From mid 150.100 and spread 0.020: ask 150.100 + 0.010 = 150.110, bid 150.100 − 0.010 =
		// 150.090; compareTo ignores scale.
		assertEquals(0, new BigDecimal("150.110").compareTo(rate.getAskBandInfo(0).getRate()));
		assertEquals(0, new BigDecimal("150.090").compareTo(rate.getBidBandInfo(0).getRate()));
		assertEquals(8, rate.getAskBandInfo(0).getValueDate().length()); // yyyyMMdd
	}

	@Test
	public void job2ExecutesTradeAndReportsRejectedTicket() throws Exception {
		send("CSG-T1", "USD/JPY", "150.12", "P1");
		GwCpTradeResponseInfo fill = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=CSG-T1");
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
		assertNotNull(fill.getCpConfirmId());
		assertEquals(0, new BigDecimal("150.12").compareTo(fill.getRate()));
		// Counter amount is amount times rate: 100000 × 150.12 = 15012000.
		assertEquals(0, new BigDecimal("15012000").compareTo(fill.getCounterAmount()));

		// the latest price id passes the gateway's check; the bridge refuses the rate below its ask
		String priceId = rates.next(CpSpotRateInfo.class, "currencyPair=USD/JPY").getAskBandInfo(0).getPriceId();
		// 149.00 is below the streamed ask of 150.110 while the price id is current, so the
		// refusal comes from the bridge, not the gateway.
		send("CSG-T2", "USD/JPY", "149.00", priceId);
		GwCpTradeResponseInfo ng = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=CSG-T2");
		assertTrue(ng.toString(), ng.toString().contains("errorCode=TradeError"));
		assertTrue(ng.getErrorMsg(), ng.getErrorMsg().startsWith("errorReason=Off market"));
	}

	@Test
	public void job2TradeRequestErrors() throws Exception {
		send("CSG-T3", "USD/JPY", "150.00", "OLD"); // below the ask with an old price id
		// Each response is found by its cover id, and only the error code in its text is checked.
		assertTrue(trades.next(GwCpTradeResponseInfo.class, "cpCoverId=CSG-T3").toString().contains("errorCode=1006"));
		send("CSG-T4", "GBP/USD", "1.25", "P4"); // no rate for the pair
		assertTrue(trades.next(GwCpTradeResponseInfo.class, "cpCoverId=CSG-T4").toString().contains("errorCode=1003"));
	}

	@Test
	public void job3ReportsCpStatus() throws Exception {
		Inbox.awaitStatus(status, "CSG", true); // connectToBridge
		// The service is ended directly, which is why this test must stay last.
		CSGService.getInstance().endService();
		Inbox.awaitStatus(status, "CSG", false);
	}

	/**
	 * Side 1, amount 100000 and no value date; the caller supplies rate and price id.
	 */
	private static void send(String coverId, String pair, String rate, String priceId) throws Exception {
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		request.setCpCoverId(coverId);
		request.setCounterpartyId("CSG");
		request.setPriceId(priceId);
		request.setCurrencyPair(pair);
		request.setSide(1);
		request.setAmount("100000");
		request.setRate(rate);
		SimpleSender.getInstance("queue/gwCSGOrderRequestQueue").sendMessage(request);
	}
}
