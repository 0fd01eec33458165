package cn.mitavo.jhf.gws.bcfetch.cpop;

import cn.mitavo.jhf.gws.bcfetch.common.exception.FIXSessionException;

/**
 * Inbound side of the socket FIX connection. connect starts reading and disConnect stops it.
 */
public interface Receiver {

	/**
	 * 
	 * <b>description:</b> 封装了接收信息循环线程。
	 * 
	 */
	void received();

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
	 * 
	 */
	void disConnect() throws FIXSessionException;

}
