package cn.mitavo.jhf.gws.bcfetch.cpop;

import cn.mitavo.jhf.gws.bcfetch.common.exception.FIXSessionException;

/**
 * Outbound side. send only enqueues, and the worker threads started by connect write the frames.
 */
public interface Sender {

	/**
	 * 
	 * <b>description:</b> 向服务器发送消息接口。支持SocketMessage，FIXMEssage两个类型消息对象。
	 * 
	 * @param obj
	 *            消息对象
	 * @return 消息入队：true。 无消息入队：false。
	 * 
	 */
	boolean send(Object obj);

	/**
	 * 
	 * <b>description:</b> 连接服务器。
	 * 
	 * @return 连接成功：true。 连接失败：false。
	 * 
	 */
	boolean connect();

	/**
	 * 
	 * <b>description:</b> 关闭FIX连接。
	 * 
	 * @throws FIXSessionException
	 * @throws InterruptedException
	 * 
	 */
	void disConnect() throws FIXSessionException, InterruptedException;

	/**
	 * 
	 * <b>description:</b> 获取发送队列当前消息数目。
	 * 
	 * @return 队列消息数量。
	 * 
	 */
	int getPerformance();
}
