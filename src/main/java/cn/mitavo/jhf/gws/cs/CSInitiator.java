/*
 * Owns the QuickFIX/J socket initiator for the CS sessions. setApp supplies the CSFixListener,
 * startUp reads session settings from the config directory and starts connecting, and close stops
 * the initiator.
 */
package cn.mitavo.jhf.gws.cs;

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

public class CSInitiator {
    private Initiator initiator;

    private CSFixListener app;

    /**
     * Read from the directory named by the configPath system property.
     */
    private static final String CSCONFIG_FILE = "GwCSFixConfig.properties";
    private static Log log = LogUtil.getLog(CSInitiator.class);

    /**
     * Builds a socket initiator from GwCSFixConfig.properties with file message stores and SLF4J
     * logs. setApp must be called first, since the listener is handed to the initiator here.
     * Failures are logged and rethrown.
     */
    public void startUp() {
        try {
            log.info("Initiating connection to CS...");
            String configPath = System
                    .getProperty("configPath");
            SessionSettings settings;
            // try-with-resources closes the file once SessionSettings has parsed it; a missing
            // file or an unset configPath ends in the catch below.
            try (InputStream in = new FileInputStream(new File(configPath
                    + File.separator + CSCONFIG_FILE))) {
                settings = new SessionSettings(in);
            }
            MessageStoreFactory storeFactory = new FileStoreFactory(settings);
            LogFactory logFactory = new SLF4JLogFactory(settings);
            MessageFactory messageFactory = new DefaultMessageFactory();

            this.initiator = new SocketInitiator(this.app, storeFactory,
                    settings, logFactory, messageFactory);
            // start returns after launching the connection threads; logons arrive later through
            // the listener's onLogon.
            this.initiator.start();
        } catch (Exception e) {
            log.error("Message from CP error", e);
            throw new IllegalStateException("CS initiator start failed", e);
        }
    }

    public void setApp(CSFixListener app) {
        this.app = app;
    }

    public void close() {
        // initiator stays null when startUp failed
        if (this.initiator != null) {
            this.initiator.stop();
        }
        // Cleared so that a repeated close does nothing and startUp can build a fresh initiator.
        this.initiator = null;
    }

}
