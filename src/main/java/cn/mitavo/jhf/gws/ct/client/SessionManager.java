package cn.mitavo.jhf.gws.ct.client;

import cn.mitavo.jhf.gws.ct.common.CTMessageKeeper;
import cn.mitavo.jhf.gws.ct.common.CTProperty;

import java.util.Enumeration;

import org.apache.mina.common.IoSession;

/**
 * Session 管理器.
 * 
 */
public class SessionManager {
	private static SessionManager instance = null;

	/**
	 * Creates a new instance of SessionManager
	 * @throws Exception 
	 */
	private SessionManager() throws Exception {
		new SessionTCPService(CTProperty.HostName, CTProperty.TCPBindPort);
		new SessionUDPService(CTProperty.HostName, CTProperty.UDPBindPort);
	}

	/**
	 * Returns the single instance, creating it on first use.
	 * 
	 * @throws Exception
	 */
	public static SessionManager getInstance() throws Exception {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}
	
	/**
	 * stop the service.
	 * 
	 * @throws InterruptedException
	 */
	public void stop() throws InterruptedException{
		Enumeration<Object> sessionUDPList = CTMessageKeeper.udpSessionTable.elements();
		while (sessionUDPList.hasMoreElements()) {
			IoSession tempSession = (IoSession) sessionUDPList.nextElement();
			tempSession.close();
		}
		Enumeration<Object> sessionTCPList = CTMessageKeeper.tcpSessionTable.elements();
		while (sessionTCPList.hasMoreElements()) {
			IoSession tempSession = (IoSession) sessionTCPList.nextElement();
			tempSession.close();
		}
	}
}
