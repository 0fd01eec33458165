/*
 * Builds and starts a QuickFIX/J SocketInitiator for the FXCM listener, reading session settings
 * from GwFXCMFixConfig.properties in the directory named by the configPath system property. It
 * uses file-based message stores and SLF4J logging. setApp must be called before startUp, because
 * the initiator receives whatever listener app holds at that moment.
 */
package cn.mitavo.jhf.gws.fxcm;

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

public class FXCMInitiator {
	private Initiator initiator;
	private FXCMFixListener app;
	private static final String FXCMCONFIG_FILE = "GwFXCMFixConfig.properties";

	private static Log log = LogUtil.getLog(FXCMInitiator.class);

	/**
	 * 读取配置，创建 FIX initiator 并开始连接
	 */
	public void startUp() {
		try {
			log.info("Initiating connection to FXCM...");
			String configPath = System.getProperty("configPath");
			SessionSettings settings;
			// If configPath is unset, String.valueOf gives "null", so the file is looked up as
			// null/GwFXCMFixConfig.properties relative to the working directory;
			// try-with-resources closes the stream once the settings are parsed.
			try (InputStream in = new FileInputStream(new File(new StringBuilder(String.valueOf(configPath)).append(File.separator).append(FXCMCONFIG_FILE).toString()))) {
				settings = new SessionSettings(in);
			}
			MessageStoreFactory storeFactory = new FileStoreFactory(settings);
			LogFactory logFactory = new SLF4JLogFactory(settings);
			MessageFactory messageFactory = new DefaultMessageFactory();

			initiator = new SocketInitiator(app, storeFactory, settings, logFactory, messageFactory);
			initiator.start();

			log.info("Initiating connection to FXCM over . ");
		} catch (Exception e) {
			log.error("Message from CP error", e);
			// Any failure is logged and rethrown unchecked, and FXCMService.startService wraps it
			// in a GWException.
			throw new IllegalStateException("FXCM initiator start failed", e);
		}
	}

	public void setApp(FXCMFixListener app) {
		this.app = app;
	}

	public void close() {
		if (initiator != null) {
			initiator.stop();
		}
		// Nulling the field lets close run again without stopping twice.
		initiator = null;
	}

}
