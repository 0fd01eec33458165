/*
 * MINA handler for the TCP listener: it keeps tcpSessionTable in step with opened and closed
 * connections, keyed by session.toString(), and hands each received MessageBean to the FIX
 * listener's fromApp with the SessionID its id maps to. Other events are only logged with the peer
 * host name.
 */
package cn.mitavo.jhf.gws.quickfix.server;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.quickfix.QuickfixService;
import cn.mitavo.jhf.gws.quickfix.common.MessageBean;
import cn.mitavo.jhf.gws.quickfix.common.QuickfixMessageKeeper;

import java.net.InetSocketAddress;

import org.apache.commons.logging.Log;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

import quickfix.Message;
import quickfix.SessionID;

/** 
 * 打开、关闭本地TCP通道会话后,会话的状态改变所触发的事件<br>
 */ 

public class SessionTCPStatus extends IoHandlerAdapter
{
	private final Log log = LogUtil.getLog(SessionTCPStatus.class);

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception
	{
		log.info(((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostName()
				+ "server-session occur exception." + cause);
	}

	/**
	 *  收到消息后,根据消息中的连接标识取出对应的SessionID,
	 *  再把消息交给FIX服务的监听器处理
	 *  
	 * @see org.apache.mina.common.IoHandlerAdapter#messageReceived(org.apache.mina.common.IoSession, java.lang.Object)
	 */
	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception
	{
		// The codec output is cast directly; an object of any other type throws
		// ClassCastException, which MINA routes to exceptionCaught.
		MessageBean bean=(MessageBean)message;
		// An unknown id gives null, which is passed on to fromApp as is; a null id makes
		// ConcurrentHashMap.get throw NullPointerException.
		SessionID sessionId=QuickfixMessageKeeper.fixSessionTable.get(bean.getSessionId());
		
		QuickfixService.getInstance().getFixListener().fromApp((Message) bean.getAttachObject(), sessionId);
		
	}

	/**
	 * 封装了关闭会话时触发的事件
	 */
	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
		if (QuickfixMessageKeeper.tcpSessionTable.containsKey(session.toString()))
			QuickfixMessageKeeper.tcpSessionTable.remove(session.toString(), session);
		log.info(((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostName()
				+ "server-session closed.");
	}

	/**
	 * 封装了创建会话时触发的事件
	 */
	@Override
	public void sessionCreated(IoSession session) throws Exception
	{ 
		log.info(((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostName()
				+ "server-session connected.");
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception
	{
		log.info(((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostName()
				+ "server-session idled.");
	}

	/**
	 * 封装了打开会话时触发的事件
	 */
	@Override
	public void sessionOpened(IoSession session) throws Exception
	{
		if (!QuickfixMessageKeeper.tcpSessionTable.containsKey(session.toString()))
			QuickfixMessageKeeper.tcpSessionTable.put(session.toString(), session);
		log.info(((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostName()
				+ "server-session opened.");
	}
}
