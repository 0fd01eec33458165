package cn.mitavo.jhf.gws.ocbc;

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

/**
 * Opens the FIX connection to OCBC. It uses a QuickFIX/J socket initiator configured from
 * GwOCBCFixConfig.properties in the directory named by the configPath system property.
 */
public class OCBCInitiator {

	private Initiator initiator;
	private OCBCFixListener app;
	private static final String OCBCCONFIG_FILE = "GwOCBCFixConfig.properties";

	private static Log log = LogUtil.getLog(OCBCInitiator.class);

	/**
	 * Failures are logged and rethrown.
	 */
	public void startUp() {
		try {
			log.info("Initiating connection to OCBC...");
			String configPath = System.getProperty("configPath");

			SessionSettings settings;
			try (InputStream in = new FileInputStream(new File(configPath
					+ File.separator + OCBCCONFIG_FILE))) {
				settings = new SessionSettings(in);
			}
			MessageStoreFactory storeFactory = new FileStoreFactory(settings);
			LogFactory logFactory = new SLF4JLogFactory(settings);
			MessageFactory messageFactory = new DefaultMessageFactory();

			// app must have been set through setApp before startUp. It receives every session
			// callback.
			initiator = new SocketInitiator(app, storeFactory, settings,
					logFactory, messageFactory);

			initiator.start();
			log.info("Initiating connection to OCBC over . ");
		} catch (Exception e) {
			log.error("Message from CP error", e);
			throw new IllegalStateException("OCBC initiator start failed", e);
		}
	}

	public void setApp(OCBCFixListener app) {
		this.app = app;
	}

	public void close() {
		// startUp may have failed before the initiator was created
		if (initiator != null) {
			initiator.stop();
		}
		initiator = null;
	}
}
