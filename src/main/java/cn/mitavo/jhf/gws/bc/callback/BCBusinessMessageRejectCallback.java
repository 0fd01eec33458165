/*
 * Asynchronous callback that writes one info log line for each Business Message Reject it
 * receives, without reading the message itself.
 */
package cn.mitavo.jhf.gws.bc.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bc.common.BCProperty;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;

import org.apache.commons.logging.Log;

/**
 * 记录收到的 Business Message Reject 消息
 */
public class BCBusinessMessageRejectCallback extends AsynchCallback {

	/**
	 * Uses the same TRADE_COUNT setting that the trade callbacks pass to AsynchCallback.
	 */
	public BCBusinessMessageRejectCallback() {
		super(BCProperty.TRADE_COUNT);
	}

	private static Log log = LogUtil.getLog(BCBusinessMessageRejectCallback.class);

	public void dealItem(Object workItem) {

		log.info("Received Business Message Reject, BC unworking .");

	}
}
