package cn.mitavo.jhf.gws.rateanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.gws.db.Inbox;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.broker.BrokerStartup;

/**
 * Rate analysis job: the analysis program stand-in runs as its own process (stubs/analysis/analysis.cfg:
 * every 4th answer of a pair moved by its Shift), RateAnalyserStartup is started in-process; the
 * test plays the CP gateway on topic/gwCounterPartyOCBCRateTopic and reads topic/gwCounterPartyHBRateTopic.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RateAnalysisJobsTest {

	private static Process program;
	private static Inbox hb;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("configPath", "conf/rateanalysis");
		BrokerStartup.start();
		for (String f : new String[] { "USDJPY.in", "USDJPY.out", "EURUSD.in", "EURUSD.out" }) {
			new File("data/rateanalysis", f).delete();
		}
		program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "stubs.analysis.AnalysisProgram", "stubs/analysis/analysis.cfg")
				.redirectErrorStream(true).redirectOutput(new File("target/analysis-program.log")).start();
		for (int i = 0; i < 100 && !new File("data/rateanalysis/EURUSD.in").exists(); i++) {
			Thread.sleep(100);
		}
		new RateAnalyserStartup().startUp();
		hb = new Inbox("topic/gwCounterPartyHBRateTopic");
	}

	@AfterClass
	public static void stop() {
		hb.close();
		program.destroy();
	}

	@Test
	public void analysesCpRatesAndAppliesTheDeviationRanges() throws Exception {
		// USD/JPY: answers 1-3 at the CP mid are valid, the 4th (0.5 away) is published untradable
		for (int n = 1; n <= 4; n++) {
			cpRate("USD/JPY", "150.01", "149.99");
			CpSpotRateInfo rate = hb.next(CpSpotRateInfo.class, "USDJPY-");
			assertTrue(rate.getFxPriceId(), rate.getFxPriceId().endsWith("-" + n));
			assertEquals("HB", rate.getCounterPartyId());
			assertEquals(n < 4, rate.getAskBandInfo(0).isTradable() && rate.getBidBandInfo(0).isTradable());
			BigDecimal mid = new BigDecimal(n < 4 ? "150.000" : "150.500");
			assertEquals(0, mid.add(new BigDecimal("0.01")).compareTo(rate.getAskBandInfo(0).getRate()));
		}
		// the analyser's record of the latest CP rate: mid 150.000 in thousandths
		assertEquals(150000, java.nio.ByteBuffer.wrap(Files.readAllBytes(new File("data/rateanalysis/USDJPY.out").toPath())).getInt(6));
		// EUR/USD: the 4th answer (0.005 away) is invalid and dropped; the 5th comes next
		for (int n = 1; n <= 5; n++) {
			cpRate("EUR/USD", "1.0851", "1.0849");
			if (n == 4) {
				awaitInput("EURUSD", "-4 ");
			} else {
				CpSpotRateInfo rate = hb.next(CpSpotRateInfo.class, "EURUSD-");
				assertTrue(rate.getFxPriceId(), rate.getFxPriceId().endsWith("-" + n));
			}
		}
	}

	@Test
	public void dropsRepeatedAndCorruptRecords() throws Exception {
		File input = new File("data/rateanalysis/USDJPY.in");
		byte[] last = Files.readAllBytes(input.toPath());
		Files.write(input.toPath(), last); // the same price id again
		Thread.sleep(500);
		last[20] ^= 1; // check keys no longer match
		Files.write(input.toPath(), last);
		Thread.sleep(500);
		cpRate("USD/JPY", "150.01", "149.99");
		CpSpotRateInfo next = hb.next(CpSpotRateInfo.class, "USDJPY-");
		assertTrue(next.getFxPriceId(), next.getFxPriceId().endsWith("-5"));
		assertFalse(new String(last, 0, 60).trim().equals(next.getFxPriceId()));
	}

	private static void cpRate(String pair, String ask, String bid) throws Exception {
		CpSpotRateInfo rate = new CpSpotRateInfo();
		rate.setCounterPartyId("OCBC");
		rate.setCurrencyPair(pair);
		rate.setFxPriceId("CP-" + System.nanoTime());
		rate.setUsualable(true);
		rate.setMessageTime(new java.util.Date());
		rate.setAskBandInfoList(band(ask));
		rate.setBidBandInfoList(band(bid));
		SimpleSender.getInstance("topic/gwCounterPartyOCBCRateTopic").sendMessage(rate);
	}

	private static RateBandInfo band(String rate) {
		RateBandInfo band = new RateBandInfo();
		band.setRate(new BigDecimal(rate));
		band.setTradable(true);
		return band;
	}

	/** Waits until the program has answered in the pair's input file with that id ending. */
	private static void awaitInput(String pair, String idEnd) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (new String(Files.readAllBytes(new File("data/rateanalysis/" + pair + ".in").toPath())).contains(idEnd)) {
				Thread.sleep(300);
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no answer " + idEnd + " for " + pair);
	}
}
