/*
 * Starts the FIX initiator for NE. It reads session settings from GwNEFixConfig.properties in the
 * directory given by the configPath system property, wires a file message store, SLF4J logging and
 * the default message factory to the listener, and starts connecting. setApp must be called before
 * startUp, because the field is passed to SocketInitiator as it stands. Failures are logged and
 * rethrown as IllegalStateException.
 */
package cn.mitavo.jhf.gws.ne;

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

public class NEInitiator {

    private Initiator initiator;
    private NEFixListener app;
    private static final String NECONFIG_FILE = "GwNEFixConfig.properties";
    private static Log log = LogUtil.getLog(NEInitiator.class);

    public void startUp() {
        try {
            log.info("Initiating connection to NE...");
            // If configPath is unset, the concatenation yields a path starting with "null". The
            // file is then not found, and the error is logged and rethrown.
            String configPath = System.getProperty("configPath");
            InputStream in = new FileInputStream(new File(configPath + File.separator + NECONFIG_FILE));
            SessionSettings settings;
            try {
                settings = new SessionSettings(in);
            } finally {
                // The stream is needed only while SessionSettings parses it, so it is closed right
                // after, even when parsing fails.
                in.close();
            }
            MessageStoreFactory storeFactory = new FileStoreFactory(settings);
            LogFactory logFactory = new SLF4JLogFactory(settings);
            MessageFactory messageFactory = new DefaultMessageFactory();
            initiator = new SocketInitiator(app, storeFactory, settings, logFactory, messageFactory);
            initiator.start();
            log.info("Initiating connection to NE over . ");
        } catch (Exception e) {
            log.error("Message from CP error", e);
            throw new IllegalStateException("NE initiator start failed", e);
        }
    }

    public void setApp(NEFixListener app) {
        this.app = app;
    }

    /**
     * Does nothing unless a startUp succeeded.
     */
    public void close() {
        if (initiator != null) {
            initiator.stop();
            // Clearing the field makes a second close a no-op.
            initiator = null;
        }
    }
}
