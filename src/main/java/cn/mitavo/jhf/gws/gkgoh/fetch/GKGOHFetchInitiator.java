/*
 * Reads QuickFIX/J session settings from GKGOHFetch.properties in the directory named by the
 * configPath system property. It then starts a SocketInitiator with file-based message storage and
 * SLF4J logging. setApp must be called before startUp, because the initiator is constructed with
 * that application; close stops and discards it.
 */
package cn.mitavo.jhf.gws.gkgoh.fetch;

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

public class GKGOHFetchInitiator {

	private Initiator				initiator;
	private GKGOHFetch			app;
	private final static String	GKGOHCONFIG_FILE			= "GKGOHFetch.properties";
	private static Log				log;

	static {
		log = LogUtil.getLog(GKGOHFetchInitiator.class);
	}

	public void startUp() {
		try {
			log.info("Initiating connection to GKGOH Fetch ...");
			String configPath = System.getProperty("configPath");
			InputStream in = new FileInputStream(new File(configPath + File.separator + GKGOHCONFIG_FILE));
			SessionSettings settings;
			try {
				// The stream is closed in the finally block whether or not parsing the settings
				// succeeds.
				settings = new SessionSettings(in);
			} finally {
				in.close();
			}
			
			log.info("SessionSettings:"+ settings.toString());
			MessageStoreFactory storeFactory = new FileStoreFactory(settings);
			LogFactory logFactory = new SLF4JLogFactory(settings);
			MessageFactory messageFactory = new DefaultMessageFactory();
			initiator = new SocketInitiator(app, storeFactory, settings, logFactory, messageFactory);
			
			initiator.start();
			log.info("Initiating connection to GKGOH Fetch over . ");
		} catch (Exception e) {
			// Any startup failure, including a missing file, is only logged; initiator then stays
			// null, so close does nothing.
			log.error("Message from GKGOH Fetch error", e);
		}
	}

	public void setApp(GKGOHFetch app) {
		this.app = app;
	}

	public void close() {
		// The null check means close does nothing after a failed startUp or a second call.
		if (initiator != null) {
			initiator.stop();
			initiator = null;
		}
	}
}
