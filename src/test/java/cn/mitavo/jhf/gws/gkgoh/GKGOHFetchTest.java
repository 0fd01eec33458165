package cn.mitavo.jhf.gws.gkgoh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.gws.db.Inbox;
import cn.mitavo.jhf.gws.gkgoh.fetch.GKGOHFetch;
import cn.mitavo.jhf.gws.gkgoh.main.GKGOHFetchStartup;

import java.io.File;
import java.io.FileInputStream;
import java.sql.ResultSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import quickfix.DefaultMessageFactory;
import quickfix.Message;
import quickfix.MemoryStoreFactory;
import quickfix.SLF4JLogFactory;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.SocketAcceptor;
import quickfix.field.ClOrdID;
import quickfix.field.LastPx;
import quickfix.field.LastQty;
import quickfix.field.OrderID;
import quickfix.field.PreviouslyReported;
import quickfix.field.Side;
import quickfix.field.Symbol;
import quickfix.field.TradeDate;
import quickfix.field.TradeReportID;
import quickfix.field.TradeRequestID;
import quickfix.field.TransactTime;
import quickfix.fix44.TradeCaptureReport;
import stubs.bank.BankApplication;
import stubs.broker.BrokerStartup;

/**
 * GKGOH fetch job against the broker and bank stand-ins, started in-process as GKGOHFetchStartup
 * starts it; the trades it fetches are made at the bank by the GKGOH gateway, run as its own
 * program, from requests the FX side sends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GKGOHFetchTest {

	private static final SessionID FETCH = new SessionID("FIX.4.4", "GKGOHBANK", "JHFGKGOHF");
	private static SocketAcceptor bank;
	private static Process gateway;
	private static final LinkedBlockingQueue<Message> toBank = new LinkedBlockingQueue<Message>();

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("configPath", "conf/gkgoh-fetch");
		System.setProperty("PROCESS_NAME", "GKGOHFETCH");
		BrokerStartup.start();
		SessionSettings settings = new SessionSettings(new FileInputStream("stubs/bank/gkgoh.cfg"));
		bank = new SocketAcceptor(new BankApplication(settings) {
			public void fromApp(Message msg, SessionID sid) {
				toBank.add(msg);
				super.fromApp(msg, sid);
			}
		}, new MemoryStoreFactory(), settings, new SLF4JLogFactory(settings), new DefaultMessageFactory());
		bank.start();
		gateway = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-DconfigPath=conf/gkgoh", "-DPROCESS_NAME=GKGOH",
				"cn.mitavo.jhf.gws.gkgoh.main.GKGOHStartup").redirectErrorStream(true)
				.redirectOutput(new File("target/gkgoh-gateway.log")).start();
		new GKGOHFetchStartup().startUp();
		assertTrue(Inbox.await(() -> Session.lookupSession(new SessionID("FIX.4.2", "GKGOHBANK", "JHFGKGOH")).isLoggedOn()
				&& Session.lookupSession(FETCH).isLoggedOn()));
		assertNotNull(nextToBank("AD", "263=1"));
	}

	@AfterClass
	public static void stop() {
		gateway.destroy();
		GKGOHFetch.getInstance().shutDown();
		bank.stop();
	}

	@Test
	public void storesEachReportedTradeOnce() throws Exception {
		GwCpTradeRequestInfo request = new GwCpTradeRequestInfo();
		request.setCpCoverId("GKF-1");
		request.setCounterpartyId("GKGOH");
		request.setPriceId("P-GKF-1");
		request.setCurrencyPair("EUR/USD");
		request.setSide(-1);
		request.setAmount("2000000");
		request.setRate("1.0840");
		SimpleSender.getInstance("queue/gwGKGOHOrderRequestQueue").sendMessage(request);
		// the fill reaches the fetch's subscription as a TradeCaptureReport, acknowledged once stored
		Message ack = nextToBank("AR", "571=T");
		assertNotNull(ack);
		String reportId = ack.getString(571);
		assertTrue(Inbox.await(() -> count("CP_CONFIRM_ID = '" + reportId + "'") == 1));
		assertEquals(1, count("CP_CONFIRM_ID = '" + reportId + "' AND CURRENCY_PAIR = 'EUR/USD' AND NEAR_SIDE = -1"
				+ " AND NEAR_LEFT_AMOUNT = 2000000 AND NEAR_RIGHT_AMOUNT = 2168000 AND NEAR_RATE = 1.084"
				+ " AND BOOKING_TYPE = 1 AND DEALER_USER_ID = 'JHFGKGOHF' AND CLIENT_REFERENCE IS NOT NULL"));

		// logging on again asks for every trade again: the stored one is acknowledged, not stored twice
		toBank.clear();
		Session.lookupSession(FETCH).logout();
		assertNotNull(nextToBank("AR", "571=" + reportId));
		assertEquals(1, count("CP_CONFIRM_ID = '" + reportId + "'"));
	}

	@Test
	public void acknowledgesApiTradeWithoutStoringIt() throws Exception {
		TradeCaptureReport report = new TradeCaptureReport(new TradeReportID("TAPI-1"), new PreviouslyReported(false),
				new LastQty(1000000), new LastPx(150.01), new TradeDate("20261217"), new TransactTime());
		report.set(new TradeRequestID("R-API"));
		report.set(new Symbol("USD/JPY"));
		report.setString(65, "SP");
		TradeCaptureReport.NoSides side = new TradeCaptureReport.NoSides();
		side.set(new Side(Side.BUY));
		side.set(new OrderID("O-API"));
		side.set(new ClOrdID("API-1")); // placed through the API: already known to the FX side
		report.addGroup(side);
		toBank.clear();
		Session.lookupSession(FETCH).send(report);
		assertNotNull(nextToBank("AR", "571=TAPI-1"));
		assertEquals(0, count("CP_CONFIRM_ID = 'TAPI-1'"));
	}

	/** The next message of that type the bank received whose text contains text, within 15 s, else null. */
	private static Message nextToBank(String type, String text) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		for (Message m; (m = toBank.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (type.equals(m.getHeader().getString(35)) && m.toString().replace('\u0001', '|').contains(text)) {
				return m;
			}
		}
		return null;
	}

	private static int count(String where) throws Exception {
		DbSessionFactory.beginTransaction(100);
		try {
			ResultSet rs = DbSessionFactory.mainSession().connection().createStatement()
					.executeQuery("SELECT COUNT(*) FROM JHF_CP_AUTOBAHN_EXECUTION WHERE COUNTERPARTY_ID = 'GKGOH' AND " + where);
			rs.next();
			return rs.getInt(1);
		} finally {
			DbSessionFactory.commitTransaction(100);
		}
	}
}
