package cn.mitavo.jhf.gws.csg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.jms.SimpleCallback;
import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CPStatusMessage;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.gws.csg.main.CSGStartup;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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

	private static LinkedBlockingQueue<Serializable> rates, trades, status;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("configPath", "conf/csg");
		System.setProperty("PROCESS_NAME", "CSG");
		BrokerStartup.start();
		rates = inbox("topic/gwCounterPartyCSGRateTopic");
		trades = inbox("topic/gwOrderResponseTopic");
		status = inbox("topic/CPStatusMessageTopic");
		new CSGStartup().startUp();
	}

	@Test
	public void job1StreamsBridgeRates() throws Exception {
		CpSpotRateInfo rate = next(rates, CpSpotRateInfo.class, "currencyPair=USD/JPY");
		assertEquals("CSG", rate.getCounterPartyId());
		assertEquals(0, new BigDecimal("150.110").compareTo(rate.getAskBandInfo(0).getRate()));
		assertEquals(0, new BigDecimal("150.090").compareTo(rate.getBidBandInfo(0).getRate()));
		assertEquals(8, rate.getAskBandInfo(0).getValueDate().length()); // yyyyMMdd
	}

	@Test
	public void job2ExecutesTradeAndReportsRejectedTicket() throws Exception {
		send("CSG-T1", "USD/JPY", "150.12", "P1");
		GwCpTradeResponseInfo fill = next(trades, GwCpTradeResponseInfo.class, "cpCoverId=CSG-T1");
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
		assertNotNull(fill.getCpConfirmId());
		assertEquals(0, new BigDecimal("150.12").compareTo(fill.getRate()));
		assertEquals(0, new BigDecimal("15012000").compareTo(fill.getCounterAmount()));

		// the latest price id passes the gateway's check; the bridge refuses the rate below its ask
		String priceId = next(rates, CpSpotRateInfo.class, "currencyPair=USD/JPY").getAskBandInfo(0).getPriceId();
		send("CSG-T2", "USD/JPY", "149.00", priceId);
		GwCpTradeResponseInfo ng = next(trades, GwCpTradeResponseInfo.class, "cpCoverId=CSG-T2");
		assertTrue(ng.toString(), ng.toString().contains("errorCode=TradeError"));
		assertTrue(ng.getErrorMsg(), ng.getErrorMsg().startsWith("errorReason=Off market"));
	}

	@Test
	public void job2TradeRequestErrors() throws Exception {
		send("CSG-T3", "USD/JPY", "150.00", "OLD"); // below the ask with an old price id
		assertTrue(next(trades, GwCpTradeResponseInfo.class, "cpCoverId=CSG-T3").toString().contains("errorCode=1006"));
		send("CSG-T4", "GBP/USD", "1.25", "P4"); // no rate for the pair
		assertTrue(next(trades, GwCpTradeResponseInfo.class, "cpCoverId=CSG-T4").toString().contains("errorCode=1003"));
	}

	@Test
	public void job3ReportsCpStatus() throws Exception {
		awaitStatus(true); // connectToBridge
		CSGService.getInstance().endService();
		awaitStatus(false);
	}

	private static LinkedBlockingQueue<Serializable> inbox(String destination) throws Exception {
		final LinkedBlockingQueue<Serializable> queue = new LinkedBlockingQueue<Serializable>();
		new SimpleReceiver(destination).addCallback(new SimpleCallback() {
			public void onMessage(Serializable message) {
				queue.add(message);
			}
		});
		return queue;
	}

	/** The next message of the type whose toString contains text, within 15 s. */
	@SuppressWarnings("unchecked")
	private static <T> T next(LinkedBlockingQueue<Serializable> queue, Class<T> type, String text) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		for (Serializable m; (m = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (type.isInstance(m) && m.toString().contains(text)) {
				return (T) m;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " with " + text);
	}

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

	/** A CPStatusMessage for CSG with that status, then JHF_COUNTERPARTY.RUNING_STATUS matching it. */
	private static void awaitStatus(boolean on) throws Exception {
		next(status, CPStatusMessage.class, "status=" + on);
		for (int i = 0; i < 100 && runningStatus() != (on ? 1 : 0); i++) {
			Thread.sleep(50);
		}
		assertEquals(on ? 1 : 0, runningStatus());
	}

	private static int runningStatus() throws Exception {
		DbSessionFactory.beginTransaction(100);
		try {
			ResultSet rs = DbSessionFactory.mainSession().connection().createStatement()
					.executeQuery("SELECT RUNING_STATUS FROM JHF_COUNTERPARTY WHERE COUNTERPARTY_ID = 'CSG'");
			rs.next();
			return rs.getInt(1);
		} finally {
			DbSessionFactory.commitTransaction(100);
		}
	}
}
