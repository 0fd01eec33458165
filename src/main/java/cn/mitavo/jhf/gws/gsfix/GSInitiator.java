/*
 * Starts a QuickFIX/J SocketInitiator from the GwGSFixConfig.properties resource, wiring in the
 * GSFixListener given by setApp, file-based message stores, SLF4J logging and the default message
 * factory. The listener is read when the initiator is built, so setApp must come before startUp
 * for messages to reach it. close stops the initiator and clears it, so repeated calls do nothing
 * more.
 */
package cn.mitavo.jhf.gws.gsfix;

import cn.mitavo.jhf.core.util.LogUtil;

import java.io.InputStream;

import org.apache.commons.logging.Log;

import quickfix.DefaultMessageFactory;
import quickfix.FileStoreFactory;
import quickfix.Initiator;
import quickfix.LogFactory;
import quickfix.MessageFactory;
import quickfix.MessageStoreFactory;
import quickfix.SLF4JLogFactory;
import quickfix.SessionSettings;
import quickfix.SocketInitiator;

public class GSInitiator {
	private Initiator initiator;
	private GSFixListener app;
	private static final String GSCONFIG_FILE = "GwGSFixConfig.properties";
	private static Log log = LogUtil.getLog(GSInitiator.class);

	public void startUp() {
		// Startup failures are logged and rethrown. Before the SocketInitiator is built they leave
		// initiator null.
		try {
			log.info("Initiating connection to GS...");
			// getSystemResourceAsStream uses the system class loader and returns null when the
			// resource is missing, which the outer catch reports as a start failure.
			InputStream configStream = ClassLoader.getSystemResourceAsStream(GSCONFIG_FILE);
			SessionSettings settings;
			try {
				settings = new SessionSettings(configStream);
			} finally {
				// The stream is closed whether or not parsing the settings succeeds.
				if (configStream != null) {
					configStream.close();
				}
			}
			MessageStoreFactory storeFactory = new FileStoreFactory(settings);
			LogFactory logFactory = new SLF4JLogFactory(settings);
			MessageFactory messageFactory = new DefaultMessageFactory();
			initiator = new SocketInitiator(app, storeFactory, settings,
					logFactory, messageFactory);
			initiator.start();
		} catch (Exception e) {
			log.error("Message from CP error", e);
			throw new IllegalStateException("GS initiator start failed", e);
		}
	}

	public void setApp(GSFixListener app) {
		this.app = app;
	}
	
	public void close(){
		// Stops the SocketInitiator built by startUp, if any.
		if (initiator != null) {
			initiator.stop();
		}
		initiator=null;
	}
}
