/*
 * Handles the counterparty's acknowledgement of a quote subscription. The currency pair is found
 * by the acknowledged QuoteReqID in the keeper's subscription map. On acceptance, that ID becomes
 * the only one kept for the pair. On rejection, the subscription is retried under a new ID until
 * the pair's retry count passes GSProperty.SUB_COUNT.
 */
package cn.mitavo.jhf.gws.gsfix.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.gsfix.GSService;
import cn.mitavo.jhf.gws.gsfix.common.FixUtil;
import cn.mitavo.jhf.gws.gsfix.common.GSMessageKeeper;
import cn.mitavo.jhf.gws.gsfix.common.GSProperty;
import cn.mitavo.jhf.gws.gsfix.common.MailUtil;

import java.util.Iterator;
import java.util.UUID;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.field.QuoteStatus;
import quickfix.fix44.MassQuoteAcknowledgement;

public class GSSubscribeCallback extends SynchCallback {

	private GSMessageKeeper messageKeeper = null;

	private static Log log = LogUtil.getLog(GSSubscribeCallback.class);

	public GSSubscribeCallback() {
		messageKeeper = GSService.getInstance().getGSControl();
		log.info("create GSSubscribeCallback.");
	}

	public void dealItem(Object workItem) {
		log.debug("==GSSubscribeCallback#dealItem Begin...==");
		try {
			MassQuoteAcknowledgement msg = (MassQuoteAcknowledgement) workItem;
        
			String ccy = (String) messageKeeper.getSubscribeIDMap().get(
					 msg.getQuoteReqID().getValue());
			// Statuses other than ACCEPTED and REJECTED are ignored.
			switch (msg.getQuoteStatus().getValue()) {
			case QuoteStatus.ACCEPTED:
				log.info("subscribe success: " + msg.toString());
				
				// Removes every ID mapped to this pair, including the acknowledged one, and then
				// re-adds only the acknowledged ID, so older pending IDs for the pair are dropped.
				Iterator<String> iterator=messageKeeper.getSubscribeIDMap().values().iterator();
                while(iterator.hasNext()){
                    final String ccys =iterator.next();
                    if(ccy.equals(ccys)){
                        iterator.remove();
                    }
                }
                messageKeeper.getSubscribeIDMap().put(msg.getQuoteReqID().getValue(), ccy);
                
				break;
			case QuoteStatus.REJECTED:
				handleQuoteRequestReject(msg, ccy);
				break;
			default:

				break;
			}
		} catch (Exception e) {
			log.error("Subscribe error", e);
		}
		log.debug("==GSSubscribeCallback#dealItem End==");
	}

	private void handleQuoteRequestReject(MassQuoteAcknowledgement msg, String ccy) {
		log.info("subscribe failure" + msg);
		try {
		// The count is kept per pair and is reset only after a mail. With SUB_COUNT 3, the fourth
		// rejection since the last reset sends the mail instead of retrying.
		int subscriptRetry_Count = (Integer) messageKeeper.getSubscribeRetryMap().get(ccy);
		subscriptRetry_Count++;
		messageKeeper.getSubscribeRetryMap().put(ccy, subscriptRetry_Count);
				
		if (subscriptRetry_Count > GSProperty.SUB_COUNT) {

            MailUtil.sendSymbolSysMail("GW-GS1504",ccy,
                    "CurrencyPair Error:" + (msg.isSetText() ? msg.getText().getValue() : ""));
			
			// After the mail, the count restarts at 0 and every ID for the pair is removed, so no
			// further request for the pair is made here.
			messageKeeper.getSubscribeRetryMap().put(ccy, 0);
			Iterator<String> iterator=messageKeeper.getSubscribeIDMap().values().iterator();
            while(iterator.hasNext()){
                final String ccys =iterator.next();
                if(ccy.equals(ccys)){
                    iterator.remove();
                }
            }
            return;
		}

		// The retry uses a fresh random ID, and that ID is registered after sending so its
		// acknowledgement can find the pair.
		String id = UUID.randomUUID().toString();
		Message quote = FixUtil.genQuoteRequest(ccy, id, 2, GSProperty.UPPER_AMOUNT, '0');
		FixUtil.sendQuoteMessage(quote);
		messageKeeper.getSubscribeIDMap().put(id, ccy);
		log.info("Restart subscribe" + quote.toString());
		} catch (FieldNotFound e) {
			log.error("Message from CP error", e);
		}
	}



	/**
	 * Clears the keeper; dealItem needs it, so no items should be handled after stop.
	 */
	public void stop() {
		messageKeeper = null;
	}
}
