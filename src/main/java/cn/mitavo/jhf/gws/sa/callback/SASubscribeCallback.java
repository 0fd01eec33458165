/*
 * Handles quote request rejects from the counterparty, passed in as work items. dealItem casts the
 * item, reads its first related-symbol group and hands both to handleQuoteRequestReject. That
 * method ignores rejects whose request ID contains "RFQ". Otherwise it marks the pair
 * unsubscribed, bumps its retry count and resends the quote request under the same ID. The
 * subscribe and retry maps come from the keeper held by SAService and are shared with
 * FixUtil.initiateQuoteRequest, which seeds each pair with count 0 and flag true.
 */
package cn.mitavo.jhf.gws.sa.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.sa.SAService;
import cn.mitavo.jhf.gws.sa.common.FixUtil;
import cn.mitavo.jhf.gws.sa.common.MailUtil;
import cn.mitavo.jhf.gws.sa.common.SAMessageKeeper;
import cn.mitavo.jhf.gws.sa.common.SAProperty;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.fix43.QuoteRequestReject;

public class SASubscribeCallback extends SynchCallback {
	private SAMessageKeeper messageKeeper = null;

	private static Log log = LogUtil.getLog(SASubscribeCallback.class);

	public SASubscribeCallback() {
		messageKeeper = SAService.getInstance().getSAControl();
		log.info("create SASubscribeCallback.");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * cn.mitavo.jhf.gws.common.callback.SynchCallback#dealItem(java.lang.Object
	 * )
	 */
	public void dealItem(Object workItem) {
		log.debug("==SASubscribeCallback#dealItem Begin...==");

		try {
			QuoteRequestReject msg = (QuoteRequestReject) workItem;
			QuoteRequestReject.NoRelatedSym noRelatedSymGroup = new QuoteRequestReject.NoRelatedSym();
			// Group index 1 is the first related-symbol entry; any further symbols in the reject
			// are not handled.
			msg.getGroup(1, noRelatedSymGroup);
			log.info("Received Subscription Reject: " + msg.toString());
			handleQuoteRequestReject(msg, noRelatedSymGroup);
		} catch (Exception e) {
			log.error("Subscribe error", e);
		}

		log.debug("==SASubscribeCallback#dealItem End==");
	}

	/*
	 * 处理コーテーションリクエストリジェクト收到
	 */
	private void handleQuoteRequestReject(QuoteRequestReject msg,
			QuoteRequestReject.NoRelatedSym noRelatedSymGroup) {
		log.info("subscribe failure");
		try {
			if (msg.getQuoteReqID().getValue().indexOf("RFQ") != -1) {
				log.info("RFQ Reject" + msg);
				return;
			}
			String ccy = noRelatedSymGroup.getSymbol().getValue();
			messageKeeper.getSubscribeMap().put(ccy, false);
			double amount = SAProperty.getUpperAmounts().get(ccy);
			int subscriptRetry_Count = messageKeeper.getSubscribeRetryMap()
					.get(ccy);
			subscriptRetry_Count++;
			messageKeeper.getSubscribeRetryMap().put(ccy, subscriptRetry_Count);

			// Example with SUB_COUNT 3: rejects one to three each resend; the fourth makes the
			// count 4, sends the mail and resets the count to 0, leaving the subscribe flag false.
			if (subscriptRetry_Count > SAProperty.SUB_COUNT) {
				// send system mail
				MailUtil.sendSymbolSysMail("GW-SA1504", ccy, "CurrencyPair Error:"
						+ (msg.isSetText() ? msg.getText().getValue() : ""));

				// reset the retry count
				messageKeeper.getSubscribeRetryMap().put(ccy, 0);
				return;
			}

			// retry the subscription
			Message quote = FixUtil.genQuoteRequest(ccy, msg.getQuoteReqID()
					.getValue(), 2, amount, '0');
			FixUtil.sendQuoteMessage(quote);
			messageKeeper.getSubscribeMap().put(ccy, true);
			log.info("Restart subscribe" + quote.toString());
		} catch (FieldNotFound e) {
			log.error("Message from CP error", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.mitavo.jhf.gws.common.callback.SynchCallback#stop()
	 */
	public void stop() {
		messageKeeper = null;
	}
}
