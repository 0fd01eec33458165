package cn.mitavo.jhf.gws.lb.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.lb.LBService;
import cn.mitavo.jhf.gws.lb.common.FixUtil;
import cn.mitavo.jhf.gws.lb.common.GwErrorCodeHelper;
import cn.mitavo.jhf.gws.lb.common.LBMessageKeeper;
import cn.mitavo.jhf.gws.lb.common.LBProperty;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.fix44.QuoteCancel;

/**
 * LBQuoteCancelCallback
 */
public class LBQuoteCancelCallback extends SynchCallback {

	private static Log log = LogUtil.getLog(LBQuoteCancelCallback.class);

	private LBMessageKeeper messageKeeper = null;

	public LBQuoteCancelCallback() {
		messageKeeper = LBService.getInstance().getLBControl();
	}

	/**
	 * 处理QuoteCancel
	 * 
	 * @param o
	 *            QuoteCancel
	 */
	@Override
	public void dealItem(Object o) {
		// Quote Cancel消息可能是两个Case.
		// 1. 删除某个QuoteID: Quote ID = 原QuoteID
		// 2. 取消全部: Quote ID = NONE
		log.info("Received QuoteCancel: " + o.toString());

		QuoteCancel quoteCancel = (QuoteCancel) o;

		try {
			String quoteCancelId = quoteCancel.getQuoteID().getValue();
			if (quoteCancelId.equals("NONE")) {

				if (!messageKeeper.isConnectOn()) {
					// 如果连接断开, 则不再重发订阅Quote.
					return;
				}

				// The request id is matched as a substring, so any id containing OUR_ID counts as
				// ours.
				if (quoteCancel.getQuoteReqID().getValue().indexOf(LBProperty.OUR_ID) == -1) {
					// 其他应用的QuoteRequest
					return;
				}

				// 否则, 根据原有的QuoteRequest中的订阅的货币对去重新订阅.
				QuoteCancel.NoQuoteEntries r = new QuoteCancel.NoQuoteEntries();
				// FIX repeating groups are numbered from 1, so this reads the first entry, whose
				// symbol is the pair to resubscribe.
				quoteCancel.getGroup(1, r);

				String quoteReqID = quoteCancel.getQuoteReqID().getValue();
				String currency = r.getSymbol().getValue();

				double amount1 = ((Double) LBProperty.getUpperAmounts().get(currency)).doubleValue();
				// The pair's retry counter is reset to 0 before the new request goes out.
				messageKeeper.getSubscribeRetryMap().put(currency, 0);
				Message qr = FixUtil.genQuoteRequest(currency, quoteReqID, 2, amount1, '0');
				FixUtil.sendMessage(qr);
				log.info("Restart subscribe" + qr.toString());

			} else {
				messageKeeper.getQuoteCancelMap().put(quoteCancelId, quoteCancel);
			}
		} catch (FieldNotFound e) {
			log.error(GwErrorCodeHelper.getMessage("GAL0011"), e);
		}

		log.info("QuoteCancel Process ended...");
	}

	@Override
	public void stop() {
		// Releases the shared keeper reference when the callback is stopped.
		messageKeeper = null;
	}
}
