/*
 * Handles subscription messages. A SubscriptionRequest sends an ADD SubscriptionUpdate for the
 * configured product codes, cross values and quantity units. A successful SubscriptionStatus marks
 * the shared keeper connected. A failed one narrows the three parallel arrays to the failed
 * products and resubscribes, until the retry count exceeds GSProperty.SUB_COUNT; at that point it
 * mails one report per failed product and resets the count. The arrays and the counter are
 * instance state shared by the handlers, so a status is only meaningful after a request has filled
 * them.
 */
package cn.mitavo.jhf.gws.gs.callback;

import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.common.exception.CPMessageException;
import cn.mitavo.jhf.gws.db.DBAPIControlData;
import cn.mitavo.jhf.gws.gs.GSService;
import cn.mitavo.jhf.gws.gs.common.GSMessageKeeper;
import cn.mitavo.jhf.gws.gs.common.GSProperty;

import com.gs.ficc.ete.exchange.generic.datatypes.MessageBase;
import com.gs.ficc.ete.exchange.generic.datatypes.ProductDescription;
import com.gs.ficc.ete.exchange.generic.datatypes.SpotProductDescription;
import com.gs.ficc.ete.exchange.generic.datatypes.SubscriptionRequest;
import com.gs.ficc.ete.exchange.generic.datatypes.SubscriptionResult;
import com.gs.ficc.ete.exchange.generic.datatypes.SubscriptionStatus;
import com.gs.ficc.ete.exchange.generic.datatypes.SubscriptionUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

public class GSSubscribeCallback extends SynchCallback {
	/**
	 * The three arrays are parallel: index i of each describes the same product, and index i of a
	 * status result is matched against them.
	 */
	private String[] productCode=null;
	private String[] quantityUnit=null;
	private String[] cross = null;
	
	/**
	 * Counts failed statuses and is reset to zero after the failure mails are sent.
	 */
	private int subscriptRetry_Count=0;
	private GSMessageKeeper messageKeeper = null;
	
    private static Log log=LogUtil.getLog(GSSubscribeCallback.class);
	public static final String DEALTYPE_SPOTSUBSCRIBE= "ADD";
	public static final String DEALTYPE_SPOTUNSUBSCRIBE= "REMOVE";
	public static final String DEALTYPE_SPOTRESETSUBSCRIBE= "CHANGE";
	
	public GSSubscribeCallback() {
		messageKeeper = GSService.getInstance().getGSControl();
        log.info("create GSSubscribeCallback.");
	}
	
