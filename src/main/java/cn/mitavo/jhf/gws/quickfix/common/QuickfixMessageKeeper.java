/*
 * Holds process-wide shared state: three static maps of open TCP sessions, open UDP sessions and
 * FIX session ids, plus a singleton flag that tells whether the connection is on.
 */
package cn.mitavo.jhf.gws.quickfix.common;

import cn.mitavo.jhf.core.util.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

import quickfix.SessionID;

public class QuickfixMessageKeeper
{	
	
	public static ConcurrentHashMap<String, Object> tcpSessionTable = new ConcurrentHashMap<String, Object>();
	
	public static ConcurrentHashMap<String, Object> udpSessionTable = new ConcurrentHashMap<String, Object>();
	
	public static ConcurrentHashMap<String, SessionID> fixSessionTable = new ConcurrentHashMap<String,SessionID>();
	
	private static QuickfixMessageKeeper _instance;

	/**
	 * Volatile, so isConnectOn, which reads without the lock, sees the latest value written by
	 * setConnectOn.
	 */
	private volatile boolean ConnectOn = false;
	
	public void close()
	{
		setConnectOn(false, end);
	}
	
	private static Log log = LogUtil.getLog(QuickfixMessageKeeper.class);
	
	private final String end = "End Service";
	
	private QuickfixMessageKeeper()
	{
	}

	public static QuickfixMessageKeeper getInstance()
	{
		if (_instance == null)
		{
			_instance = new QuickfixMessageKeeper();
		}
		return _instance;
	}

	public boolean isConnectOn()
	{
		return ConnectOn;
	}

	/**
	 * Logs every call, including calls that leave the flag unchanged; synchronized so that
	 * concurrent writers apply one after another.
	 */
	public synchronized void setConnectOn(boolean connectOn,String reason)
	{
		log.info("setConnectOn to "+connectOn+" Reason is "+reason);
		if(connectOn != ConnectOn)
		{
			ConnectOn = connectOn;
		}
	}
}
