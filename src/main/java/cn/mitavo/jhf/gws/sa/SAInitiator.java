/*
 * Builds and starts the QuickFIX/J socket initiator that opens the SAXO FIX sessions, passing
 * every engine callback to the listener set with setApp, which must be called before startUp.
 * startUp reads session settings from a properties file on the system class path, then sets up
 * file-based message stores and SLF4J logging before starting the engine.
 */
package cn.mitavo.jhf.gws.sa;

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

/**
 * Description: FIX initiator connecting to the SAXO FIX engine. <br>
 */

public class SAInitiator {

    private Initiator initiator;

    private SAFixListener app;

    private static final String SACONFIG_FILE = "GwSAConfig.properties";

    private static final Log log = LogUtil.getLog(SAInitiator.class);

    public void startUp() {
        try {
            log.info("Initiating connection to SAXO...");
            SessionSettings settings;
            // The stream is closed once the settings are read; any failure here or in start is
            // logged and rethrown as IllegalStateException.
            try (InputStream in = ClassLoader.getSystemResourceAsStream(SACONFIG_FILE)) {
                settings = new SessionSettings(in);
            }
            MessageStoreFactory storeFactory = new FileStoreFactory(settings);
            LogFactory logFactory = new SLF4JLogFactory(settings);
            MessageFactory messageFactory = new DefaultMessageFactory();
            this.initiator = new SocketInitiator(this.app, storeFactory, settings, logFactory, messageFactory);
            initiator.start();
        } catch (Exception e) {
            log.error("Message from CP error", e);
            throw new IllegalStateException("SA initiator start failed", e);
        }
    }

    public void setApp(SAFixListener app) {
        this.app = app;
    }

    /**
     * Stops the engine if it was started; later calls do nothing because the reference is cleared.
     */
    public void close() {
        if (this.initiator != null) {
            this.initiator.stop();
        }
        this.initiator = null;
    }
}
