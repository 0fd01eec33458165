/*
 * Starts DBStartup in a separate JVM and reads its output until it announces MASTER, then creates
 * the stop file in the control directory. The test then requires exit status 1 and the startup
 * line to come before the shutdown line.
 */
package cn.mitavo.jhf.gws.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

import stubs.broker.BrokerStartup;

/**
 * DB: DBStartup run as its own process becomes MASTER through HACtrlUtil and starts the
 * service; the stop command file of StopControl ends it with exit status 1.
 */
public class DBStartupTest {

	/**
	 * The 120 s limit stops the test if the child never exits and readLine blocks.
	 */
	@Test(timeout = 120000)
	public void startsAsMasterAndStopsOnRemoteCommand() throws Exception {
		BrokerStartup.start();
		File control = new File("target/db-control");
		Process db = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-DconfigPath=conf/db", "-DPROCESS_NAME=DB",
				"-DcontrolPath=" + control, "-Djava.naming.provider.url="
						+ System.getProperty("java.naming.provider.url", "tcp://localhost:61616"),
				"cn.mitavo.jhf.gws.db.main.DBStartup").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(db.getInputStream()));
		StringBuilder seen = new StringBuilder();
		try {
			// stderr is merged into stdout, and the loop ends only when the child closes its
			// output.
			for (String line; (line = out.readLine()) != null;) {
				seen.append(line).append('\n');
				if (line.contains("GW DB as MASTER started up")) {
					// The file name is the main class followed by ".stop", created only after the
					// MASTER line appears.
					new File(control, "cn.mitavo.jhf.gws.db.main.DBStartup.stop").createNewFile();
				}
			}
			// The whole output is the failure message, so a wrong exit status shows what the child
			// logged.
			assertEquals(seen.toString(), 1, db.waitFor());
		} finally {
			// Kills the child if reading or the assertion fails.
			db.destroy();
		}
		int master = seen.indexOf("GW DB as MASTER started up");
		// If the shutdown line is missing, indexOf gives -1 and the comparison fails.
		assertTrue(seen.toString(), master >= 0 && master < seen.indexOf("GW DB Shutdown Completed"));
	}
}
