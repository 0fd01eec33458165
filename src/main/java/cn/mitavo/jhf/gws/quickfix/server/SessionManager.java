/*
 * Singleton owning the TCP and UDP listeners: the first getInstance builds both services, which
 * bind their ports while being constructed, and stop tears both down.
 */
package cn.mitavo.jhf.gws.quickfix.server;

import cn.mitavo.jhf.gws.quickfix.common.QuickfixMessageKeeper;
import cn.mitavo.jhf.gws.quickfix.common.QuickfixProperty;

import java.util.Enumeration;

import org.apache.mina.common.IoSession;

/**
 * FIX服务端会话管理员,负责管理TCP/UDP传输服务
 */
public class SessionManager
{
	/**
	 * Field initializers run inside the constructor, and these constructors throw checked
	 * exceptions, which is why the constructor declares throws Exception.
	 */
	private SessionTCPService tcpService = new SessionTCPService(QuickfixProperty.TCPBindPort);
	private SessionUDPService udpService = new SessionUDPService(QuickfixProperty.UDPBindPort);

	private static SessionManager instance;

	private SessionManager() throws Exception {

	}
	
	public static SessionManager getInstance() throws Exception
	{
		if(instance==null)
		{
			instance=new SessionManager();
		}
			
		return instance;
	}


	/**
	 * 关闭所有已登记的UDP/TCP会话,并停止TCP/UDP传输服务。
	 * 
	 * @throws InterruptedException
	 */
	public void stop() throws InterruptedException
	{
		// Sessions are closed before unbinding; each close leads to sessionClosed, which removes
		// the entry from its table.
		Enumeration<Object> sessionUDPList = QuickfixMessageKeeper.udpSessionTable.elements();
		while(sessionUDPList.hasMoreElements())
		{
			IoSession tempSession = (IoSession)sessionUDPList.nextElement();
			tempSession.close();
		}
		Enumeration<Object> sessionTCPList = QuickfixMessageKeeper.tcpSessionTable.elements();
		while (sessionTCPList.hasMoreElements())
		{
			IoSession tempSession = (IoSession) sessionTCPList.nextElement();
			tempSession.close();
		}
		tcpService.unbindAll();
		udpService.unbindAll();
	}
}
