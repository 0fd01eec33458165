/*
 * Tracks the counterparty's trading-session state from TradingSessionStatus messages. An open
 * status marks the shared keeper connected and issues quote requests. Any other status cancels
 * subscriptions and clears cached state. Each change of state sends one status mail.
 */
package cn.mitavo.jhf.gws.bcfix.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bcfix.BCFIXService;
import cn.mitavo.jhf.gws.bcfix.common.BCFIXMessageKeeper;
import cn.mitavo.jhf.gws.bcfix.common.FixUtil;
import cn.mitavo.jhf.gws.bcfix.common.MailUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.fix42.TradingSessionStatus;

public class BCFIXStatusCallback extends SynchCallback {

	private static Log log = LogUtil.getLog(BCFIXStatusCallback.class);
	
	private BCFIXMessageKeeper messageKeeper = null;

	/**
	 * no-arg constructor
	 */
	public BCFIXStatusCallback() {
		messageKeeper = BCFIXService.getInstance().getBCFIXControl();
	}
	

	public void dealItem(Object msg) {
		
		log.info("Received TradingSessionStatus: "+msg.toString());
		TradingSessionStatus tradingSessionStatus = (TradingSessionStatus)msg;		
		try{	
			String reason1 = "BCFIX has been connected";
			String reason2 = "BCFIX Closed";
			// 2 is Open in FIX 4.2 TradSesStatus; every other value is treated as closed.
			if(2==tradingSessionStatus.getTradSesStatus().getValue()){
				
				// Checking the connected flag makes the mail fire only on the transition, while
				// quote requests below are re-initiated on every open status.
				if (!messageKeeper.isConnectOn()){
					log.info("Market ======> "+messageKeeper.isConnectOn());
					messageKeeper.setConnectOn(true, reason1);					
					MailUtil.sendStatusSysMail("GW-BCFIX1405", reason1);
				}
				
				FixUtil.initiateQuoteRequest();
					
			}else{
				// Repeated closed statuses do nothing after the first one; requests are cancelled
				// before the cache is cleared.
				if(messageKeeper.isConnectOn()){
					messageKeeper.setConnectOn(false, reason2);
					// cancel all quote requests
					FixUtil.cancelAllQuoteRequest();
					MailUtil.sendStatusSysMail("GW-CS1406", reason2);	
					
					// if the connection has disconnected, clear the cache 		
					messageKeeper.clearCache();					
				}				
			}	
			
		}catch(FieldNotFound nf){
			log.error("Message from CP error", nf);
		}
		
		log.info("TradingSessionStatus Process ended...");
		
	}


	public void stop() {
		messageKeeper = null; 	
	}
}
