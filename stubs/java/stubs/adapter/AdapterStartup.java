/*
 * Stand-in for the FIX socket adapter server of the BC gateway and the BC trade fetch (see
 * SocketAdapter): starts it with a settings file, or sends one command to a running one.
 */
package stubs.adapter;

import cn.mitavo.jhf.core.util.LogUtil;

import com.melnebex.util.commandline.rmi.IHasCommandLine;

import java.io.FileInputStream;
import java.rmi.Naming;
import java.util.Properties;

import org.apache.commons.logging.Log;

/**
 * AdapterStartup &lt;settings&gt; starts the adapter; AdapterStartup &lt;settings&gt; &lt;command
 * words&gt; runs the command (e.g. s_disconnect all) on the running adapter's command line
 * (Adapter.RmiUrl) and prints its answer.
 */
public class AdapterStartup {

	private static Log log = LogUtil.getLog(AdapterStartup.class);

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		FileInputStream in = new FileInputStream(args[0]);
		settings.load(in);
		in.close();
		if (args.length > 1) {
			StringBuilder command = new StringBuilder();
			for (int i = 1; i < args.length; i++) {
				command.append(i > 1 ? " " : "").append(args[i]);
			}
			IHasCommandLine adapter = (IHasCommandLine) Naming.lookup(settings.getProperty("Adapter.RmiUrl"));
			System.out.print(adapter.getCommandLine(null).processCommand(command.toString()));
			return;
		}
		new SocketAdapter(settings).start();
		log.info("Socket adapter stand-in started with " + args[0]);
		Thread.currentThread().join();
	}
}
