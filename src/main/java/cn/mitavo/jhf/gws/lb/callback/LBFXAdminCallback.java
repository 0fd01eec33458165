/*
 * Reacts to administrative market messages from the asynchronous queue. A market close cancels all
 * outstanding quote requests through FixUtil, a market open starts quote requests again, and a
 * simple close is ignored. Any exception is logged under GAL0006 and not rethrown.
 */
package cn.mitavo.jhf.gws.lb.callback;

import cn.mitavo.jhf.core.jms.admin.bean.MarketClosedMessage;
import cn.mitavo.jhf.core.jms.admin.bean.MarketOpenedMessage;
import cn.mitavo.jhf.core.jms.admin.bean.MarketSimpleClosedMessage;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.lb.common.FixUtil;
import cn.mitavo.jhf.gws.lb.common.GwErrorCodeHelper;

import org.apache.commons.logging.Log;

/**
 * LBFXAdminCallback
 */
public class LBFXAdminCallback extends AsynchCallback {

	private static Log log = LogUtil.getLog(LBFXAdminCallback.class);

	public LBFXAdminCallback(int n) {
		super(n);
		log.info("create LBFXAdminCallback.");
	}

	/**
	 * 处理Admin tibco消息
	 * 
	 * @param o AdminMessage
	 */
	@Override
	public void dealItem(Object o) {
		try {
			log.debug("==LBFXAdminCallback#dealItem Begin...==");
			// Tested before MarketClosedMessage, so an object of both types takes this empty
			// branch and no cancel is issued.
			if (o instanceof MarketSimpleClosedMessage) {
				// MarketSimpleClosedMessage 不做处理
			} else if (o instanceof MarketClosedMessage) {
				FixUtil.cancelAllQuoteRequest();
			} else if (o instanceof MarketOpenedMessage) {
				FixUtil.initiateQuoteRequest();
			}

			log.debug("==LBFXAdminCallback#dealItem End==");
		} catch (Exception e) {
			log.error(GwErrorCodeHelper.getMessage("GAL0006"), e);
		}
	}
}
