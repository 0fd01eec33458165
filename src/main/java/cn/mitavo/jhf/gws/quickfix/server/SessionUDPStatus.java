/*
 * MINA handler for the UDP listener: it tracks open UDP sessions in udpSessionTable, keyed by
 * session.toString(), ignores incoming Heartbeats, and answers any other message with a
 * TradingSessionStatus broadcast while the connection flag is on. Other events are only logged.
 */
package cn.mitavo.jhf.gws.quickfix.server;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.quickfix.QuickfixService;
import cn.mitavo.jhf.gws.quickfix.common.QuickfixMessageKeeper;

import java.net.InetSocketAddress;

import org.apache.commons.logging.Log;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

import quickfix.field.TradSesStatus;
import quickfix.fix44.Heartbeat;
import quickfix.fix44.TradingSessionStatus;

public class SessionUDPStatus extends IoHandlerAdapter
{
	private final Log log = LogUtil.getLog(SessionUDPStatus.class);
	
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception
	{
		// getRemoteAddress is cast to InetSocketAddress to get the host name, and getHostName may
		// perform a reverse DNS lookup.
		log.info(((InetSocketAddress) session.getRemoteAddress()).getAddress()
				.getHostName() + "-session occur exception." + cause);
	}
	
	/**
	 * 收到非心跳消息且连接已开启时,向所有UDP会话回复交易时段状态(TradSesStatus=2)
	 */
	public void messageReceived(IoSession session, Object message) throws Exception
	{
		// Heartbeats get no reply; any other message yields one broadcast when isConnectOn is true
		// and nothing when it is false.
		if(message instanceof Heartbeat)
			return;
		if (QuickfixMessageKeeper.getInstance().isConnectOn())
		{
			TradingSessionStatus	msg = new TradingSessionStatus();
			msg.set(new TradSesStatus(2));
			// The reply goes to every session in udpSessionTable, not only the sender, and blocks
			// this pool thread until each write completes.
			QuickfixService.getInstance().getMessageSender().writeUDPMessage(msg);
		}
	}

	public void sessionClosed(IoSession session) throws Exception
	{
		if (QuickfixMessageKeeper.udpSessionTable.containsKey(session.toString()))
			QuickfixMessageKeeper.udpSessionTable.remove(session.toString(), session);
		log.info(
				((InetSocketAddress) session.getRemoteAddress()).getAddress()
						.getHostName() + "server-session closed.");
	}

	public void sessionCreated(IoSession session) throws Exception
	{
		log.info(
				((InetSocketAddress) session.getRemoteAddress()).getAddress()
						.getHostName() + "server-session connected.");
	}

	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception
	{
		log.info(
				((InetSocketAddress) session.getRemoteAddress()).getAddress()
						.getHostName() + "server-session idled.");
	}

	public void sessionOpened(IoSession session) throws Exception
	{
		if (!QuickfixMessageKeeper.udpSessionTable.containsKey(session.toString()))
			QuickfixMessageKeeper.udpSessionTable.put(session.toString(), session);
		log.info(
				((InetSocketAddress) session.getRemoteAddress()).getAddress()
						.getHostName() + "server-session opened.");
	}
	
}
