package cn.mitavo.jhf.gws.ocbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.io.FileInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
import quickfix.field.TradSesStatus;
import quickfix.field.TradingSessionID;
import quickfix.fix44.TradingSessionStatus;
import stubs.bank.BankApplication;
import stubs.broker.BrokerStartup;

/**
 * OCBC jobs against the broker and bank stand-ins, with OCBCService started in-process as
 * OCBCStartup starts it; the FX side is played by JMS senders and receivers here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OCBCJobsTest {

	private static SocketAcceptor bank;
	private static List<SimpleReceiver> receivers = new ArrayList<SimpleReceiver>();
	private static LinkedBlockingQueue<Serializable> rates, trades, status;
	private static final SessionID STREAM = new SessionID("FIX.4.4", "OCBCBANK", "JHFOCBCS");

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("configPath", "conf/ocbc");
		System.setProperty("PROCESS_NAME", "OCBC");
		BrokerStartup.start();
		SessionSettings settings = new SessionSettings(new FileInputStream("stubs/bank/ocbc.cfg"));
		settings.setString("Bank.QuoteIntervalMs", "200");
		bank = new SocketAcceptor(new BankApplication(settings), new MemoryStoreFactory(), settings,
				new SLF4JLogFactory(settings), new DefaultMessageFactory());
		bank.start();
		rates = inbox("topic/gwCounterPartyOCBCRateTopic");
		trades = inbox("topic/gwOrderResponseTopic");
		status = inbox("topic/CPStatusMessageTopic");
		OCBCService.getInstance().startService();
	}

	@AfterClass
	public static void stop() {
		OCBCService.getInstance().endService();
		bank.stop();
		for (SimpleReceiver r : receivers) {
			r.close();
		}
	}

	@Test
	public void job1StreamsIncrementalRefreshesAndDeletedSidesUntradable() throws Exception {
		CpSpotRateInfo rate = next(rates, CpSpotRateInfo.class, "currencyPair=USD/JPY");
		assertEquals("OCBC", rate.getCounterPartyId());
		BigDecimal bid = rate.getBidBandInfo(0).getRate(), ask = rate.getAskBandInfo(0).getRate();
		// bank: mid 150.00, spread 0.02; 1000000 per entry
		assertEquals(0, new BigDecimal("0.02").compareTo(ask.subtract(bid)));
		assertEquals(0, new BigDecimal("1000000").compareTo(rate.getAskBandInfo(0).getContractUpperAmount()));
		// the bank withdraws every 5th refresh: both entries deleted, the rate still sent, untradable,
		// with the deleted entries' ids; the next new entries are tradable again
		CpSpotRateInfo deleted = next(rates, CpSpotRateInfo.class, "tradable=false");
		assertFalse(deleted.getAskBandInfo(0).isTradable() || deleted.getBidBandInfo(0).isTradable());
		CpSpotRateInfo back = next(rates, CpSpotRateInfo.class, deleted.getCurrencyPair());
		assertTrue(back.getAskBandInfo(0).isTradable() && back.getBidBandInfo(0).isTradable());
		assertFalse(back.getAskBandInfo(0).getPriceId().equals(deleted.getAskBandInfo(0).getPriceId()));
	}

	@Test
	public void job2ExecutesTradeAndReportsReject() throws Exception {
		send("OC-T1", "EUR/USD");
		GwCpTradeResponseInfo fill = next(trades, GwCpTradeResponseInfo.class, "cpCoverId=OC-T1");
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
		assertNotNull(fill.getCpConfirmId());
		assertEquals(0, new BigDecimal("1.0850").compareTo(fill.getRate()));
		assertEquals(0, new BigDecimal("250000").compareTo(fill.getAmount()));
		assertNotNull(fill.getValueDate());

		send("OC-T2", "NZD/CHF");
		GwCpTradeResponseInfo reject = next(trades, GwCpTradeResponseInfo.class, "cpCoverId=OC-T2");
		assertTrue(reject.toString(), reject.toString().contains("successFlag=false"));
		assertEquals("Not quoted: NZD/CHF", reject.getErrorMsg());
	}

	@Test
	public void job3ReportsCpStatusAndRefusesTradesWhileClosed() throws Exception {
		awaitStatus(true); // both sessions logged on
		Session.lookupSession(STREAM).send(new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(5)));
		awaitStatus(false);
		send("OC-T3", "EUR/USD");
		GwCpTradeResponseInfo refused = next(trades, GwCpTradeResponseInfo.class, "cpCoverId=OC-T3");
		assertTrue(refused.toString(), refused.toString().contains("errorCode=1001"));
		Session.lookupSession(STREAM).send(new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(2)));
		awaitStatus(true);
		Session.lookupSession(new SessionID("FIX.4.4", "OCBCBANK", "JHFOCBCT")).logout();
		awaitStatus(false);
		awaitStatus(true); // the initiator logs on again
	}

	private static LinkedBlockingQueue<Serializable> inbox(String destination) throws Exception {
		final LinkedBlockingQueue<Serializable> queue = new LinkedBlockingQueue<Serializable>();
		SimpleReceiver receiver = new SimpleReceiver(destination);
		receiver.addCallback(new SimpleCallback() {
			public void onMessage(Serializable message) {
				queue.add(message);
			}
		});
		receivers.add(receiver);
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

	private static void send(String coverId, String pair) throws Exception {
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		request.setCpCoverId(coverId);
		request.setCounterpartyId("OCBC");
		request.setPriceId("P-" + coverId);
		request.setCurrencyPair(pair);
		request.setSide(-1);
		request.setAmount("250000");
		request.setRate("1.0850");
		SimpleSender.getInstance("queue/gwOCBCOrderRequestQueue").sendMessage(request);
	}

	/** A CPStatusMessage for OCBC with that status, then JHF_COUNTERPARTY.RUNING_STATUS matching it. */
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
			ResultSet rs = DbSessionFactory.mainSession().connection()
					.createStatement().executeQuery("SELECT RUNING_STATUS FROM JHF_COUNTERPARTY WHERE COUNTERPARTY_ID = 'OCBC'");
			rs.next();
			return rs.getInt(1);
		} finally {
			DbSessionFactory.commitTransaction(100);
		}
	}
}
