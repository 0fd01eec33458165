/*
 * Handles MINA events for the TCP link. It keeps CTMessageKeeper.tcpSessionTable in step with open
 * sessions, keyed by session.toString(). MessageSender.writeTCPMessage reads that table to pick
 * its targets. Each received object is passed to the CT listener's fromApp, and the other events
 * are only logged with the remote host name.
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

import quickfix.Message;

/**
 * CT的TCP session事件处理
 * 
 * 
 */
public class SessionTCPStatus extends IoHandlerAdapter {

	private static Log log = LogUtil.getLog(SessionTCPStatus.class);

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		log.info(new StringBuilder(((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostName()).append(("clinet-session occur exception.")).append(cause).toString());
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		// The object is cast to a quickfix Message and handed over with a null session ID.
		// Anything else throws a ClassCastException back into MINA.
		CTService.getInstance().getCTListener().fromApp((Message) message, null);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		// 移除Session缓存列表
		if (CTMessageKeeper.tcpSessionTable.containsKey(session.toString())) {
			// The two-argument remove drops the entry only if it still maps to this same session
			// object.
			CTMessageKeeper.tcpSessionTable.remove(session.toString(), session);
		}

		log.info(new StringBuilder(((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostName()).append(("clinet-session closed.")).toString());
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		log.info(new StringBuilder(((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostName()).append(("clinet-session connected.")).toString());
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		log.info(new StringBuilder(((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostName()).append(("clinet-session idled.")).toString());
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		// The check keeps an entry that already exists under the same key from being replaced.
		if (!CTMessageKeeper.tcpSessionTable.containsKey(session.toString())) {
			CTMessageKeeper.tcpSessionTable.put(session.toString(), session);
		}

		log.info(new StringBuilder(((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostName()).append(("clinet-session opened.")).toString());
	}

}
