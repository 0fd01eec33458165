/*
 * Process-wide holder for the counterparty session state: user details, accounts, the connection
 * flag, cached spot rates and pending spot deal requests. Getters and setters of the single-value
 * state are synchronized on the instance, while the two maps are concurrent maps returned directly
 * for callers to share. Changing the connection flag also pushes the new status through
 * DKIBService, and adding or removing a pending deal request writes a PUT or REMOVE record through
 * the XMLLogWriter singleton.
 */
package cn.mitavo.jhf.gws.dkib;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;
import cn.mitavo.jhf.gws.dkib.util.InstrumentKey;
import cn.mitavo.jhf.gws.dkib.util.XMLLogBean;
import cn.mitavo.jhf.gws.dkib.util.XMLLogWriter;

import com.fenvolio.dm.client.model.UserDetails;
import com.fenvolio.dm.fx.client.model.Account;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

/**
 * Singleton of data holding.
 */
public class DKIBDataContainer
{
	private static Log LOG = LogUtil.getLog(DKIBDataContainer.class);
	/** The _instance. */
	private static DKIBDataContainer _instance;
	private UserDetails userDetails;
	private Account[] accounts;
	private boolean dmConnected = false;
	private ConcurrentHashMap<InstrumentKey,CountLimitCache> spotRateMap = new ConcurrentHashMap<InstrumentKey,CountLimitCache>();
	private ConcurrentHashMap<String,GwCpTradeRequestInfo> spotDealRequestMap = new ConcurrentHashMap<String,GwCpTradeRequestInfo>();

	public DKIBDataContainer()
	{
		LOG.debug("DKIBDataContainer running...");
	}

	/**
	 * Gets the single instance.
	 * 
	 * @return single instance.
	 */
	public static synchronized DKIBDataContainer getInstance()
	{
		// Created on first call; the method is synchronized so that first calls made at the same
		// time get one instance.
		if (_instance == null)
		{
			_instance = new DKIBDataContainer();
		}
		return _instance;
	}

	/**
	 * Gets the spot rate map.
	 * 
	 * @return The Rate map.
	 */
	public ConcurrentHashMap<InstrumentKey, CountLimitCache> getSpotRateMap()
	{
		return spotRateMap;
	}

	
	/**
	 * getSpotDealRequestMap
	 */
	public ConcurrentHashMap<String,GwCpTradeRequestInfo> getSpotDealRequestMap()
	{
		return spotDealRequestMap;
	}

	public synchronized UserDetails getUserDetails() 
	{
		return userDetails;
	}

	public synchronized void setUserDetails(UserDetails userDetails) 
	{
		this.userDetails = userDetails;
	}

	public synchronized Account[] getAccounts() 
	{
		return accounts;
	}

	public synchronized void setAccounts(Account[] accounts) 
	{
		this.accounts = accounts;
	}
	
	public synchronized boolean isDmConnected() 
	{
		return dmConnected;
	}

	/**
	 * Stores the flag first and then calls DKIBService.setConnectStatus, so isDmConnected already
	 * returns the new value when the status is sent; that call runs while this object's lock is
	 * held.
	 */
	public synchronized void setDmConnected(boolean dmConnected,String reason) 
	{
		this.dmConnected = dmConnected;
		DKIBService.getInstance().setConnectStatus(dmConnected, reason);
		LOG.info("setConnectStatus to " + dmConnected + " Reason is " + reason);
	}

	/**
	 * Replaces the whole map and writes no log records for it.
	 */
	public synchronized void setSpotDealRequestMap(ConcurrentHashMap<String, GwCpTradeRequestInfo> spotDealRequestMap) 
	{
		this.spotDealRequestMap = spotDealRequestMap;
	}
	
	public void putSpotDealRequestMapItem(String key,GwCpTradeRequestInfo tradeRequest) 
	{
		this.spotDealRequestMap.put(key, tradeRequest);
		
		XMLLogBean logBean = new XMLLogBean();
        
        logBean.setKey(key);
        logBean.setBean(tradeRequest);
        logBean.setStat("PUT");
        
        XMLLogWriter.getInstance().write(logBean);
	}
	
	/**
	 * Removal is by key alone; tradeRequest only fills the log record. A REMOVE record is written,
	 * and true returned, only when the key was present, so removing an unknown or already removed
	 * key returns false and logs nothing.
	 */
	public boolean removeSpotDealRequestMapItem(String key,GwCpTradeRequestInfo tradeRequest) 
	{
		boolean result = false;
		if(this.spotDealRequestMap.remove(key) != null)
		{
			
			XMLLogBean logBean = new XMLLogBean();
	        
	        logBean.setKey(key);
	        logBean.setBean(tradeRequest);
	        logBean.setStat("REMOVE");
	        
	        XMLLogWriter.getInstance().write(logBean);
	        
	        result = true;
		}
		return result;
		
	}
}
