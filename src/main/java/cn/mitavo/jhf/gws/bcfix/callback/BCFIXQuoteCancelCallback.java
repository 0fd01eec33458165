/*
 * Keeps a currency pair subscribed when the counterparty cancels one of its quote requests. The
 * cancelled request ID is looked up in the subscribe-ID map held by the shared BCFIX message
 * keeper. If it is found while the connection is up, a new request with a fresh ID replaces it.
 */
package cn.mitavo.jhf.gws.bcfix.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bcfix.BCFIXService;
import cn.mitavo.jhf.gws.bcfix.common.BCFIXMessageKeeper;
import cn.mitavo.jhf.gws.bcfix.common.BCFIXProperty;
import cn.mitavo.jhf.gws.bcfix.common.FixUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;

import java.util.UUID;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.fix42.QuoteCancel;

public class BCFIXQuoteCancelCallback extends SynchCallback {

	private static Log log = LogUtil.getLog(BCFIXQuoteCancelCallback.class);
	
	private BCFIXMessageKeeper messageKeeper = null;

	/**
	 * no-arg constructor
	 */
	public BCFIXQuoteCancelCallback() {
		messageKeeper = BCFIXService.getInstance().getBCFIXControl();
	}
	
	
	public void dealItem(Object msg) {
		
		log.info("Received QuoteCancel: "+msg.toString());
		QuoteCancel quotCancel = (QuoteCancel)msg;
		try{	
			String quoteRID = quotCancel.getQuoteReqID().getValue();
			// Cancels for unknown IDs, or ones that arrive while disconnected, are ignored, so
			// only tracked subscriptions are renewed.
			if(messageKeeper.getSubscribeIDMap().containsKey(quoteRID) && messageKeeper.isConnectOn()){
				String ccy  = messageKeeper.getSubscribeIDMap().get(quoteRID);
				// Removing the old ID before registering the new one leaves one live ID per pair
				// in the map.
				messageKeeper.getSubscribeIDMap().remove(quoteRID);
				String id = UUID.randomUUID().toString();
				Message quote = FixUtil.genQuoteRequest(ccy, id, 2, BCFIXProperty.UPPER_AMOUNT, '0');
				FixUtil.sendQuoteMessage(quote);				
				messageKeeper.getSubscribeIDMap().put(id, ccy);
			}	
		}catch(FieldNotFound nf){
			log.error("Message from CP error", nf);
		}		
		log.info("QuoteCancel Process ended...");
	}


	public void stop() {
		messageKeeper = null;	
	}
	
}
