/*
 * Sends one object to each session in CTMessageKeeper's TCP or UDP session table. The session
 * handlers add to these tables on open and remove from them on close. Every write is joined in
 * turn, so the caller blocks session by session. A failed write is only logged and the loop goes
 * on. If the table is empty, nothing is sent or logged.
 */
package cn.mitavo.jhf.gws.ct.client;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.ct.common.CTMessageKeeper;

import java.io.IOException;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * 转发消息到CT的客户端（CT端）
 * 
 * 
 */
public class MessageSender {
	private static Log log = LogUtil.getLog(MessageSender.class);

	/**
	 * 构造函数
	 */
	public MessageSender() throws IOException {
		super();

		log.info("MessageSender running...");

	}

	/**
	 * 写入TCP数据
	 * 
	 * @param message
	 */
	public void writeTCPMessage(Object message) {
		Enumeration<Object> sessionTCPList = CTMessageKeeper.tcpSessionTable.elements();
		while (sessionTCPList.hasMoreElements()) {
			IoSession session = (IoSession) sessionTCPList.nextElement();
			WriteFuture wf = session.write(message);

			// join waits until this write completes or fails, so isWritten below reports the final
			// outcome.
			wf.join();

			if (!wf.isWritten()) {
				log.error(
						new StringBuilder(session.toString()).append(" - send message fail!").toString()) ;
			} else {
				log.info(new StringBuilder("send message success!").append(message).toString());
			}
		}
	}

	/**
	 * 写入UDP数据
	 * 
	 * @param message
	 */
	public void writeUDPMessage(Object message) {
		// The UDP path is used for the Heartbeat sent by the timer and for the Logon sent when a
		// UDP session opens.
		Enumeration<Object> sessionUDPList = CTMessageKeeper.udpSessionTable.elements();
		while (sessionUDPList.hasMoreElements()) {
			IoSession session = (IoSession) sessionUDPList.nextElement();
			WriteFuture wf = session.write(message);

			wf.join();

			if (!wf.isWritten()) {
				log.error(
						new StringBuilder(session.toString()).append(" - send message fail!").toString()) ;
			} else {
				log.info(new StringBuilder("send message success!").append(message).toString());
			}
		}
	}
}
