/*
 * Declares the FIX message type codes the gateway handles and maps each pushed type to the fully
 * qualified name of a callback class. "S", "Z", "j", "8", "A", "5" and "b" are standard FIX
 * MsgType values. "Status" is a custom type used to report connection state. The map is filled
 * once in a static block and exposed through getMap.
 */
package cn.mitavo.jhf.gws.bc.common;

import com.melnebex.fix.configuration.Constants;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 描述 FIX 消息类型定义 ，主动推送的消息类型及对应的处理类 <br>
 */
public final class FIXMessageConstants extends Constants {

	public static final String FXMessageQuote = "S";// 报价(Quote)
	public static final String FXMessageQuoteCancel = "Z";// 撤价(Quote Cancel)
	public static final String FXBusinessMessageReject = "j";// 业务信息拒绝
	public static final String FXMessageExecutionReport = "8";// 交易回执成交通知
	/**
	 * This code is not part of the FIX standard, so it can only come from the gateway itself.
	 */
	public static final String FXConnectStatus = "Status";// 用户自定义消息类型，用于通知连接状态
	public static final String FXMessageLogon = "A";// 登录成功消息，服务端向客户端推送
	public static final String FXMessageLogout = "5";// 退出登录消息，服务端向客户端发送
	public static final String FXMessageQuoteAcknowledgment = "b";// 报价确认(Quote Acknowledgment)

	/**
	 * Values are class names stored as strings, so a mistyped name is not caught at compile time.
	 */
	private static final ConcurrentHashMap<String, String> classMap;

	/**
	 * 主动推送的消息类型及对应的处理类
	 */
	static {
		// Each of the eight codes declared above gets exactly one entry.
		classMap = new ConcurrentHashMap<String, String>();
		classMap.put(FXMessageQuote, "cn.mitavo.jhf.gws.bc.callback.BCRateCallback");
		classMap.put(FXMessageQuoteCancel, "cn.mitavo.jhf.gws.bc.callback.BCQuoteCancelCallback");
		classMap.put(FXMessageExecutionReport, "cn.mitavo.jhf.gws.bc.callback.BCExecutionReportCallback");
		classMap.put(FXConnectStatus, "cn.mitavo.jhf.gws.bc.callback.BCStatusCallback");
		classMap.put(FXBusinessMessageReject, "cn.mitavo.jhf.gws.bc.callback.BCBusinessMessageRejectCallback");
		classMap.put(FXMessageLogon, "cn.mitavo.jhf.gws.bc.callback.BCLogonCallback");
		classMap.put(FXMessageLogout, "cn.mitavo.jhf.gws.bc.callback.BCLogoutCallback");
		classMap.put(FXMessageQuoteAcknowledgment, "cn.mitavo.jhf.gws.bc.callback.BCQuoteAcknowledgmentCallback");
	}

	/**
	 * Returns the live map, so changes made by a caller affect every later lookup.
	 */
	public static ConcurrentHashMap<String, String> getMap() {
		return classMap;
	}
}
