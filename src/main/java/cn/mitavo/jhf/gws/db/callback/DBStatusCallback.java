/*
 * Reacts to connection status codes from the rate API by updating the connect flag in
 * DBAPIControlData and mailing operators. dealItem parses the work item as an integer: 0 means
 * connected, 1 means disconnected and starts a background reconnect loop, and 2 means counterparty
 * unavailable. Each branch acts only when the flag actually changes, so repeated identical
 * statuses send one mail. DBFXTradeCallback reads the same flag to reject trades while it is off.
 */
package cn.mitavo.jhf.gws.db.callback;

import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.db.DBAPIControlData;
import cn.mitavo.jhf.gws.db.DBService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * DB StatusCallback
 */
public class DBStatusCallback extends SynchCallback {   
  
	private DBService service = null;
	private DBAPIControlData apiControlData = null;
	private static Log log = LogUtil.getLog(DBStatusCallback.class);
	
	public DBStatusCallback() throws JMSException{
		log.info("create DBStatusCallback.");
		apiControlData = DBAPIControlData.getInstance();
		service = DBService.getInstance(); 
	}
	
	public void dealItem(Object workItem) {
		log.debug("==DBStatusCallback#dealItem Begin...==");
		// A non-numeric work item makes Integer.valueOf throw NumberFormatException out of this
		// method.
		int connStatus = Integer.valueOf((String)workItem);
		switch(connStatus){
			// connected
			case 0:
				log.info("DB API Connection status: CONNECTED ");
				
				// Only an off-to-on change sets the flag and mails GW-DB1106.
				if (!apiControlData.isConnectOn()) {
					apiControlData.setConnectOn(true,"Connected Message Received");
					sendMail("GW-DB1106", "Connected Message Received");
				}
				
				break;
			// disconnected
			case 1:
				log.info("DB API Connection status: DISCONNECTED ");
				
				if (apiControlData.isConnectOn()){
					apiControlData.setConnectOn(false,"Disconnected Message Received");
					sendMail("GW-DB1101", "Disconnected Message Received");
						
					// retry connecting until it succeeds
					new Thread(new Runnable(){
						public void run() {
							while(!service.getDBControl().connect());
					}}).start();
					
				}
				break;
			// counterparty unavailable
			case 2:
				// Counterparty unavailable clears the flag and mails like a disconnect, but starts
				// no reconnect thread.
				if (apiControlData.isConnectOn()) {
					apiControlData.setConnectOn(false,"Counter Party Unavailable");
					sendMail("GW-DB1101", "Counter Party Unavailable");
				}
				log.info("DB API Connection status: UNAVAILABLE ");
				break;
			default: 
				log.info("DB API Connection status: UNKNOWN - " + connStatus);
		}
		  log.debug("==DBStatusCallback#dealItem End==");
	 }
			   
	public void stop() {}
	
	
    /**
     * Sends the given mail ID with the reason text and the current time as its only parameters.
     */
    private void sendMail(String mailID, String message) {
        String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
        Map<String, String> paramters = new HashMap<String, String>();
        paramters.put("Reason", message);
        paramters.put("MessageTime", messageTime);
    	SysMailService.sendMail(mailID, paramters);
    }
}
