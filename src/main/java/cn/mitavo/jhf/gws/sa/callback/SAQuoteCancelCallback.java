/*
 * Caches each counterparty QuoteCancel in the keeper's quote-cancel map under its QuoteID. Cancels
 * with the id "NONE" are logged but not stored. stop releases the keeper reference.
 */
package cn.mitavo.jhf.gws.sa.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.sa.SAService;
import cn.mitavo.jhf.gws.sa.common.SAMessageKeeper;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.fix43.QuoteCancel;

/**
 * 描述：交易对手QuoteCancel的处理类
 */
public class SAQuoteCancelCallback extends SynchCallback {
	private static Log log = LogUtil.getLog(SAQuoteCancelCallback.class);
	private SAMessageKeeper messageKeeper = null;
	
	/**
	 * 构造函数
	 */
	public SAQuoteCancelCallback() {
		messageKeeper = SAService.getInstance().getSAControl();
	}


	/**
	 * 处理QuoteCancel消息，保存到QuoteCancel缓存
	 */
	@Override
	public void dealItem(Object msg) {

		log.info("Received QuoteCancel: " + msg.toString());
		QuoteCancel cancel = (QuoteCancel)msg;
		
		try {
			String quoteID = cancel.getQuoteID().getValue();
			// Cancels with the id "NONE" are not stored. A later cancel with an id that is already
			// present replaces the earlier entry.
			if(!quoteID.equals("NONE")){
				messageKeeper.getQuoteCancelMap().put(quoteID, cancel);
			}		
		} catch (FieldNotFound e) {
			// A cancel without a QuoteID is logged and leaves the map unchanged.
			log.error("Message from CP error", e);
		}
		
		log.info("QuoteCancel Process ended...");
	}
	/**
	 * 释放资源
	 */
	public void stop() {
		// dealItem must not run after this, because storing a cancel dereferences messageKeeper.
		messageKeeper = null;		
	}
}
