/*
 * Builds and starts a QuickFIX/J SocketInitiator for the LB session. Settings come from
 * GwLBConfig.properties, loaded through the system class loader, and the initiator uses a file
 * message store, SLF4J logging and the default message factory. setApp must be called before
 * startUp, because the listener is handed to the initiator when it is constructed. Any startup
 * failure is logged with GAL0011 and rethrown as IllegalStateException. close stops the initiator
 * if one exists and drops the reference.
 */
package cn.mitavo.jhf.gws.lb;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.lb.common.GwErrorCodeHelper;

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
 * Lehman Broadhit Fix Initiator
 */
public class LBInitiator 
{
    private Initiator initiator; 
    private LBFixListener app;
    private static final String LBCONFIG_FILE = "GwLBConfig.properties";
    private static Log log = LogUtil.getLog(LBInitiator.class);
    
    /**
     * Lehman Broadhit Fix Initiator Start UP Function
     */
    public void startUp() 
    {
    	try 
    	{
    		log.info("Initiating connection to LEHMAN...");
    	    SessionSettings settings = new SessionSettings(ClassLoader.getSystemResourceAsStream(LBCONFIG_FILE));
    	    MessageStoreFactory storeFactory = new FileStoreFactory(settings);
    	    LogFactory logFactory = new SLF4JLogFactory(settings);
    	    MessageFactory messageFactory = new DefaultMessageFactory();
    	    
    	    // app becomes the session's Application and receives every logon, logout and message
    	    // callback from the engine.
    	    initiator = new SocketInitiator(app, storeFactory, settings, logFactory, messageFactory);
    	      
    		// SocketInitiator.start connects in the background and returns; a successful logon is
    		// reported later through LBFixListener.onLogon.
    		initiator.start();	
	    }
    	catch (Exception e) 
	    {
    		log.error(GwErrorCodeHelper.getMessage("GAL0011"),e);
    		throw new IllegalStateException("LB initiator start failed", e);
		}
    }

    /**
     * Set LB FixListener 
     * @param app
     */
	public void setApp(LBFixListener app) 
	{
		this.app = app;
	}

	/**
	 * 停止Initiator
	 */
	public void close()
	{
		if (this.initiator != null)
		{
			this.initiator.stop();
		}
		
		// Cleared even if start never succeeded, so a repeated close does nothing.
		this.initiator = null;
	}
}
