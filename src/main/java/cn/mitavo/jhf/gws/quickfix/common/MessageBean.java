/*
 * Serializable carrier that SessionTCPStatus receives over the TCP object codec: the payload is
 * cast to a FIX Message, and the string id selects a SessionID from
 * QuickfixMessageKeeper.fixSessionTable.
 */
package cn.mitavo.jhf.gws.quickfix.common;

import java.io.Serializable;

/**
 * 消息传输内容封装类
 */
public class MessageBean implements Serializable
{

	private static final long serialVersionUID = 1L;
	/**
	 * QuickFix的API发来的第三方对象
	 */
	Object attachObject;
	
	/**
	 * 客户端FIX连接标示
	 */
	String sessionId;
	
	/******** get and set ********/
	
	public Object getAttachObject()
	{
		return attachObject;
	}
	public void setAttachObject(Object attachObject)
	{
		this.attachObject = attachObject;
	}
	public String getSessionId()
	{
		return sessionId;
	}
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
}
