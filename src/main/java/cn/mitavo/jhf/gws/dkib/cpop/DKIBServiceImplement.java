/*
 * Wraps one DigitalMarkets service session as a lazily created singleton that also listens to its
 * own connection events. A caller runs init with a config file and then startConnect. The first
 * onConnectionOK loads the user details and accounts, sets initialConnected, and wakes any threads
 * blocked in getAccounts or getUserDetails on the shared lock. A connection error clears
 * subscribed and marks the data container disconnected, so the next onConnectionOK resubscribes
 * the configured spot pairs. Connection changes also send a notification mail, and endService
 * disconnects and stops any registered callbacks.
 */
package cn.mitavo.jhf.gws.dkib.cpop;

import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.dkib.DKIBDataContainer;
import cn.mitavo.jhf.gws.dkib.DKIBProperty;
import cn.mitavo.jhf.gws.dkib.DKIBSubscribeTask;
import cn.mitavo.jhf.gws.dkib.callback.DKIBCPDealCallback;
import cn.mitavo.jhf.gws.dkib.callback.DKIBRateCallback;

import com.fenvolio.dm.DigitalMarketsException;
import com.fenvolio.dm.client.api.DigitalMarkets;
import com.fenvolio.dm.client.api.DigitalMarketsFactory;
import com.fenvolio.dm.client.api.ServiceSession;
import com.fenvolio.dm.client.api.SessionException;
import com.fenvolio.dm.client.api.SessionListener;
import com.fenvolio.dm.client.model.UserDetails;
import com.fenvolio.dm.fx.client.autoex.api.AutoExService;
import com.fenvolio.dm.fx.client.model.Account;
import com.fenvolio.dm.fx.client.query.api.QueryService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

public class DKIBServiceImplement implements SessionListener  {
	
	private static Log LOG = LogUtil.getLog(DKIBServiceImplement.class);

	private Account[] accounts;

	private UserDetails userDetails;

	protected ServiceSession session;

	protected QueryService queryService;

	protected AutoExService autoExService;

	protected DigitalMarkets digitalMarkets;
	
	/**
	 * Cleared by onConnectionError and set after resubscribing in onConnectionOK, so only the
	 * first OK event at all, or the first one after an error, resubscribes.
	 */
	private boolean subscribed=false;
	
	/**
	 * Monitor for the wait and notify handshake between onConnectionOK and the two blocking
	 * getters.
	 */
	private Object lock = new Object();

	/**
	 * Set by the first onConnectionOK; after that, init returns false without configuring
	 * anything, and later OK events take the reconnect branch.
	 */
	private boolean initialConnected = false;
	
	private DKIBRateCallback rateCallback = null;
	
	private DKIBCPDealCallback dealCallback = null;
	
	private DKIBDataContainer dataContainer = null;
	
	private static DKIBServiceImplement _instance = null;
	
	private static final String SESSION_NAME = "fx-stp";
	

