/*
 * Adds this gateway's message-type codes to the inherited FIX constants and maps each code to the
 * fully qualified name of the callback class that handles it. The map is filled once in the static
 * initializer and exposed through getMap. The "Status" key is not a message type code; it is the
 * key ReceiverInstance passes when it handles connection-status frames.
 */
package cn.mitavo.jhf.gws.bcfetch.common;

import com.melnebex.fix.configuration.Constants;

import java.util.concurrent.ConcurrentHashMap;

public final class FIXMessageConstants extends Constants {

	// 数据订阅消息
	public static final String FXMessageTradeCaptureReportRequestAck = "AQ";

	// 数据成交消息
	public static final String FXMessageTradeCaptureReport = "AE";

	// Reject message
	public static final String FXBusinessMessageReject = "j";

	public static final String FXConnectStatus = "Status";
	public static final String FXMessageLogon = "A";
	public static final String FXMessageLogout = "5";

	private static final ConcurrentHashMap<String, String> classMap = new ConcurrentHashMap<String, String>();
	static {
		classMap.put(FIXMessageConstants.FXMessageTradeCaptureReportRequestAck,
				"cn.mitavo.jhf.gws.bcfetch.callback.BCTradeCaptureReportRequestAckCallback");

		classMap.put(FIXMessageConstants.FXBusinessMessageReject,
				"cn.mitavo.jhf.gws.bcfetch.callback.BCBusinessMessageRejectCallback");

		classMap.put(FIXMessageConstants.FXMessageTradeCaptureReport,
				"cn.mitavo.jhf.gws.bcfetch.callback.BCTradeCaptureReportCallback");

		classMap.put(FIXMessageConstants.FXConnectStatus,
				"cn.mitavo.jhf.gws.bcfetch.callback.BCStatusCallback");

		classMap.put(FIXMessageConstants.FXMessageLogon,
				"cn.mitavo.jhf.gws.bcfetch.callback.BCLogonCallback");

		classMap.put(FIXMessageConstants.FXMessageLogout,
				"cn.mitavo.jhf.gws.bcfetch.callback.BCLogoutCallback");
	}

	/**
	 * Returns the shared map itself, so a change made by one caller is seen by every other caller.
	 */
	public static ConcurrentHashMap<String, String> getMap() {
		return classMap;
	}

}
