/*
 * Starts and stops two FIX socket connections, one for quotes and one for trades, each configured
 * from its own properties file on the system class path. Both initiators share the listener given
 * to setApp, which must be set before startUp; close stops them and clears the references so a
 * repeated call does nothing.
 */
package cn.mitavo.jhf.gws.mc;

import cn.mitavo.jhf.core.util.LogUtil;

import org.apache.commons.logging.Log;

import quickfix.DefaultMessageFactory;
import quickfix.FileStoreFactory;
import quickfix.Initiator;
import quickfix.SLF4JLogFactory;
import quickfix.SessionSettings;
import quickfix.SocketInitiator;

public class MCInitiator {
	private Initiator quoteInitiator;
	private Initiator tradeInitiator;
	private MCFixListener app;
	private static final String MCCONFIG_QUOTE_FILE = "GwMCQuoteConfig.properties";
	private static final String MCCONFIG_TRADE_FILE = "GwMCTradeConfig.properties";
	private static Log log = LogUtil.getLog(MCInitiator.class);

	public void startUp() {
		SessionSettings settings= null;
		// Any failure is logged and rethrown. If quote setup fails, the trade initiator is never
		// created.
		try {
			//quote initiator
			log.info("Quote Initiating connection to JPMC...");
			
			settings = new SessionSettings(
					ClassLoader
					.getSystemResourceAsStream(MCCONFIG_QUOTE_FILE));
			// Each initiator gets a file-backed message store, SLF4J logging and the default FIX
			// message factory, all built from the same settings.
			quoteInitiator = new SocketInitiator(app, new FileStoreFactory(
					settings), settings, new SLF4JLogFactory(settings), new DefaultMessageFactory());
			quoteInitiator.start();
			
			//trade initiator
			log.info("Trade Initiating connection to JPMC...");
			
			settings = new SessionSettings(
					ClassLoader
					.getSystemResourceAsStream(MCCONFIG_TRADE_FILE));
			// The second initiator reuses the same listener, so its sessions feed the same session
			// table and callbacks.
			tradeInitiator = new SocketInitiator(app, new FileStoreFactory(
					settings), settings, new SLF4JLogFactory(settings), new DefaultMessageFactory());
			tradeInitiator.start();
		} catch (Exception e) {
			log.error("Message from CP error", e);
			throw new IllegalStateException("MC initiator start failed", e);
		}
	}

	public void setApp(MCFixListener app) {
		this.app = app;
	}

	/**
	 * Stops whichever initiators startUp created; the quote one is stopped first.
	 */
	public void close() {
		if (quoteInitiator != null) {
			quoteInitiator.stop();
			quoteInitiator = null;
		}
		if (tradeInitiator != null) {
			tradeInitiator.stop();
			tradeInitiator = null;
		}
	}
}
