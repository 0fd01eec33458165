/*
 * Creates and starts a QuickFIX/J SocketInitiator for the GKGOH connection from a properties file,
 * and hands incoming FIX traffic to the listener given through setApp. setApp has to be called
 * before startUp, because the listener is passed to the initiator when it is built. close stops
 * the initiator and drops it.
 */
package cn.mitavo.jhf.gws.gkgoh;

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
 * GKGOH 初始化器。负责连接GKGOH 。
 * 
 */
public class GKGOHInitiator {
	private Initiator initiator;
	private GKGOHFixListener app;

	private static final String GKGOHCONFIG_FILE = "GwGKGOHFixConfig.properties";

	private static Log log = LogUtil.getLog(GKGOHInitiator.class);

	/**
	 * 启动。 启动建立FIX链接过程。
	 */
	public void startUp() {
		try {
			log.info("Initiating connection to GKGOH...");
			// An unset configPath property concatenates as the text null, so the file open fails
			// and surfaces as the IllegalStateException below.
			String configPath = System.getProperty("configPath");

			InputStream in = new FileInputStream(new File(configPath + File.separator + GKGOHCONFIG_FILE));

			SessionSettings settings;
			try {
				settings = new SessionSettings(in);
			} finally {
				// The stream is closed even when SessionSettings fails to parse it.
				in.close();
			}

			// 消息存储定义
			MessageStoreFactory storeFactory = new FileStoreFactory(settings);
			LogFactory logFactory = new SLF4JLogFactory(settings);
			MessageFactory messageFactory = new DefaultMessageFactory();

			// 连接服务定义（主服务）
			initiator = new SocketInitiator(app, storeFactory, settings, logFactory, messageFactory);

			initiator.start();

			log.info("Initiating connection to GKGOH over . ");

		} catch (Exception e) {
			log.error("Message from CP error", e);
			throw new IllegalStateException("GKGOH initiator start failed", e);
		}
	}

	public void setApp(final GKGOHFixListener app) {
		this.app = app;
	}

	/**
	 * 关闭程序
	 */
	public void close() {
		if (initiator != null) {
			initiator.stop();
		}
		// Clearing the reference makes a second close a no-op.
		initiator = null;
	}

}
