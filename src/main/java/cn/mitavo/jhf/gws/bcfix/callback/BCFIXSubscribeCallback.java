/*
 * Handles QuoteAcknowledgement replies to subscription requests and acts only on rejections. The
 * rejected request's currency is found through the shared subscribe-ID map, and its retry count in
 * the keeper is raised. The request is resent with a new ID until the count passes SUB_COUNT. At
 * that point a mail is sent, the count is reset and the pair's subscriptions are dropped.
 */
package cn.mitavo.jhf.gws.bcfix.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bcfix.BCFIXService;
import cn.mitavo.jhf.gws.bcfix.common.BCFIXMessageKeeper;
import cn.mitavo.jhf.gws.bcfix.common.BCFIXProperty;
import cn.mitavo.jhf.gws.bcfix.common.FixUtil;
import cn.mitavo.jhf.gws.bcfix.common.MailUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.fix42.QuoteAcknowledgement;

public class BCFIXSubscribeCallback extends SynchCallback {
	
	private BCFIXMessageKeeper messageKeeper = null;
	
	private static Log log = LogUtil.getLog(BCFIXSubscribeCallback.class);
	
    /**
     * constructor
     */
    public BCFIXSubscribeCallback() {
        messageKeeper = BCFIXService.getInstance().getBCFIXControl();
		log.info("create BCFIXSubscribeCallback.");
    }

    /**
     * deal item
     */
    public void dealItem(Object workItem) {
    	log.debug("==BCFIXSubscribeCallback#dealItem Begin...==");
        try{ 
        	QuoteAcknowledgement msg  = (QuoteAcknowledgement)workItem;
        	// ccy is null for an ID not in the map; handleQuoteRequestReject needs a retry count
        	// already stored for the pair, and any exception it throws is logged by the catch
        	// below.
        	String ccy  = messageKeeper.getSubscribeIDMap().get(msg.getQuoteReqID().getValue());
        	     	
        	// 5: quote request rejected
        	if (msg.getQuoteAckStatus().getValue() == 5){	        		
        		handleQuoteRequestReject(msg,ccy);
        	}
		}catch(Exception e){
	    	log.error("Subscribe error",e);
		}
		log.debug("==BCFIX SubscribeCallback#dealItem End==");
    	
    }
    
    private void handleQuoteRequestReject(QuoteAcknowledgement msg, String ccy) {
        
        log.info("subscribe failure"+msg);
        try{
        	// Example with SUB_COUNT 3: rejections one to three resend the request, and the fourth
        	// gives up and resets the count to 0, so a later subscription starts afresh.
        	int subscriptRetry_Count = messageKeeper.getSubscribeRetryMap().get(ccy);
    		subscriptRetry_Count +=1;
    		messageKeeper.getSubscribeRetryMap().put(ccy, subscriptRetry_Count);
    		if(subscriptRetry_Count > BCFIXProperty.SUB_COUNT){
      	
	    		MailUtil.sendSymbolSysMail("GW-BCFIX1504",ccy,"CurrencyPair Error:"+(msg.isSetText() ? msg.getText().getValue() : ""));		
	    		
	    		messageKeeper.getSubscribeRetryMap().put(ccy, 0);
	    		//delete subscribe  failure CurrencyPair from SubscribeIDMap
	    		Iterator<String> iterator = messageKeeper.getSubscribeIDMap().values().iterator();
	    		while( iterator.hasNext()){
	    			String ccys  = iterator.next();
	    			if (ccy.equals(ccys)){
	    				iterator.remove();	   			    			
	    			}
	    		}						
	    		return;
    		}
    		
    							
			// restart subscribe
			String id= UUID.randomUUID().toString();			
			//get CurrencyPairAmountMap  
			Map<String, String> currencyPairAmountMap = BCFIXProperty.getUpperAmounts();
			// The amount is the FX pair's configured upper amount, parsed from its string form.
			Message quote = FixUtil.genQuoteRequest(ccy, id, 2, new Double(currencyPairAmountMap.get(BCFIXProperty.getCpCurrencyPairs().get(ccy))).doubleValue(), '1');
			FixUtil.sendQuoteMessage(quote);
			// restart fail subscribe change id cache
			messageKeeper.getSubscribeIDMap().put(id, ccy);
			log.info("Restart subscribe"+quote.toString()); 
		
        
        }catch(FieldNotFound nf){
			log.error("Message from CP error", nf);
		}
       
        
	}

	public void stop() {
        messageKeeper = null;        
	}

}
