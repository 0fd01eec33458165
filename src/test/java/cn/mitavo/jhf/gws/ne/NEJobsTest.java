package cn.mitavo.jhf.gws.ne;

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
import cn.mitavo.jhf.core.util.PropertiesLoader;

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
import quickfix.fix42.TradingSessionStatus;
import stubs.bank.BankApplication;
import stubs.broker.BrokerStartup;

/**
 * NE jobs against the broker and bank stand-ins, with NEService started in-process as NEStartup
 * starts it; the FX side is played by JMS senders and receivers here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NEJobsTest {

	private static SocketAcceptor bank;
	private static List<SimpleReceiver> receivers = new ArrayList<SimpleReceiver>();
	private static LinkedBlockingQueue<Serializable> rates, trades, status;
	private static final SessionID STREAM = new SessionID("FIX.4.2", "NEBANK", "JHFNES");

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("configPath", "conf/ne");
		System.setProperty("PROCESS_NAME", "NE");
		BrokerStartup.start();
		SessionSettings settings = new SessionSettings(new FileInputStream("stubs/bank/ne.cfg"));
		settings.setString("SocketAcceptPort", PropertiesLoader.getProperties("GwNEFixConfig.properties")
				.getProperty("SocketConnectPort"));
		settings.setString("Bank.QuoteIntervalMs", "200");
		bank = new SocketAcceptor(new BankApplication(settings), new MemoryStoreFactory(), settings,
				new SLF4JLogFactory(settings), new DefaultMessageFactory());
		bank.start();
		rates = inbox("topic/gwCounterPartyNERateTopic");
		trades = inbox("topic/gwOrderResponseTopic");
		status = inbox("topic/CPStatusMessageTopic");
		NEService.getInstance().startService();
	}

	@AfterClass
	public static void stop() {
		NEService.getInstance().endService();
		bank.stop();
		for (SimpleReceiver r : receivers) {
			r.close();
		}
	}

	@Test
	public void job1StreamsRatesOnceSessionOpens() throws Exception {
		// the bank's TradingSessionStatus 2 after logon makes it subscribe
		CpSpotRateInfo rate = next(rates, CpSpotRateInfo.class, "currencyPair=USD/JPY");
		assertEquals("NE", rate.getCounterPartyId());
		BigDecimal bid = rate.getBidBandInfo(0).getRate(), ask = rate.getAskBandInfo(0).getRate();
		// bank: mid 150.00, spread 0.02
		assertEquals(0, new BigDecimal("0.02").compareTo(ask.subtract(bid)));
		assertTrue(bid.doubleValue() > 149.97 && ask.doubleValue() < 150.03);
		assertTrue(rate.getBidBandInfo(0).isTradable() && rate.getAskBandInfo(0).isTradable());

		// every fifth refresh deletes the bid entry: that side turns untradable, the ask stays
		CpSpotRateInfo deleted = next(rates, CpSpotRateInfo.class, "tradable=false");
		assertFalse(deleted.getBidBandInfo(0).isTradable());
		assertTrue(deleted.getAskBandInfo(0).isTradable());
		// the next refresh brings new entries, tradable again
		CpSpotRateInfo renewed = next(rates, CpSpotRateInfo.class, "currencyPair=" + deleted.getCurrencyPair());
		assertTrue(renewed.getBidBandInfo(0).isTradable());
		assertFalse(deleted.getBidBandInfo(0).getPriceId().equals(renewed.getBidBandInfo(0).getPriceId()));
	}

	@Test
	public void job2ExecutesTradeAndReportsReject() throws Exception {
		send("NE-T1", "USD/JPY");
		GwCpTradeResponseInfo fill = next(trades, GwCpTradeResponseInfo.class, "cpCoverId=NE-T1");
		assertTrue(fill.toString(), fill.toString().contains("successFlag=true"));
		assertNotNull(fill.getCpConfirmId());
		assertNotNull(fill.getValueDate());
		assertEquals(0, new BigDecimal("150.01").compareTo(fill.getRate()));
		assertEquals(0, new BigDecimal("250000").compareTo(fill.getAmount()));

		send("NE-T2", "NZD/CHF");
		GwCpTradeResponseInfo reject = next(trades, GwCpTradeResponseInfo.class, "cpCoverId=NE-T2");
		assertTrue(reject.toString(), reject.toString().contains("successFlag=false"));
		assertEquals("Not quoted: NZD/CHF", reject.getErrorMsg());
	}

	@Test
	public void job3ReportsCpStatus() throws Exception {
		awaitStatus(true); // logon
		Session.lookupSession(STREAM).send(new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(5)));
		awaitStatus(false);
		Session.lookupSession(STREAM).send(new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(2)));
		awaitStatus(true);
		Session.lookupSession(STREAM).send(new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(1)));
		awaitStatus(false);
		// while down, a trade request is answered with error 1001
		send("NE-T3", "USD/JPY");
		assertTrue(next(trades, GwCpTradeResponseInfo.class, "cpCoverId=NE-T3").toString().contains("errorCode=1001"));
		Session.lookupSession(STREAM).send(new TradingSessionStatus(new TradingSessionID("FX"), new TradSesStatus(2)));
		awaitStatus(true);
		Session.lookupSession(STREAM).logout();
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
		request.setCounterpartyId("NE");
		request.setPriceId("P-" + coverId);
		request.setCurrencyPair(pair);
		request.setSide(1);
		request.setAmount("250000");
		request.setRate("150.01");
		SimpleSender.getInstance("queue/gwNEOrderRequestQueue").sendMessage(request);
	}

	/** A CPStatusMessage for NE with that status, then JHF_COUNTERPARTY.RUNING_STATUS matching it. */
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
					.createStatement().executeQuery("SELECT RUNING_STATUS FROM JHF_COUNTERPARTY WHERE COUNTERPARTY_ID = 'NE'");
			rs.next();
			return rs.getInt(1);
		} finally {
			DbSessionFactory.commitTransaction(100);
		}
	}
}
