package cn.mitavo.jhf.gws.virtual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.core.application.utils.HaPluginInstaller;
import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.FxSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.FxSpotRateInfoMap;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.gws.db.Inbox;
import cn.mitavo.jhf.gws.virtual.main.VirtualStartup;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.broker.BrokerStartup;

/**
 * Virtual jobs: VirtualStartup started in-process through the HA installer as its main does, on a
 * copy of conf/virtual (the test rewrites TRADEABLE in it); agent rates republished, trades filled
 * from the cached quote, refused on a stale price or while not tradeable.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VirtualJobsTest {

	private static final File CONF = new File("target/virtual-conf");
	private static Inbox rates, trades;

	@BeforeClass
	public static void start() throws Exception {
		CONF.mkdirs();
		for (String f : new String[] { "GwVirtualConfig.properties", "GwCronConfig.properties", "jhf-datalog-config.xml" }) {
			Files.copy(new File("conf/virtual", f).toPath(), new File(CONF, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		System.setProperty("configPath", CONF.getPath());
		System.setProperty("PROCESS_NAME", "VR");
		BrokerStartup.start();
		new HaPluginInstaller("VRTEST").install(new VirtualStartup("VRTEST")).start();
		rates = new Inbox("topic/gwCounterPartyVRRateTopic");
		trades = new Inbox("topic/gwOrderResponseTopic");
	}

	@AfterClass
	public static void stop() {
		rates.close();
		trades.close();
		VirtualService.getInstance().endService();
	}

	@Test
	public void job1RepublishesAgentRatesWithOwnPriceIds() throws Exception {
		agentRate("GBP/USD", "A0", "1.2702", "1.2698");
		agentRate("USD/JPY", "A1", "150.02", "149.98");
		// GBP/USD, sent first, is not in FX_PAIR: the first rate out is USD/JPY
		CpSpotRateInfo rate = rates.next(CpSpotRateInfo.class, "");
		assertEquals("A1", rate.getAskBandInfo(0).getPriceId());
		assertEquals("VR", rate.getCounterPartyId());
		assertEquals("USD/JPY", rate.getCurrencyPair());
		assertTrue(rate.getFxPriceId(), rate.getFxPriceId().contains("VRPD"));
		assertEquals(0, new BigDecimal("150.02").compareTo(rate.getAskBandInfo(0).getRate()));
		assertEquals(0, new BigDecimal("1000000").compareTo(rate.getAskBandInfo(0).getContractUpperAmount()));
	}

	@Test
	public void job2FillsFromCachedQuoteRefusesStalePriceAndWhenNotTradeable() throws Exception {
		agentRate("EUR/USD", "B1", "1.0852", "1.0848");
		rates.next(CpSpotRateInfo.class, "priceId=B1");
		// a buy on the cached price id fills at the cached ask
		GwCpTradeResponseInfo fill = trade("V1", "B1", 1, "1.0860");
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
		assertEquals(0, new BigDecimal("1.0852").compareTo(fill.getRate()));
		assertEquals(0, new BigDecimal("271300").compareTo(fill.getCounterAmount()));
		assertEquals("V1", fill.getCpConfirmId());
		// a sell on an old price id above the cached bid is refused
		assertTrue(trade("V2", "OLD", -1, "1.0850").toString().contains("errorCode=1006"));
		// GBP/USD is not in FX_PAIR, so no quote is cached: the request is answered, not dropped
		assertTrue(trade("V4", "GBP/USD", "A0", 1, "1.2710").toString().contains("errorCode=1003"));
		// TRADEABLE switched off in the file is seen at the next trade
		File file = new File(CONF, "GwVirtualConfig.properties");
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		Files.write(file.toPath(), text.replace("TRADEABLE=true", "TRADEABLE=false").getBytes("UTF-8"));
		file.setLastModified(System.currentTimeMillis() + 2000);
		assertTrue(trade("V3", "B1", 1, "1.0860").toString().contains("errorCode=1001"));
	}

	private static void agentRate(String pair, String priceId, String ask, String bid) throws Exception {
		FxSpotRateInfo rate = new FxSpotRateInfo();
		rate.setCurrencyPair(pair);
		rate.setPriceId(priceId);
		rate.setAskRate(new BigDecimal(ask));
		rate.setBidRate(new BigDecimal(bid));
		rate.setTradableFlag(true);
		rate.setUsualable(true);
		FxSpotRateInfoMap map = new FxSpotRateInfoMap();
		map.put(pair, rate);
		SimpleSender.getInstance("topic/fxRateAgentTopic").sendMessage(map);
	}

	private static GwCpTradeResponseInfo trade(String coverId, String priceId, int side, String rate) throws Exception {
		return trade(coverId, "EUR/USD", priceId, side, rate);
	}

	private static GwCpTradeResponseInfo trade(String coverId, String pair, String priceId, int side, String rate) throws Exception {
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		request.setCpCoverId(coverId);
		request.setCounterpartyId("VR");
		request.setPriceId(priceId);
		request.setCurrencyPair(pair);
		request.setSide(side);
		request.setAmount("250000");
		request.setRate(rate);
		SimpleSender.getInstance("queue/gwVROrderRequestQueue").sendMessage(request);
		return trades.next(GwCpTradeResponseInfo.class, "cpCoverId=" + coverId);
	}
}
