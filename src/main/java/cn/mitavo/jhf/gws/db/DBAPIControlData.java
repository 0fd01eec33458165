package cn.mitavo.jhf.gws.db;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.util.ChangeCpStatus;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;

import java.util.Hashtable;

import org.apache.commons.logging.Log;

/**
 * <p>
 * DeutscheBank API control data
 * </p>
 * 
 */
public class DBAPIControlData {
	
	/** LOG */
	private static Log log = LogUtil.getLog(DBAPIControlData.class);
	
	/** API Control Data Instance Holder */
	private static DBAPIControlData _instance;
	
	/** API connect status */
	private boolean ConnectOn = false;

	/** API subscribe status */
	private boolean SubscribeOn = false;

	/**
	 * Spot subscribe status Hashtable<CurrencyPair,SpotSubscriptionId>
	 */
	private Hashtable<String, String> subscribeMap = new Hashtable<String, String>();

	/**
	 * Swap subscribe status Hashtable<CurrencyPair,SwapSubscriptionId>
	 */
	private Hashtable<String, String> subscribeSwapMap = new Hashtable<String, String>();

	/**
	 * Spot rate map Hashtable<CurrencyPair,CountLimitCache>
	 */
	private Hashtable<String, CountLimitCache> rateMap = new Hashtable<String, CountLimitCache>();

	/**
	 * Swap rate map Hashtable<CurrencyPair,CountLimitCache>
	 */
	private Hashtable<String, CountLimitCache> rateSwapMap = new Hashtable<String, CountLimitCache>();

	/**
	 * Check the connect to test
	 */
	private boolean okFlag = false;

	/** CurrencyPair : UnTradebleStatusCount */
	private Hashtable<String, Integer> unTradebleStatusCountMap = new Hashtable<String, Integer>();

	/** CurrencyPair : tradebleStatusCount */
	private Hashtable<String, Integer> tradebleStatusCountMap = new Hashtable<String, Integer>();

	/** CurrencyPair : tradable status */
	private Hashtable<String, Boolean> tradeStatusMap = new Hashtable<String, Boolean>();

	private DBAPIControlData() {
	}

	/**
	 * return single instance of this class
	 * 
	 * @return instance
	 */
	public static synchronized DBAPIControlData getInstance() {

		// This is a lazily created singleton. The synchronized getInstance is what keeps two
		// threads from each building one.
		if (_instance == null) {

			_instance = new DBAPIControlData();
		}
		return _instance;
	}

	/**
	 * clear pool
	 */
	public void clear() {

		if (subscribeMap != null) {

			subscribeMap.clear();
			// After clear, every map getter returns null for the rest of this singleton's life.
			// Callers that use the maps will then throw NullPointerException.
			subscribeMap = null;
		}

		if (subscribeSwapMap != null) {
			subscribeSwapMap.clear();
			subscribeSwapMap = null;
		}

		if (rateMap != null) {

			rateMap.clear();
			rateMap = null;
		}

		if (rateSwapMap != null) {
			rateSwapMap.clear();
			rateSwapMap = null;
		}

		if (tradeStatusMap != null) {
			tradeStatusMap.clear();
			tradeStatusMap = null;
		}
		
		if (unTradebleStatusCountMap != null) {
			unTradebleStatusCountMap.clear();
			unTradebleStatusCountMap = null;
		}
		
		if (tradebleStatusCountMap != null) {
			tradebleStatusCountMap.clear();
			tradebleStatusCountMap = null;
		}
	}

	/**
	 * @return connect status
	 */
	public boolean isConnectOn() {
		return ConnectOn;
	}

	/**
	 * @param connectOn
	 * @param reason
	 */
	public void setConnectOn(boolean connectOn, String reason) {
		log.info("setConnectOn to "+connectOn+" Reason is "+reason);
		// The flag is stored before the counterparty status is sent. A failure to send is only
		// logged, and the flag keeps the new value.
		ConnectOn = connectOn;
		try {
			ChangeCpStatus.changeStatus(DBProperty.COUNTERPARTY_ID, connectOn,reason,DBService.getInstance().getStatusSender());
		} catch (GWException e) {
			e.printStackTrace();
			log.error("Change CP status Error",e);
		}
	}

	/**
	 * @return subscribe status
	 */
	public boolean isSubscribeOn() {
		return SubscribeOn;
	}

	/**
	 * @param subscribeOn
	 */
	public void setSubscribeOn(boolean subscribeOn) {
		// This only records the state. It does not check what the subscribe threads actually
		// achieved.
		SubscribeOn = subscribeOn;
	}

	/**
	 * @return subscribed map
	 */
	public Hashtable<String, String> getSubscribeMap() {
		return subscribeMap;
	}

	/**
	 * @return subscribed Swap map
	 */
	public Hashtable<String, String> getSubscribeSwapMap() {
		return subscribeSwapMap;
	}

	/**
	 * @return rate cache map
	 */
	public Hashtable<String, CountLimitCache> getRateMap() {
		return rateMap;
	}

	/**
	 * @return rate swap cache map
	 */
	public Hashtable<String, CountLimitCache> getRateSwapMap() {
		return rateSwapMap;
	}

	/**
	 * @return connect check status
	 */
	public boolean isOkFlag() {
		return okFlag;
	}

	/**
	 * @param okFlag
	 */
	public void setOkFlag(boolean okFlag) {
		// The listener sets this to true on every quote it receives, whether or not the quote is
		// later cached.
		this.okFlag = okFlag;
	}

	/**
	 * @return untradeble status count map
	 */
	public Hashtable<String, Integer> getUnTradebleStatusCountMap() {
		return unTradebleStatusCountMap;
	}

	/**
	 * @return trading status count map
	 */
	public Hashtable<String, Integer> getTradebleStatusCountMap() {
		return tradebleStatusCountMap;
	}

	/**
	 * @return trade status map
	 */
	public Hashtable<String, Boolean> getTradeStatusMap() {
		return tradeStatusMap;
	}

	
}
