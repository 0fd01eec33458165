/*
 * Handles quote request rejects that arrive as work items. It reads the first related-symbol group
 * to get the currency pair and raises that pair's retry count in the shared keeper's map. It then
 * either sends a new quote request over TCP or, once the count passes CTProperty.SUB_COUNT, sends
 * a mail and resets the pair. The keeper and sender come from the CTService singleton in the
 * constructor, so that service must be ready first.
 */
package cn.mitavo.jhf.gws.ct.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.ct.CTService;
import cn.mitavo.jhf.gws.ct.client.MessageSender;
import cn.mitavo.jhf.gws.ct.common.CTMessageKeeper;
import cn.mitavo.jhf.gws.ct.common.CTProperty;
import cn.mitavo.jhf.gws.ct.common.FixUtil;
import cn.mitavo.jhf.gws.ct.common.MailUtil;
import cn.mitavo.jhf.gws.quickfix.common.MessageBean;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.fix44.QuoteRequestReject;

/**
 * 处理CP返回的消息回调
 * 
 * 
 */
public class CTSubscribeCallback extends SynchCallback {
	private CTMessageKeeper messageKeeper = null;

	private static Log log = LogUtil.getLog(CTSubscribeCallback.class);

	private MessageSender messageSender = null;

	public CTSubscribeCallback() {
		super();
		messageKeeper = CTService.getInstance().getCTControl();
		messageSender = CTService.getInstance().getMessageSender();
		GWDataLogger.getInstance("CpTQResponse");
		log.info("create CTSubscribeCallback.");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.mitavo.jhf.gws.common.callback.SynchCallback#dealItem(java.lang.Object)
	 */
	@Override
	public void dealItem(Object workItem) {
		log.debug("==CTSubscribeCallback#dealItem Begin...==");

		try {
			// Any work item that is not a QuoteRequestReject fails this cast; the catch below only
			// logs it.
			QuoteRequestReject msg = (QuoteRequestReject) workItem;
			QuoteRequestReject.NoRelatedSym noRelatedSymGroup = new QuoteRequestReject.NoRelatedSym();
			// FIX group indices start at 1, so only the first symbol of the reject is handled. A
			// reject with no group throws FieldNotFound here, which is logged by the catch below.
			msg.getGroup(1, noRelatedSymGroup);
			handleQuoteRequestReject(msg, noRelatedSymGroup);
		} catch (Exception e) {
			log.error("Subscribe error", e);
		}

		log.debug("==CTSubscribeCallback#dealItem End==");
	}

	/**
	 * 处理订阅被拒绝的消息，重新订阅或超过次数后邮件通知
	 * 
	 * @param reject
	 * @param noRelatedSymGroup
	 */
	private void handleQuoteRequestReject(QuoteRequestReject reject, QuoteRequestReject.NoRelatedSym noRelatedSymGroup) {
		log.info(new StringBuilder("subscribe failure").append(reject).toString());

		try {
			String ccy = noRelatedSymGroup.getSymbol().getValue();
			// 找出重试次数
			int subscriptRetry_Count = (Integer) messageKeeper.getSubscribeRetryMap().get(ccy);
			subscriptRetry_Count++;
			messageKeeper.getSubscribeRetryMap().put(ccy, subscriptRetry_Count);

			// 超过次数邮件通知
			if (subscriptRetry_Count > CTProperty.SUB_COUNT) {
				MailUtil.sendSymbolSysMail("GW-CT1404", ccy, new StringBuilder("CurrencyPair Error:").append(reject.isSetText() ? reject.getText().getValue() : "").toString());

				// Setting the count to 0 and dropping the subscribe ID lets a later subscription
				// for this pair start from scratch.
				messageKeeper.getSubscribeRetryMap().put(ccy, 0);
				messageKeeper.getSubscribeIDMap().remove(ccy);

				return;
			} else {
				// The reject's QuoteReqID is reused, so the new request carries the same ID as the
				// one that was refused.
				Message quoteRequest = FixUtil.genQuoteRequest(ccy, reject.getQuoteReqID().getValue(), 1, CTProperty.UPPER_AMOUNT, '0');
				MessageBean bean = new MessageBean();
				bean.setAttachObject(quoteRequest);
				bean.setSessionId(CTProperty.QUOTE_SenderCompID);
				// This blocks until the write to every open TCP session has finished.
				messageSender.writeTCPMessage(bean);
				log.info(new StringBuilder("Restart subscribe").append(quoteRequest.toString()).toString());
			}
		} catch (FieldNotFound e) {
			log.error("Message from CP error", e);
		}
	}

	@Override
	public void stop() {
		messageKeeper = null;
	}
}
