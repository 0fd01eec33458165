/*
 * Creates and runs a QuickFIX/J socket connector for the listener given through setApp, choosing
 * acceptor or initiator mode from the session settings file. setApp must be called before startUp,
 * and close stops the connector and clears it.
 */
package cn.mitavo.jhf.gws.quickfix;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.quickfix.common.QuickfixProperty;

import org.apache.commons.logging.Log;

import quickfix.Connector;
import quickfix.DefaultMessageFactory;
import quickfix.FileStoreFactory;
import quickfix.LogFactory;
import quickfix.MessageFactory;
import quickfix.MessageStoreFactory;
import quickfix.SLF4JLogFactory;
import quickfix.SessionSettings;
import quickfix.SocketAcceptor;
import quickfix.SocketInitiator;

public class QuikcfixConnector {

	private Connector connector;

	private QuickfixListener app;
	private static Log log = LogUtil.getLog(QuikcfixConnector.class);

	public QuikcfixConnector() {

	}

	public void startUp() {
		try {
			log.info("Initiating connection to FIX Server...");
			// The settings are read through the system class loader, so the file named by
			// CONFIG_FILE must be on the classpath.
			SessionSettings settings = new SessionSettings(ClassLoader
					.getSystemResourceAsStream(QuickfixProperty.CONFIG_FILE));

			MessageStoreFactory storeFactory = new FileStoreFactory(settings);
			LogFactory logFactory = new SLF4JLogFactory(settings);
			MessageFactory messageFactory = new DefaultMessageFactory();

			// Only the exact value "acceptor" selects a SocketAcceptor, and any other value
			// selects a SocketInitiator; a missing key throws ConfigError, which is caught below.
			if (settings.getString("ConnectionType").equals("acceptor")) {
				connector = new SocketAcceptor(app, storeFactory, settings,
						logFactory, messageFactory);
				log.info("Using SocketAcceptor.");
			} else {
				connector = new SocketInitiator(app, storeFactory, settings,
						logFactory, messageFactory);
				log.info("Using SocketInitiator.");
			}

			connector.start();
		} catch (Exception e) {
			log.error("Message from CP error", e);
			// Any failure becomes an unchecked exception, so QuickfixService.startService sees it
			// and wraps it.
			throw new IllegalStateException("FIX connector failed to start", e);
		}
	}

	public void setApp(QuickfixListener app) {
		this.app = app;
	}

	public void close() {
		// connector stays null when startUp failed
		if (connector != null) {
			connector.stop();
		}
		// Clearing the field makes a second close do nothing.
		connector = null;
	}
}
