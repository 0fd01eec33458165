/*
 * Builds and starts the QuickFIX/J socket initiator that connects to MS. It reads the session
 * settings from GwMSFixConfig.properties in the directory named by the configPath system property,
 * and it uses the MSFixListener supplied through setApp; close stops the initiator.
 */
package cn.mitavo.jhf.gws.ms;

import cn.mitavo.jhf.core.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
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

public class MSInitiator {

	private Initiator initiator;
	private MSFixListener app;
	private static final String MSCONFIG_FILE = "GwMSFixConfig.properties";

	private static Log log = LogUtil.getLog(MSInitiator.class);

	/**
	 * Failures are logged and rethrown.
	 */
	public void startUp() {
		try {
			log.info("Initiating connection to MS...");
			String configPath = System.getProperty("configPath");

			// The stream is needed only while SessionSettings parses it, so the finally block
			// closes it whether or not parsing succeeds.
			InputStream in = new FileInputStream(new File(configPath
					+ File.separator + MSCONFIG_FILE));

			SessionSettings settings;
			try {
				settings = new SessionSettings(in);
			} finally {
				in.close();
			}
			MessageStoreFactory storeFactory = new FileStoreFactory(settings);
			LogFactory logFactory = new SLF4JLogFactory(settings);
			MessageFactory messageFactory = new DefaultMessageFactory();

			// setApp must be called before startUp, because the listener passed here receives
			// every session callback.
			initiator = new SocketInitiator(app, storeFactory, settings,
					logFactory, messageFactory);

			initiator.start();
			log.info("Initiating connection to MS over . ");
		} catch (Exception e) {
			log.error("Message from CP error", e);
			throw new IllegalStateException("MS initiator start failed", e);
		}
	}

	public void setApp(MSFixListener app) {
		this.app = app;
	}

	public void close() {
		// startUp may have failed before the initiator was created
		if (initiator != null) {
			initiator.stop();
		}
		// Clearing the reference makes a second close do nothing.
		initiator = null;
	}
}