	protected DKIBServiceImplement(){
		dataContainer =  DKIBDataContainer.getInstance();
		LOG.debug("DKIBServiceImplement running...");
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized DKIBServiceImplement getInstance(){
		if(_instance == null) {
			_instance = new DKIBServiceImplement(); 
		}
		return _instance;
	}

	/**
	 * Configures the Digital Markets client and obtains the session services.
	 */
	public boolean init(String configFile) throws Exception{
		// Returns true after configuring the session and fetching both services, and false once
		// the first connection has completed.
		if (!initialConnected) {
			digitalMarkets = DigitalMarketsFactory.getInstance();
			digitalMarkets.configure(configFile);
			session = digitalMarkets.getServiceSession(SESSION_NAME);
			session.addSessionListener(this);
			queryService = (QueryService) session.getService(QueryService.class);
			autoExService = (AutoExService) session.getService(AutoExService.class);
			return true;
		}
		return false;
	}

	/**
	 * Needs init to have run first, because digitalMarkets is null until then.
	 */
	public void startConnect() {
		digitalMarkets.connect();
	}

	// - - -
	// - Listener methods:
	// - - -

	public void onConnectionError(SessionException se) {
		LOG.error("Have a connection error", se);
		subscribed = false;
		dataContainer.setDmConnected(false, "Dresdner has been disconnected.");
		sendMail("GW-DKIB1902", "Dresdner has been disconnected.");
	}

	public void onConnectionHeartbeat() {
		LOG.debug("Session heartbeat received");
	}

	@SuppressWarnings("unchecked")
	public void onConnectionOK() {
		if (!initialConnected) {
			// Both userDetails and accounts are assigned before the notifyAll below, so getters
			// woken by it find their fields set.
			userDetails = session.getUserDetails();
			LOG.info("User details are: " + userDetails);
			accounts = queryService.getAccounts();
			for (int i = 0; i < accounts.length; i++) {
				Account account = accounts[i];
				LOG.info("Got account " + account);
			}
			// An empty list is only logged and does not stop initialization.
			if (accounts.length == 0) {
				LOG.error("No accounts found, please get counterparties congigured ...");
			}
			initialConnected = true;
			
			sendMail("GW-DKIB1901", "Connecting to Dresdner succeed.");
			
			// Wakes every thread waiting in getAccounts or getUserDetails.
			synchronized(lock){
				lock.notifyAll();
			}
			LOG.info("Initialized complete, connecting to Dresdner succeed! ");
		} else {
			sendMail("GW-DKIB1903", "connecting to Dresdner once more.");
			LOG.info("Succeed in connecting to Dresdner once more.");
		}
		if(!subscribed){
			DKIBSubscribeTask.resetSubscribe(DKIBProperty.getFxSpotPairList());
			subscribed = true;
		}
		// Marks the container connected on every OK event, whether it is the first connect or a
		// reconnect.
		dataContainer.setDmConnected(true, "Connected with Dresdner");
	}

	public AutoExService getAutoExService() {
		return autoExService;
	}

	/**
	 * Blocks until the first connection loads the accounts, then returns only the first one. With
	 * an empty account list, the index throws ArrayIndexOutOfBoundsException. After an interrupt,
	 * the wait is repeated and the interrupt flag is restored before returning.
	 */
	public Account getAccounts(){
		synchronized(lock){
			boolean interrupted = false;
			while(accounts==null){
				try {
					lock.wait();
				} catch (InterruptedException e) {
					interrupted = true;
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					LOG.error(sw.toString());
				}
			}
			if(interrupted){
				Thread.currentThread().interrupt();
			}
		}
		return accounts[0];
	}

	/**
	 * Blocks until the first connection sets the user details. After an interrupt, the wait is
	 * repeated and the interrupt flag is restored before returning.
	 */
	public UserDetails getUserDetails() {
		synchronized(lock){
			boolean interrupted = false;
			while(userDetails==null){
				try {
					lock.wait();
				} catch (InterruptedException e) {
					interrupted = true;
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					LOG.error(sw.toString());
				}
			}
			if(interrupted){
				Thread.currentThread().interrupt();
			}
		}
		return userDetails;
	}
	
	/**
	 * Disconnects first, then stops whichever callbacks were registered; either one may be null.
	 */
	public void endService() throws DigitalMarketsException{
		digitalMarkets.disconnect();
		if(rateCallback!=null)rateCallback.end();
		if(dealCallback!=null)dealCallback.stop();
		LOG.debug("DKIBServiceImplement destroy.");
	}
	
	public boolean isInitialConnected() {
		return initialConnected;
	}
	
	public void setRateCallback(DKIBRateCallback rateCallback){
		this.rateCallback=rateCallback;
	}

	public void setDealCallback(DKIBCPDealCallback dealCallback){
		this.dealCallback=dealCallback;
	}

	public boolean isSubscribed() {
		return subscribed;
	}
	
	/**
	 * Mail failures are caught and logged, so the listener methods that call this never throw from
	 * it; the parameters carry the reason and the current time from DateHelper.
	 */
	private void sendMail(String mailID, String message){
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("Reason", message);
		paramters.put("MessageTime", messageTime);
		try{
			SysMailService.sendMail(mailID, paramters);
		}catch(Exception e){
			LOG.error("Send Mail to FX Error", e);
		}    	   	    
	}
}
