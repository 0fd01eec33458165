package cn.mitavo.jhf.gws.feed;

import static org.junit.Assert.assertEquals;

import cn.mitavo.jhf.core.application.utils.HaPluginInstaller;
import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.FxSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.FxSpotRateInfoMap;
import cn.mitavo.jhf.core.service.CoreService;
import cn.mitavo.jhf.gws.common.fxtrans.FXRateSender;
import cn.mitavo.jhf.gws.db.Inbox;
import cn.mitavo.jhf.gws.feed.callback.FeedRateCallback;
import cn.mitavo.jhf.gws.feed.main.FeedStartup;

import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.broker.BrokerStartup;

/**
 * Feed job: FeedStartup started in-process through the HA installer as its main does; RateAgent
 * rates of configured pairs (USD/JPY, EUR/*) relayed, others dropped; the CFD string form.
 */
public class FeedJobsTest {

	/**
	 * IN is where the test publishes agent rates, and OUT is where both tests read what the feed
	 * sends on.
	 */
	private static final String IN = "topic/fxRateAgentTopic", OUT = "topic/gwCounterPartyFEEDRateTopic";

	@BeforeClass
	public static void start() throws Exception {
		// Set before anything starts, so the feed picks up its settings from conf/feed and runs
		// under the FEED process name.
		System.setProperty("configPath", "conf/feed");
		System.setProperty("PROCESS_NAME", "FEED");
		BrokerStartup.start();
		new HaPluginInstaller("FEEDTEST").install(new FeedStartup("FEEDTEST")).start();
	}

	@AfterClass
	public static void stop() {
		FeedService.getInstance().endService();
	}

	@Test
	public void relaysConfiguredPairsAsCpSpotRates() throws Exception {
		// Opened before sending because a topic subscriber only sees messages published after it
		// subscribes, so an Inbox opened later could miss the relayed rates.
		Inbox out = new Inbox(OUT);
		send("GBP/USD", "F1");
		send("USD/JPY", "F2");
		send("EUR/GBP", "F3");
		// two rates come out, in either order: USD/JPY and the wildcard EUR/GBP, not GBP/USD
		CpSpotRateInfo first = out.next(CpSpotRateInfo.class, ""), second = out.next(CpSpotRateInfo.class, "");
		// Arrival order is not fixed, so the USD/JPY rate is picked by its price id; if first
		// carries F3, then rate is second.
		CpSpotRateInfo rate = "F2".equals(first.getFxPriceId()) ? first : second;
		assertEquals("EUR/GBP", (rate == first ? second : first).getCurrencyPair());
		assertEquals("USD/JPY", rate.getCurrencyPair());
		assertEquals("F2", rate.getFxPriceId());
		// compareTo rather than equals, so a rate of 150.020 with a different scale still matches
		// 150.02.
		assertEquals(0, new BigDecimal("150.02").compareTo(rate.getAskBandInfo(0).getRate()));
		assertEquals(0, new BigDecimal("149.98").compareTo(rate.getBidBandInfo(0).getRate()));
		// 450060000 is the ask 150.02 times 3,000,000.
		assertEquals(0, new BigDecimal("450060000").compareTo(rate.getAskBandInfo(0).getCounterUpperAmount()));
		CoreService core = new CoreService();
		assertEquals(core.getCpSettleDate("USD/JPY", core.getFrontDate()), rate.getBidBandInfo(0).getValueDate());
		out.close();
	}

	@Test
	public void cfdSettingSendsTheStringForm() throws Exception {
		File dir = new File("target/feed-cfd");
		dir.mkdirs();
		// Sending to cfd with currency pair ALL lets GBP/USD through, although that pair is not
		// relayed under conf/feed.
		FileWriter w = new FileWriter(new File(dir, "GwFeedConfig.properties"));
		w.write("feed.send2who=cfd\nfeed.currencyPairID=ALL\n");
		w.close();
		// The callback is built while configPath names the temporary directory, and the property
		// is set back at once so anything read later sees conf/feed again.
		System.setProperty("configPath", dir.getPath());
		FeedRateCallback cfd = new FeedRateCallback(1, new FXRateSender(OUT));
		System.setProperty("configPath", "conf/feed");
		Inbox out = new Inbox(OUT);
		FxSpotRateInfoMap map = new FxSpotRateInfoMap();
		map.put("GBP/USD", rate("GBP/USD", "C1"));
		cfd.dealItem(map);
		assertEquals("ccp=GBP/USD|ask=150.02|bid=149.98|id=C1", out.next(String.class, "C1"));
		out.close();
	}

	private static FxSpotRateInfo rate(String pair, String priceId) {
		FxSpotRateInfo rate = new FxSpotRateInfo();
		rate.setCurrencyPair(pair);
		rate.setPriceId(priceId);
		rate.setAskRate(new BigDecimal("150.02"));
		rate.setBidRate(new BigDecimal("149.98"));
		rate.setTradableFlag(true);
		rate.setUsualable(true);
		return rate;
	}

	private static void send(String pair, String priceId) throws Exception {
		FxSpotRateInfoMap map = new FxSpotRateInfoMap();
		map.put(pair, rate(pair, priceId));
		SimpleSender.getInstance(IN).sendMessage(map);
	}
}
