package stubs.bank;

import cn.mitavo.jhf.core.util.LogUtil;

import java.io.FileInputStream;

import org.apache.commons.logging.Log;

import quickfix.Acceptor;
import quickfix.DefaultMessageFactory;
import quickfix.MemoryStoreFactory;
import quickfix.SLF4JLogFactory;
import quickfix.SessionSettings;
import quickfix.SocketAcceptor;

/**
 * Stand-in for the counterparty banks of the FIX gateways: starts one QuickFIX/J acceptor with the
 * sessions and bank keys of the settings file given as the only argument (stubs/bank/&lt;cp&gt;.cfg).
 */
public class BankStartup {

	private static Log log = LogUtil.getLog(BankStartup.class);

	public static void main(String[] args) throws Exception {
		SessionSettings settings = new SessionSettings(new FileInputStream(args[0]));
		Acceptor acceptor = new SocketAcceptor(new BankApplication(settings),
				new MemoryStoreFactory(), settings, new SLF4JLogFactory(settings),
				new DefaultMessageFactory());
		acceptor.start();
		log.info("Bank stand-in listening with " + args[0]);
		Thread.currentThread().join();
	}
}
