/*
 * Asynchronous callback that only logs each business message reject it receives and ignores the
 * work item.
 */
package cn.mitavo.jhf.gws.bcfetch.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bcfetch.common.BCFetchProperty;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;

import org.apache.commons.logging.Log;

public class BCBusinessMessageRejectCallback extends AsynchCallback {

	private static Log log = LogUtil.getLog(BCBusinessMessageRejectCallback.class);

	public BCBusinessMessageRejectCallback() {
		// Uses the same TRADE_COUNT setting as the trade report callback.
		super(BCFetchProperty.TRADE_COUNT);
	}

	public void dealItem(Object workItem) {
		log.info("Received Business Message Reject, BC unworking .");
	}
}
