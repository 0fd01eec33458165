/*
 * Manages the FX rates API connection and per-currency-pair subscriptions for the DeutscheBank
 * gateway. connect copies configured properties into the shared FxApi, retries connecting with the
 * service's listener, and on success sets the connected flag in the DBAPIControlData singleton.
 * subscribe, unsubscribe and resetSubscribe start one spot task thread and one swap task thread
 * per pair, each given a different mode code, and then set the subscribe flag at once without
 * waiting for the threads. disconnect clears the connected flag before closing the API.
 */
package cn.mitavo.jhf.gws.db;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.service.APIControlable;
import cn.mitavo.jhf.gws.common.service.SpotSubscribeable;
import cn.mitavo.jhf.gws.db.swap.DBSwapSubscribeTask;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;

import ratesapi.fx.FxApi;

/**
 * DeutscheBank API Operation Class
 * 
 *
 */
public class DBAPIControl implements APIControlable, SpotSubscribeable {

	/** DeutscheBank Service */
	private DBService service = null;
	
	/** DeutscheBank API */
	private FxApi api = null;
	
	/** LOG */
	private static Log log = LogUtil.getLog(DBAPIControl.class);
	
	/**
	 * Constructor
	 */
	DBAPIControl(){
		log.info("Init DeutscheBank API Control");
		service = DBService.getInstance();
		// FxApi is taken from its singleton, so connect and disconnect here act on the same API
		// object as any other caller of getInstance.
		api = FxApi.getInstance();
	}
	
