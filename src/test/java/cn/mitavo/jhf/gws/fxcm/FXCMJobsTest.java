package cn.mitavo.jhf.gws.fxcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.gws.db.Inbox;
import cn.mitavo.jhf.gws.fxcm.common.FixUtil;

import java.io.FileInputStream;
import java.math.BigDecimal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import quickfix.DefaultMessageFactory;
import quickfix.MemoryStoreFactory;
import quickfix.SLF4JLogFactory;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.SocketAcceptor;
import stubs.bank.BankApplication;
import stubs.broker.BrokerStartup;

/**
 * FXCM jobs against the broker and bank stand-ins, with FXCMService started in-process as
 * FXCMStartup starts it; the FX side is played by JMS senders and receivers here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FXCMJobsTest {

	private static SocketAcceptor bank;
	/**
	 * Opened before the service starts, so the first status and rates published on these topics
	 * are not missed.
	 */
	private static Inbox rates, trades, status;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("configPath", "conf/fxcm");
		System.setProperty("PROCESS_NAME", "FXCM");
		BrokerStartup.start();
		SessionSettings settings = new SessionSettings(new FileInputStream("stubs/bank/fxcm.cfg"));
		// Quotes every 200 ms keep the wait for a first rate short.
		settings.setString("Bank.QuoteIntervalMs", "200");
		bank = new SocketAcceptor(new BankApplication(settings), new MemoryStoreFactory(), settings,
				new SLF4JLogFactory(settings), new DefaultMessageFactory());
		bank.start();
		rates = new Inbox("topic/gwCounterPartyFXCMRateTopic");
		trades = new Inbox("topic/gwOrderResponseTopic");
		status = new Inbox("topic/CPStatusMessageTopic");
		DbSessionFactory.beginTransaction(100);
		DbSessionFactory.commitTransaction(100);
		FXCMService.getInstance().startService();
		Inbox.awaitStatus(status, "FXCM", true); // the bank's UserResponse
	}

	@AfterClass
	public static void stop() {
		FXCMService.getInstance().endService();
		bank.stop();
		for (Inbox i : new Inbox[] { rates, trades, status }) {
			i.close();
		}
	}

	@Test
	public void job1StreamsMarketDataAsRates() throws Exception {
		CpSpotRateInfo rate = rates.next(CpSpotRateInfo.class, "currencyPair=EUR/USD");
		assertEquals("FXCM", rate.getCounterPartyId());
		BigDecimal bid = rate.getBidBandInfo(0).getRate(), ask = rate.getAskBandInfo(0).getRate();
		// bank: mid 1.0850, spread 0.0002
		assertEquals(0, new BigDecimal("0.0002").compareTo(ask.subtract(bid)));
		assertEquals(8, rate.getAskBandInfo(0).getValueDate().length());
	}

	@Test
	public void job2ExecutesOrderAndReportsReject() throws Exception {
		send("FXCM-T1", "USD/JPY");
		GwCpTradeResponseInfo fill = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=FXCM-T1");
		// The whole response is used as the failure message, so a failed fill shows its fields.
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
		assertNotNull(fill.getCpConfirmId());
		assertEquals(0, new BigDecimal("150.01").compareTo(fill.getRate()));
		assertEquals(0, new BigDecimal("250000").compareTo(fill.getAmount()));

		send("FXCM-T2", "NZD/CHF");
		GwCpTradeResponseInfo reject = trades.next(GwCpTradeResponseInfo.class, "cpCoverId=FXCM-T2");
		assertTrue(reject.toString(), reject.toString().contains("successFlag=false"));
		assertEquals("Not quoted: NZD/CHF", reject.getErrorMsg());

		// an order the trade session does not send is answered 1005 and not kept
		FixUtil.setTradeSessionID(new SessionID("FIX.4.4", "JHFFXCM", "NONE"));
		try {
			send("FXCM-T9", "USD/JPY");
			assertEquals("1005", Inbox.field(trades.next(GwCpTradeResponseInfo.class, "cpCoverId=FXCM-T9"), "errorCode"));
			assertNull(FXCMService.getInstance().getFXCMControl().getRequests("FXCM-T9"));
		} finally {
			FixUtil.setTradeSessionID(new SessionID("FIX.4.4", "JHFFXCM", "FXCMBANK"));
		}
	}

	@Test
	public void job3ReportsCpStatusOnLogoutAndEndOfService() throws Exception {
		// Logging out from the bank's side makes the gateway report down, then up again once it
		// has logged on and exchanged the user request and response.
		Session.lookupSession(new SessionID("FIX.4.4", "FXCMBANK", "JHFFXCM")).logout();
		Inbox.awaitStatus(status, "FXCM", false);
		Inbox.awaitStatus(status, "FXCM", true); // logon again, UserRequest, UserResponse
		FXCMService.getInstance().endService();
		Inbox.awaitStatus(status, "FXCM", false);
	}

	@Test
	public void job9StartFailsWithoutItsSettings() {
		// conf/none holds no settings, so startUp must throw IllegalStateException; configPath is
		// restored whatever happens.
		System.setProperty("configPath", "conf/none");
		try {
			new FXCMInitiator().startUp();
			fail("started without settings");
		} catch (IllegalStateException e) {
			// the failed start reaches startService, and so the start command
		} finally {
			System.setProperty("configPath", "conf/fxcm");
		}
	}

	/**
	 * Each request buys 250,000 at 150.01 for the given pair, the figures the fill assertions
	 * check; the response is looked up by its cover id.
	 */
	private static void send(String coverId, String pair) throws Exception {
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		request.setCpCoverId(coverId);
		request.setCounterpartyId("FXCM");
		request.setPriceId("P-" + coverId);
		request.setCurrencyPair(pair);
		request.setSide(1);
		request.setAmount("250000");
		request.setRate("150.01");
		SimpleSender.getInstance("queue/gwFXCMOrderRequestQueue").sendMessage(request);
	}
}
