/*
 * Starts a QuickFIX/J socket initiator from GwBCFixConfig.properties, read from the directory
 * named by the configPath system property. It uses a file-backed message store, SLF4J logging and
 * the listener given to setApp as the application. setApp must be called before startUp, and close
 * stops the initiator only if one was created.
 */
package cn.mitavo.jhf.gws.bcfix;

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

public class BCFIXInitiator {
	private Initiator initiator;
	private BCFIXFixListener app;
	private static final String CSCONFIG_FILE = "GwBCFixConfig.properties";
	private static Log log = LogUtil.getLog(BCFIXInitiator.class);

	public BCFIXInitiator() {
	}

	public void startUp() {
		try {
			log.info("Initiating connection to BCFIX...");
			String configPath = System.getProperty("configPath");
			SessionSettings settings;
			// If configPath is unset, String.valueOf gives "null", so the file looked for is
			// null/GwBCFixConfig.properties and opening it fails.
			try (InputStream in = new FileInputStream(new File(new StringBuilder(String.valueOf(configPath))
													.append(File.separator).append(CSCONFIG_FILE).toString()))) {
				// Try-with-resources closes the stream once the settings have been read.
				settings = new SessionSettings(in);
			}
			MessageStoreFactory storeFactory = new FileStoreFactory(settings);
			LogFactory logFactory = new SLF4JLogFactory(settings);
			MessageFactory messageFactory = new DefaultMessageFactory();
			initiator = new SocketInitiator(app,storeFactory,settings,logFactory,messageFactory);
			initiator.start();
		} catch (Exception e) {
			log.error("Message from CP error", e);
			// Failures are rethrown unchecked, so startService treats the start as failed instead
			// of continuing.
			throw new IllegalStateException("BCFIX initiator start failed", e);
		}
	}

	public void setApp(BCFIXFixListener app) {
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
