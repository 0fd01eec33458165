/*
 * Checks the quickfix relay that CTRelayFixture starts. The bank must have seen CT's configured
 * password on the relay's Logon, and the relay must report its connection on and register exactly
 * one TCP and one UDP session from the CT gateway. The MINA IoServiceManager MBean must be
 * registered and shown by the HTTP JMX view on localhost port 8000.
 */
package cn.mitavo.jhf.gws.quickfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.mitavo.jhf.gws.ct.common.CTProperty;
import cn.mitavo.jhf.gws.quickfix.common.QuickfixMessageKeeper;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Relay jobs: FIX logon to the bank with CT's password and registration of the CT gateway's
 * TCP/UDP sessions; the JMX view.
 */
public class QuickfixRelayTest {

	@BeforeClass
	public static void startAll() throws Exception {
		// The fixture starts everything only once per JVM, so this class shares the broker, bank,
		// relay and CT gateway with other test classes.
		CTRelayFixture.start();
	}

	@Test
	public void logsOnWithCTPasswordAndRegistersCTSessions() throws Exception {
		assertEquals(CTProperty.Password, CTRelayFixture.logonPassword);
		assertTrue(QuickfixMessageKeeper.getInstance().isConnectOn());
		assertTrue(CTRelayFixture.await(new Callable<Boolean>() {
			public Boolean call() {
				// The CT gateway's sessions register after startup, so the fixture's await polls
				// for up to 20 s.
				return QuickfixMessageKeeper.tcpSessionTable.size() == 1
						&& QuickfixMessageKeeper.udpSessionTable.size() == 1;
			}
		}));
	}

	@Test
	public void jmxViewAnswersOnItsPort() throws Exception {
		ObjectName name = new ObjectName("MinaServer:type=IoServiceManager");
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(name));
		InputStream in = new URL("http://localhost:8000/?name=MinaServer%3Atype%3DIoServiceManager").openStream();
		// The \A delimiter makes the whole response a single token, so next returns the full page.
		String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		assertTrue(page, page.contains("MinaServer:type=IoServiceManager") && page.contains("ManagedSessionCount"));
	}
}
