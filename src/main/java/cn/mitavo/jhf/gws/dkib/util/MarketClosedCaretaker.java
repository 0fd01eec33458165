package cn.mitavo.jhf.gws.dkib.util;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.dkib.DKIBProperty;
import cn.mitavo.jhf.gws.dkib.cpop.DKIBServiceImplement;

import com.fenvolio.dm.fx.client.model.Rate;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

/**
 * Watches the market status of the configured spot pairs. <br>
 * When no pair is ACTIVE any more, a resubscription is scheduled. <br><br>
 * For rough match: once no pair is CLOSED or unknown, further ACTIVE updates
 * are ignored until a pair reports CLOSED again.
 */
public class MarketClosedCaretaker extends AsynchCallback {

	private static Log LOG = LogUtil.getLog(DKIBServiceImplement.class);  

	private static final int threadCount=2;

	private static final String STATUS_CONSTANTS_ACTIVE = "ACTIVE";

	private static final String STATUS_CONSTANTS_CLOSED = "CLOSED";

	private ConcurrentHashMap<InstrumentKey, String> rateMap;

	/** Whether the status map has been initialized. */
	private boolean initialized;

	/** Set when no pair is CLOSED or still unknown, so the rough condition is met.*/
	private boolean roughMarketStatus;

	private Timer timer=null;

	public MarketClosedCaretaker(){
		super(threadCount);
		setInitialized(false);
		setRoughMarketStatus(false);
		rateMap = new ConcurrentHashMap<InstrumentKey, String>();
		initialize();
	}

	/**
	 * Expects a pair like "EUR/USD": base is chars 0-3 and terms is chars 4-7. A pair shorter than
	 * 7 chars throws StringIndexOutOfBoundsException.
	 */
	private static String getBaseCcy(String ccyPair){
		return ccyPair.substring(0,3);	  
	}

	private static String getTermsCcy(String ccyPair){
		return ccyPair.substring(4,7);
	}

	/** Resets the stored status of every configured spot pair to unknown.*/
	public void initialize(){
		List<String> currencyPairList = DKIBProperty.getFxSpotPairList();
		Iterator<String> pair = currencyPairList.iterator();
		String tenor = "SP";    	
		while(pair.hasNext()){
			String currencyPair = (String)pair.next();
			String ccy1 = getBaseCcy(currencyPair);
			String ccy2 = getTermsCcy(currencyPair);
			InstrumentKey instrumentKey = new InstrumentKey(ccy1, ccy2, tenor);
			// "NULL" means unknown. Neither trigger fires while any pair is still unknown, so
			// every pair must report first.
			rateMap.put(instrumentKey, "NULL");//initial status storage.
		}
		setInitialized(true);
	}

	protected synchronized void addMemento(Rate rate, String status){
		InstrumentKey instrumentKey = new InstrumentKey(rate.getBaseCCY(), rate.getTermsCCY(), rate.getTenor());
		rateMap.put(instrumentKey, status);//insert.
		// Once every pair is CLOSED, a resubscription is scheduled and updates are dropped until
		// ExecuteTask calls initialize.
		if(isInitialized() && this.triggerLimited()){
			execute();
			setInitialized(false);//reset initialized flag.
			setRoughMarketStatus(false);//rough trigger condition.
		}
		if(this.checkMatchRoughCondition()){
			setRoughMarketStatus(true);
		}else{//recover.
			setRoughMarketStatus(false);
		}
	}

	/**
	 * True only when every status is known and none is CLOSED.
	 */
	private synchronized boolean checkMatchRoughCondition(){
		if(!rateMap.containsValue(STATUS_CONSTANTS_CLOSED)
				&&!rateMap.containsValue("NULL")){
			return true;
		}
		return false;
	}

	/**
	 * True only when every status is known and none is ACTIVE.
	 */
	protected synchronized boolean triggerLimited(){
		if(!rateMap.containsValue(STATUS_CONSTANTS_ACTIVE)&&
				!rateMap.containsValue("NULL")){
			return true;
		}
		return false;
	}

	/**
	 * Each call cancels the previous Timer before creating a new one, so end cancels the only
	 * live one.
	 */
	protected void execute(){
		if(timer!=null){
			timer.cancel();
		}
		timer = new Timer();
		// Timer delays are in milliseconds.
		timer.schedule(new ExecuteTask(this), DKIBProperty.RESUB_INTERVAL_TIME);
	}

	public void end() {
		this.stop();
		if(timer!=null){
			timer.cancel();
			timer.purge();
		}
	}

	@Override
	public void dealItem(Object workItem) {
		// Updates that arrive between a trigger and the next initialize are dropped here.
		if(!isInitialized()){
			LOG.warn("MarketClosedCaretaker Unintialized!");
			return;
		}
		Rate rate = (Rate)workItem;
		String status = rate.getStatus();
		// Statuses other than ACTIVE and CLOSED are ignored.
		if(status.equalsIgnoreCase(STATUS_CONSTANTS_ACTIVE)){
			// While the rough condition holds, every pair is already ACTIVE, so another ACTIVE
			// update changes nothing.
			if(isRoughMarketStatus()){
				return;
			}
			addMemento(rate, status);
		}else if (status.equalsIgnoreCase(STATUS_CONSTANTS_CLOSED)){
			addMemento(rate, status);
		}
	}

	protected synchronized boolean isRoughMarketStatus() {
		return roughMarketStatus;
	}

	protected synchronized void setRoughMarketStatus(boolean roughMarketStatus) {
		this.roughMarketStatus = roughMarketStatus;
	}

	public synchronized boolean isInitialized() {
		return initialized;
	}

	public synchronized void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
}
