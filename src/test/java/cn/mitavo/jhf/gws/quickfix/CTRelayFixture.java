package cn.mitavo.jhf.gws.quickfix;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.gws.ct.CTService;
import cn.mitavo.jhf.gws.ct.common.CTProperty;
import cn.mitavo.jhf.gws.quickfix.common.QuickfixMessageKeeper;
import cn.mitavo.jhf.gws.quickfix.common.QuickfixProperty;

import java.io.FileInputStream;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import quickfix.Acceptor;
import quickfix.DefaultMessageFactory;
import quickfix.FieldNotFound;
import quickfix.MemoryStoreFactory;
import quickfix.Message;
import quickfix.SLF4JLogFactory;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.SocketAcceptor;
import stubs.bank.BankApplication;
import stubs.broker.BrokerStartup;

/**
 * Starts the JMS broker, the stand-in bank (stubs/bank/quickfix.cfg), the quickfix relay and the CT
 * gateway once per JVM for the CT/relay job tests, and stops them when the JVM ends. Heartbeats are
 * set to 1 s so the tests see them flow. The bank rejects quote responses over its quoted size.
 */
public class CTRelayFixture {
	/** Bank side of the relay's quote session. */
	public static final SessionID BANK_QUOTE = new SessionID("FIX.4.4", "CITI", "JHFCTQ");
	/** Application messages the bank received, and the Password of the relay's Logon. */
	public static final List<Message> bankReceived = new CopyOnWriteArrayList<Message>();
	public static volatile String logonPassword;
	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		BrokerStartup.start();
		SessionSettings settings = new SessionSettings(new FileInputStream("stubs/bank/quickfix.cfg"));
		final Acceptor bank = new SocketAcceptor(new BankApplication(settings) {
			public void fromAdmin(Message m, SessionID sid) {
				try {
					logonPassword = m.getString(554);
				} catch (FieldNotFound e) {
					// not a Logon
				}
			}

			public void fromApp(Message m, SessionID sid) {
				bankReceived.add(m);
				try {
					// a QuoteResponse over 1,000,000 names a pair the bank doesn't quote: the bank rejects it
					if (m.isSetField(694) && m.getDouble(38) > 1000000)
						m.setString(55, "XXX/YYY");
				} catch (FieldNotFound e) {
					// no quantity
				}
				super.fromApp(m, sid);
			}
		}, new MemoryStoreFactory(), settings, new SLF4JLogFactory(settings), new DefaultMessageFactory());
		bank.start();

		System.setProperty("configPath", "conf/quickfix");
		QuickfixProperty.HeartBtInt = 1;
		QuickfixService.getInstance().startService();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return QuickfixMessageKeeper.getInstance().isConnectOn();
			}
		});
		System.setProperty("configPath", "conf/ct");
		CTProperty.HeartBtInt = 1;
		CTService.getInstance().startService();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				CTService.getInstance().endService();
				QuickfixService.getInstance().endService();
				bank.stop();
			}
		});
		started = true;
	}

	/** Waits up to 20 s for the condition. */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(100);
		}
		return true;
	}

	public static void send(String destination, Serializable message) throws Exception {
		SimpleSender.getInstance(destination).sendMessage(message);
	}
}
