/*
 * Handles MINA events for the UDP link in the same way as the TCP handler, but with
 * udpSessionTable. Incoming Heartbeats are dropped, and every other object goes to the CT
 * listener's fromApp. A read throttle filter is attached when each session is created. Once a
 * session opens, it is registered and a Logon is sent.
 */
package cn.mitavo.jhf.gws.ct.client;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.ct.CTService;
import cn.mitavo.jhf.gws.ct.common.CTMessageKeeper;

import java.net.InetSocketAddress;

import org.apache.commons.logging.Log;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.ReadThrottleFilterBuilder;

import quickfix.Message;
import quickfix.fix44.Heartbeat;
import quickfix.fix44.Logon;

/**
 * CT的UDP session事件处理
 * 
 * 
 */
public class SessionUDPStatus extends IoHandlerAdapter {

	private static Log log = LogUtil.getLog(SessionUDPStatus.class);

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		log.info(new StringBuilder(((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostName()).append(("clinet-session occur exception.")).append(cause).toString());
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		if (message instanceof Heartbeat) {
			// Heartbeats are ignored.
			return;
		}
		// Any non-Heartbeat object must be a quickfix Message, or the cast throws back into MINA.
		CTService.getInstance().getCTListener().fromApp((Message) message, null);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		// 移除Session缓存列表
		if (CTMessageKeeper.udpSessionTable.containsKey(session.toString())) {
			// The entry is removed only if the key still maps to this session, so writeUDPMessage
			// stops reaching it.
			CTMessageKeeper.udpSessionTable.remove(session.toString(), session);
		}

		log.info(new StringBuilder(((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostName()).append(("clinet-session closed.")).toString());
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		log.info(new StringBuilder(((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostName()).append(("clinet-session connected.")).toString());

		// The throttle is attached in sessionCreated, so it is on the filter chain before the
		// session opens and reads begin.
		ReadThrottleFilterBuilder throttleFilter = new ReadThrottleFilterBuilder();
		throttleFilter.attach(session.getFilterChain());
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		log.info(new StringBuilder(((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostName()).append(("clinet-session idled.")).toString());
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		// The session must be in the table before the Logon below, because writeUDPMessage only
		// reaches sessions listed there. It sends to every listed session, so other open UDP
		// sessions get a Logon too.
		if (!CTMessageKeeper.udpSessionTable.containsKey(session.toString())) {
			CTMessageKeeper.udpSessionTable.put(session.toString(), session);
		}

		log.info(new StringBuilder(((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostName()).append(("clinet-session opened.")).toString());
		
		//注册
		CTService.getInstance().getMessageSender().writeUDPMessage(new Logon());
	}

}