	public void dealItem(Object workItem) {
		log.debug("==GSSubscribeCallback#dealItem Begin...==");
		try {
			MessageBase msg = null;
			if(!(workItem instanceof MessageBase)){
				return;
			}
			msg = (MessageBase)workItem;
			// 205: SubscriptionRequest, 210: SubscriptionStatus
			switch(msg.getMtype()){
			case 205:
				log.info("Received SubscriptionRequest: "+msg.toString());
				handleSubscriptionRequest((SubscriptionRequest)msg);
				break;
			case 210:
				log.info("Received SubscriptionStatus: "+msg.toString());
				handleSubscriptionStatus((SubscriptionStatus)msg);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			log.error("Subscribe error",e);
		}
		
		log.debug("==GSSubscribeCallback#dealItem End==");
	}
	
	private void handleSubscriptionRequest(SubscriptionRequest msg){
		log.info("handle Subscription Request");
		//取得配置的产品列表
        productCode=GSProperty.ProductCode;
        // The fields point at GSProperty's own arrays. resetSubscrib replaces the fields with new
        // arrays, so GSProperty's arrays are not altered.
        quantityUnit=GSProperty.QuantityUnit;
        cross = GSProperty.Cross;
    	// send subscription request
    	sendSubscriptionRequest(productCode, quantityUnit, cross);

	}
	
	private void handleSubscriptionStatus(SubscriptionStatus msg){
		log.info("handle Subscription Status");
		if(msg.getStatus()){
			log.info("Subscription successed."+msg.toString());
			messageKeeper.setConnectOn(true,"GS has been connected");
			messageKeeper.setStatus(true);
			messageKeeper.setLastHeartbeatReplied(true);
		}else{
			log.info("subscribe failure");
			subscriptRetry_Count++;
			SubscriptionResult[] result = msg.getResults();
			// For example, with SUB_COUNT at 3, the fourth failure sends mails instead of
			// resubscribing.
			if(subscriptRetry_Count > GSProperty.SUB_COUNT){
				Map<String,String> paramters = new HashMap<String,String>();
				String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
				// Each failed result gets its own mail. The parameter map is reused, and each put
				// overwrites the previous product's values. productCode[i] refers to the possibly
				// narrowed array, so results must come back in request order.
				for(int i=0,length = result.length;i<length;i++){
					if(!result[i].getStatus()){
						paramters.put("CurrencyPair", productCode[i]);
						paramters.put("ErrorReason", "CurrencyPair Error:"+result[i].getMsg());
						paramters.put("TradeTime",messageTime);
						SysMailService.sendMail("GW-GS1204", paramters);
					}
				}
				subscriptRetry_Count=0;
			}else{
				// The arrays are narrowed before the resend, so the new request carries only the
				// products that failed.
				resetSubscrib(msg);
				log.info("Resubscribe");
				sendSubscriptionRequest(productCode, quantityUnit, cross);
			}
		}
	}
	
	private void resetSubscrib(SubscriptionStatus msg){
		SubscriptionResult[] result = msg.getResults();
		ArrayList<String> tempProductList = new ArrayList<String>();
		ArrayList<String> tempCrossList = new ArrayList<String>();
		ArrayList<String> tempQuantityUnitList = new ArrayList<String>();
		
		// For example, with products A, B and C and results true, false and false, A is recorded
		// as "true" in the subscribe map and the arrays become B and C.
		for(int i=0,length=result.length;i<length;i++){
			if(result[i].getStatus()){
				DBAPIControlData.getInstance().getSubscribeMap().put(productCode[i], "true");
			}
			else{
				tempProductList.add(productCode[i]);
				tempCrossList.add(cross[i]);
				tempQuantityUnitList.add(quantityUnit[i]);
			}
		}
        
        productCode = convertArray(tempProductList.toArray());
        cross = convertArray(tempCrossList.toArray());
        quantityUnit = convertArray(tempQuantityUnitList.toArray());
        
		tempProductList = null;
		tempCrossList = null;
		tempQuantityUnitList = null;
	}
	
	/**
	 * toArray returns Object[], so the elements are cast one by one into a String[].
	 */
	private String[] convertArray(Object[] src){
		String[] dest = new String[src.length];
		for(int i=0;i<src.length;i++){
			dest[i] = (String)src[i];
		}
		return dest;
	}
	
	//发送订阅请求
	private void sendSubscriptionRequest(String[] productCode,String[] quantityUnit,String[] cross){
		try{
	    	SubscriptionUpdate subscriptionUpdate = new SubscriptionUpdate();
	        // An empty productCode still sends an empty product list. If cross or quantityUnit is
	        // shorter than productCode, the loop throws an exception that this method does not
	        // catch, and dealItem logs it.
	        int numSpecs = productCode.length;
	        ProductDescription[] productDescription = new ProductDescription[numSpecs];
	        for (int i=0; i<numSpecs; i++){
	            SpotProductDescription spotProductDescription = new SpotProductDescription();
	            spotProductDescription.setProductCode(productCode[i]);
	            spotProductDescription.setCross(cross[i]);
	            spotProductDescription.setQuantityUnit(quantityUnit[i]);
	            productDescription[i] = spotProductDescription;
	        }
	        subscriptionUpdate.setProductList(productDescription);
	        subscriptionUpdate.setAction(DEALTYPE_SPOTSUBSCRIBE);
	    	log.info("start subscribe:"+subscriptionUpdate.toString());
	    	GSService.getInstance().getMsgSender().sendOtherMessage(subscriptionUpdate);
		} catch(CPMessageException e){
			log.error("Message from CP error", e);
		} catch (JMSException e) {
			log.error("CP Message send Exception", e);
		}
	}

	/**
	 * After stop, a status message fails on the null keeper, and dealItem's handler logs the
	 * failure.
	 */
	public void stop() {
		messageKeeper = null;
	}
	
}
