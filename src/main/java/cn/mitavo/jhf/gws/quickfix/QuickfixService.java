/*
 * Owns the QuickFIX gateway components as a lazily created singleton and starts and stops them in
 * a fixed order. startService builds the message keeper, message sender, session manager and
 * listener, wires the listener into a FIX connector and starts it, then starts a heartbeat job.
 * The getters expose these instances to other classes. endService releases the components
 * connector first and clears each field after closing it.
 */
package cn.mitavo.jhf.gws.quickfix;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.CPConnectException;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.service.Serviceable;
import cn.mitavo.jhf.gws.quickfix.common.QuickfixMessageKeeper;
import cn.mitavo.jhf.gws.quickfix.server.HeartBeatJob;
import cn.mitavo.jhf.gws.quickfix.server.MessageSender;
import cn.mitavo.jhf.gws.quickfix.server.SessionManager;

import org.apache.commons.logging.Log;

/**
 * This class will create and maintain Quickfix Service.
 */

public class QuickfixService implements Serviceable {
	// singleton of this service
	private static QuickfixService _instance;
	private QuickfixMessageKeeper fixControl = null;
	private MessageSender messageSender = null;
	private SessionManager sessionManager;
	private QuickfixListener fixListener = null;
	private QuikcfixConnector connector = null;
	private HeartBeatJob heartbeat = null;
	private static final Log log = LogUtil.getLog(QuickfixService.class);

	private QuickfixService() {
		log.info("Create object of QuickfixService");
	}

	/**
	 * The first call creates the instance, and later calls return that same object.
	 */
	public static QuickfixService getInstance() {
		if (_instance == null) {
			_instance = new QuickfixService();
		}
		return _instance;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.mitavo.jhf.gws.common.service.Serviceable#startService()
	 */
	public void startService() throws GWException {
		try {
			fixControl = QuickfixMessageKeeper.getInstance();

			log.info("1 creat messageSender object");

			// The sender must exist before the listener, whose constructor reads it back through
			// getMessageSender on this singleton.
			messageSender = new MessageSender();

			log.info("2 creat SessionManager object");
			sessionManager = SessionManager.getInstance();

			log.info(" 3 Create CITI  Listener objcet");
			fixListener = new QuickfixListener();

			log.info(" 4 Create Fix Acceptor objcet");
			connector = new QuikcfixConnector();
			// The listener must be set before startUp, which hands it to the QuickFIX acceptor or
			// initiator.
			connector.setApp(fixListener);
			connector.startUp();

			heartbeat = new HeartBeatJob();
			heartbeat.startUp();

			log.info("-------------Started Quickfix Service-------------");
		} catch (FXMessageException fxme) {
			log.error("Start up CT Service error", fxme);
			throw fxme;
		} catch (Exception e) {
			log.error("Start up CT Service error", e);
			GWException ex = new GWException(e);
			throw ex;
		}

	}

	/**
	 * Each step checks its field for null, so this works after a partial start, and a repeated
	 * call skips what was already released; an exception in any step skips the steps after it and
	 * is only logged.
	 */
	public void endService() {
		try {
			log.info("End Quickfix Service");

			log.info(" 1 Destroy acceptor");
			// Stopping the connector first ends FIX traffic before the listener and keeper it
			// feeds are released.
			if (connector != null) {
				connector.close();
				connector = null;
			}

			log.info(" 2 Close the FIX Listener");
			if (fixListener != null) {
				fixListener.colse();
				fixListener = null;
			}
			log.info(" 3 Destroy fixControl");
			if (fixControl != null) {
				fixControl.close();
				fixControl = null;
			}
			log.info(" 4 Destroy messageSender");
			if (messageSender != null) {
				messageSender = null;
			}

			log.info(" 5 Clear heartbeat");
			if (heartbeat != null) {
				heartbeat.close();
				heartbeat = null;
			}

			log.info(" 6 Stop the TCP/UDP services");
			if (sessionManager != null) {
				sessionManager.stop();
				sessionManager = null;
			}
		} catch (Exception e) {
			CPConnectException cpce = new CPConnectException(e);
			log.error("Shut down LB Service error", cpce);
		}
	}

	public QuickfixMessageKeeper getFixControl() {
		return fixControl;
	}

	public QuickfixListener getFixListener() {
		return fixListener;
	}

	public MessageSender getMessageSender() {
		return messageSender;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

}