	/* (non-Javadoc)
	 * @see cn.mitavo.jhf.gws.common.service.APIControlable#disconnect()
	 */
	@Override
	public void disconnect(){
		try{
			log.info("Set DeutscheBank ConnectOn is false");
			// setConnectOn also pushes the counterparty status through ChangeCpStatus, so the
			// status change is reported before the API is actually closed; any failure in either
			// step is only logged.
			DBAPIControlData.getInstance().setConnectOn(false,"GW-DB Closed");
			
			log.info("DeutscheBank API disconnect");
			api.disconnect();
		}catch(Exception e){
			log.error("DeutscheBank API disconnect error", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see cn.mitavo.jhf.gws.common.service.APIControlable#connect()
	 */
	@Override
	public boolean connect(){
		
		try{
			log.info("DeutscheBank API Connection");
			
			// Set property from properties file to deutscheBank api
			Properties apiConfig = DBProperty.getAPIconfig();
			// Every property is passed as a String pair; a non-String key or value throws
			// ClassCastException, which the outer catch turns into a false return before any
			// connect attempt.
			for (Iterator iter = apiConfig.entrySet().iterator(); iter.hasNext();) {
			    Map.Entry entry = (Map.Entry) iter.next();
			    log.info("DBProperty.Key = " + (String) entry.getKey());
			    api.setProperty((String) entry.getKey(), (String) entry.getValue());
			}
			
			int connectRetryCount = DBProperty.CONN_COUNT;
			int connectRetryInterval = DBProperty.CONN_INTERVAL;
			
			// connect
			int apiConnectStatus;
			boolean okFlg = false;
			// Example: with CONN_COUNT 3 and CONN_INTERVAL 5, up to three attempts are made and
			// each failure sleeps 5 seconds, including the last, so a full failure takes about 15
			// seconds. A count of 0 or less makes no attempt and returns false.
			for(int i = 0; i<connectRetryCount; i++){
				apiConnectStatus = api.connect(service.getDBListener());
				// A status of 1 is logged as DISCONNECTED and retried; any other value is treated
				// as connected.
				if (apiConnectStatus != 1) 
				{	
					log.info("Set DeutscheBank ConnectOn is true");
					DBAPIControlData.getInstance().setConnectOn(true,"Connected");
					okFlg = true;
					return okFlg;
				}else {
					log.error("DeutscheBank API Connect failed:DISCONNECTED");
					
					log.info("Sleep a while to reconnect.");
					// The interval is in seconds, multiplied to milliseconds; an interrupt during
					// the sleep is caught below and returns false.
					Thread.sleep(connectRetryInterval*1000);
				}
			}
		}catch(Exception e){
			log.error("DeutscheBank API Connect error", e);
			return false;
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see cn.mitavo.jhf.gws.common.service.SpotSubscribeable#resetSubscribe(java.lang.Object)
	 */
	public void resetSubscribe(Object spotSubscribeParama) {
		try {
			// A null or non-List argument throws, which is logged and leaves the subscribe flag
			// unchanged.
			List currencyPairList = (List) spotSubscribeParama;
			int currencyPairCount = currencyPairList.size();
			
			// spot market data subscribe
			DBSubscribeTask[] subscribe = new DBSubscribeTask[currencyPairCount];
			Thread[] subscribeThread = new Thread[currencyPairCount];
			
			// swap forward curve data subscribe
			DBSwapSubscribeTask[] swapSubscribe = new DBSwapSubscribeTask[currencyPairCount];
			Thread[] swapSubscribeThread = new Thread[currencyPairCount];
			
			// Threads are started and not joined, so the flag below marks the request as sent, not
			// completed; an empty list still sets it to true.
			for (int i = 0; i < currencyPairCount; i++) {
				// A non-String element stops the loop here, leaving threads already started for
				// earlier pairs running and the flag unchanged.
				String currencyPair = (String) currencyPairList.get(i);
				
				// start subscribe spot market data
				subscribe[i] = new DBSubscribeTask(currencyPair, 3);
				subscribeThread[i] = new Thread(subscribe[i]);
				subscribeThread[i].start();
				// start subscribe swap forward curve data
				swapSubscribe[i] = new DBSwapSubscribeTask(currencyPair, 3);
				swapSubscribeThread[i] = new Thread(swapSubscribe[i]);
				swapSubscribeThread[i].start();
				
			}
			DBAPIControlData.getInstance().setSubscribeOn(true);
		} catch (Exception e) {
			log.error("Do Subscribe error", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see cn.mitavo.jhf.gws.common.service.SpotSubscribeable#unsubscribe(java.lang.Object)
	 */
	public void unsubscribe(Object subscribeParam) {
		try {
			List currencyPairList = (List) subscribeParam;
			int currencyPairCount = currencyPairList.size();
			
			// spot market data unsubscribe
			DBSubscribeTask[] subscribe = new DBSubscribeTask[currencyPairCount];
			// Unsubscribe threads are placed in named thread groups, one for spot tasks and one
			// for swap tasks.
			DBSubscribeThreadGroup dbSubscribeThreadGroup=new DBSubscribeThreadGroup("DBUnSubscribe");
			Thread[] subscribeThread = new Thread[currencyPairCount];
			
			
			// swap forward curve data unsubscribe
			DBSwapSubscribeTask[] swapSubscribe = new DBSwapSubscribeTask[currencyPairCount];
			DBSubscribeThreadGroup dbSwapSubscribeThreadGroup=new DBSubscribeThreadGroup("DBSwapUnSubscribe");
			Thread[] swapSubscribeThread = new Thread[currencyPairCount];
			
			for (int i = 0; i < currencyPairCount; i++) {
				String currencyPair = (String) currencyPairList.get(i);

				// start unsubscribe spot market data
				subscribe[i] = new DBSubscribeTask(currencyPair, 2);
				subscribeThread[i] = new Thread(dbSubscribeThreadGroup,subscribe[i]);
				subscribeThread[i].start();
				
				// start unsubscribe swap forward curve data
				swapSubscribe[i] = new DBSwapSubscribeTask(currencyPair, 2);
				swapSubscribeThread[i] = new Thread(dbSwapSubscribeThreadGroup,swapSubscribe[i]);
				swapSubscribeThread[i].start();
			}
			DBAPIControlData.getInstance().setSubscribeOn(false);
		} catch (Exception e) {
			log.error("Do Subscribe error", e);
		}
		catch (ThreadDeath td)
		 {
		      log.error("Do Subscribe error", td);
		 }
	}

	/* (non-Javadoc)
	 * @see cn.mitavo.jhf.gws.common.service.SpotSubscribeable#subscribe(java.lang.Object)
	 */
	public void subscribe(Object subscribeParam) {
		try {
			List currencyPairList = (List) subscribeParam;
			int currencyPairCount = currencyPairList.size();

			// spot market data subscribe
			DBSubscribeTask[] subscribe = new DBSubscribeTask[currencyPairCount];
			Thread[] subscribeThread = new Thread[currencyPairCount];
			
			// swap forward curve data subscribe
			DBSwapSubscribeTask[] swapSubscribe = new DBSwapSubscribeTask[currencyPairCount];
			Thread[] swapSubscribeThread = new Thread[currencyPairCount];
			
			// Same flow as resetSubscribe, differing only in the mode code passed to each task.
			for (int i = 0; i < currencyPairCount; i++) {
				String currencyPair = (String) currencyPairList.get(i);

				// start subscribe spot market data
				subscribe[i] = new DBSubscribeTask(currencyPair, 1);
				subscribeThread[i] = new Thread(subscribe[i]);
				subscribeThread[i].start();

				// start subscribe swap forward curve data
				swapSubscribe[i] = new DBSwapSubscribeTask(currencyPair, 1);
				swapSubscribeThread[i] = new Thread(swapSubscribe[i]);
				swapSubscribeThread[i].start();
			}
			DBAPIControlData.getInstance().setSubscribeOn(true);
		} catch (Exception e) {
			log.error("Do Subscribe error", e);
		}
	}

}
