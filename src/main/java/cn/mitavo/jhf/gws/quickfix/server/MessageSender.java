/*
 * Broadcasts one object to every session in the shared TCP or UDP table, writing to each session
 * in turn and logging whether the write went out.
 */
package cn.mitavo.jhf.gws.quickfix.server;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.quickfix.common.QuickfixMessageKeeper;

import java.io.IOException;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class MessageSender
{	
	private final Log log = LogUtil.getLog(MessageSender.class);
	
	public MessageSender() throws IOException
	{		
		log.info("MessageSender running...");
	}
	
	/**
	 * 通过TCP通道,向所有TCP会话发送消息
	 * @param message
	 */
	public void writeTCPMessage(Object message)
	{
		// The table may change during the loop; ConcurrentHashMap enumeration is weakly
		// consistent, so it does not throw and may or may not see sessions added or removed
		// meanwhile.
		Enumeration<Object>  sessionTCPList=QuickfixMessageKeeper.tcpSessionTable.elements();
		while(sessionTCPList.hasMoreElements())
		{
			IoSession session=(IoSession)sessionTCPList.nextElement();
			WriteFuture wf = session.write(message);
			// join blocks until this write finishes, so sessions are served one at a time and a
			// slow peer delays the rest.
			wf.join();
			if (!wf.isWritten()) {
				// 没有消息发送出去
				log.error(session.toString() + " - send message fail!");
			} else {
				// 消息发送成功
				log.info("send message success!" + message);
			}
		}
	}
	
	/**
	 * 通过UDP通道,向所有UDP会话发送消息
	 * @param message
	 */
	public void writeUDPMessage(Object message)
	{
		Enumeration<Object>  sessionUDPList=QuickfixMessageKeeper.udpSessionTable.elements();
		while(sessionUDPList.hasMoreElements())
		{
			IoSession session=(IoSession)sessionUDPList.nextElement();
			// Uses the same blocking per-session write as the TCP path; HeartBeatJob and
			// SessionUDPStatus both call this method.
			WriteFuture wf = session.write(message);
			wf.join();
			if (!wf.isWritten()) {
				// 没有消息发送出去
				log.error(session.toString() + " - send message fail!");
			} else {
				// 消息发送成功
				log.info("send message success!" + message);
			}
		}
	}
}
