/*
 * Pulls recent trades from the FX API on a timer and stores each new confirmed one as a
 * JhfCpAutobahnExecution row. run calls fetchTrade, which builds a one-day query window, then
 * filters out null trades, trades dealt by the Bank_ID user, trades whose id already exists and
 * trades whose status is not 1. Each remaining trade is converted by createCpAutobahnInfo and
 * saved in its own transaction. A single instance is shared through getInstance, and its
 * GregorianCalendar is reused by both the window calculation and the execution-time conversion, so
 * those calls must not overlap across threads.
 */
package cn.mitavo.jhf.gws.fetch;

import cn.mitavo.jhf.core.dao.bean.main.JhfCpAutobahnExecution;
import cn.mitavo.jhf.core.dao.bean.main.JhfCpAutobahnExecutionId;
import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.service.exception.CoreException;
import cn.mitavo.jhf.core.util.DataLogger;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimerTask;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.hibernate.Session;

import ratesapi.fx.FxApi;
import ratesapi.fx.TradeQuery;
import ratesapi.fx.TradeResult;

public class FetchTrades extends TimerTask {

	private FxApi api=null;
	private static FetchTrades _instance;
	/**
	 * Reused by fetchTrade and createCpAutobahnInfo; each use resets it with setTime before
	 * adjusting it.
	 */
	private GregorianCalendar gc = new GregorianCalendar() ;
	private static final BigDecimal BIG_DECIMAL = new BigDecimal("1");
	
	private static Log log = LogUtil.getLog(FetchTrades.class);
	
	/**
	 * Private so the only instance comes from getInstance; it caches the FxApi instance and
	 * obtains the "fetch" DataLogger.
	 */
	private FetchTrades(){
		api=FxApi.getInstance();
		DataLogger.getInstance("fetch");
	}
	
	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public static synchronized FetchTrades getInstance(){
		if(_instance == null){
			_instance=new FetchTrades();
		}
		return _instance;
	}
	
	public void fetchTrade() throws Exception {

		// Field 10 is Calendar.HOUR and field 5 is Calendar.DATE. The current time is moved back
		// nine hours and truncated to a day, and toDate is the following day. At 08:00 on day D
		// this gives fromDate D-1 and toDate D; at 10:00 it gives D and D+1.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");  
		gc.setTime(new Date());  
		gc.add( 10 , - 9 ); 
		String fromDate = format.format(gc.getTime());
		gc.setTime(format.parse(fromDate));
		gc.add( 5 , 1 );
		String toDate = format.format(gc.getTime());
		
		TradeQuery query = new TradeQuery();
		query.setFromTradeDate(fromDate);
		query.setToTradeDate(toDate);

		TradeResult[] result = api.fetchTrades(query);
		log.info("TradeRecord begin-----------");
		for(TradeResult trade:result){
			if(trade==null){
				continue;
			}
			// trades dealt by the bank itself are skipped
			if(trade.getDealerUserId().equals(FetchProperty.Bank_ID)){
				continue;
			}
			// Deduplicates by trade id against rows already stored, so a trade returned by several
			// overlapping runs is saved only once.
			if(queryAUTOBAHNExecution(trade.getTradeId())){
				log.info("Trade existed in the database!---------"+trade);
				continue;
			}
			// Only trades with status 1 are stored; any other status is skipped silently.
			if(trade.getStatus()==1){
				saveCpAutobahnTrade(trade);
				log.info("Trade History----------------"+trade.toString());
			}
		}
		log.info("TradeRecord end-----------");
	}
	
	public void saveCpAutobahnTrade(TradeResult trade) throws Exception {
		try {
			// Each trade is saved in its own transaction, so a failure rolls back just that row,
			// and the rethrow ends the current fetch loop.
			DbSessionFactory.beginTransaction(100);
			Session session = DbSessionFactory.mainSession();
			session.save(createCpAutobahnInfo(trade));
			DbSessionFactory.commitTransaction(100);
		} catch (Exception e) {
			DbSessionFactory.rollbackTransaction(100);
			log.error("createCpTrade failed", e);
			throw new Exception("createCpTrade failed", e);
		}
	}
	
	private JhfCpAutobahnExecution createCpAutobahnInfo(TradeResult trade) throws CoreException, ParseException {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Timestamp updateDate = DateHelper.getSystemTimestamp();
		JhfCpAutobahnExecution result = new JhfCpAutobahnExecution();
		JhfCpAutobahnExecutionId id = new JhfCpAutobahnExecutionId();
		id.setCpConfirmId(trade.getTradeId());
		id.setCounterpartyId(trade.getCounterpartyName());
		result.setId(id);
		
		// Assumes a six-character pair and inserts a slash, so "ABCXYZ" becomes "ABC/XYZ".
		String ContractCurrency = trade.getCurrencyPair().substring(0, 3); 
    	String CounterCurrency = trade.getCurrencyPair().substring(3, 6);
		result.setCurrencyPair(new StringBuilder(ContractCurrency).append("/").append(CounterCurrency).toString());
		// For spot and outright trades, sell ("S") is stored as -1 and any other value as 1.
		if(trade.isSpot()||trade.isOutright()){
			if(trade.getBuySell().equals("S")){
				result.setNearSide(NumberUtils.createBigDecimal("-1"));
			}else{
				result.setNearSide(BIG_DECIMAL);
			}
		}
		result.setNearLeftAmount(new BigDecimal(trade.getNearLeftAmount()));
		result.setNearRightAmount(new BigDecimal(trade.getNearRightAmount()));
		result.setNearRate(new BigDecimal(trade.getNearRate()));
		result.setNearValueDate(DateHelper.formatDate(format.parse(trade.getNearValueDate())));
		
		// Booking type codes used here are 1 for spot, 2 for swap and 5 for outright.
		if(trade.isSpot()){
			result.setBookingType(BIG_DECIMAL);
		}
		// Swaps store opposite signs on the two legs: "S" gives near 1 and far -1, otherwise near
		// -1 and far 1, and the far-leg amounts, rate, value date and swap points are filled only
		// here.
		if(trade.isSwap()){
			if(trade.getBuySell().equals("S")){
				result.setNearSide(BIG_DECIMAL);
				result.setFarSide(NumberUtils.createBigDecimal("-1"));
			}else{
				result.setNearSide(NumberUtils.createBigDecimal("-1"));
				result.setFarSide(BIG_DECIMAL);
			}
			result.setBookingType(NumberUtils.createBigDecimal("2"));
			result.setFarLeftAmount(new BigDecimal(trade.getFarLeftAmount()));
			result.setFarRightAmount(new BigDecimal(trade.getFarRightAmount()));
			result.setFarRate(new BigDecimal(trade.getFarRate()));
			result.setFarValueDate(DateHelper.formatDate(format.parse(trade.getFarValueDate())));
			result.setSwapPoints(new BigDecimal(trade.getSwapPoints()));
		}
		if(trade.isOutright()){
			result.setBookingType(NumberUtils.createBigDecimal("5"));
			result.setForwardPoints(new BigDecimal(trade.getForwardPoints()));
		}
		// Adds nine hours to the parsed trade time, the reverse of the shift in fetchTrade, before
		// deriving the execution date from it.
		gc.setTime(format1.parse(trade.getTradeDateTime()));  
		gc.add( 10 , + 9 ); 
		result.setExecutionDatetime(gc.getTime());
		result.setExecutionDate(ServiceFactory.getCoreService().getFrontDateByExecutionDatatime(result.getExecutionDatetime()));
		result.setClientReference(trade.getClientReference());
		result.setSuccessFlag(BIG_DECIMAL);
		result.setDealerUserId(trade.getDealerUserId());
		// New rows start with the write flag at 0 and the success and active flags at 1, with
		// input and update dates both set to the current system timestamp.
		result.setWriteCpexecutionFlag(NumberUtils.createBigDecimal("0"));
		result.setInputDate(updateDate);
		result.setUpdateDate(updateDate);
		result.setActiveFlag(BIG_DECIMAL);
		return result;
	}
	
	public boolean queryAUTOBAHNExecution(String id) throws Exception {
		boolean isExisted = false;

		try {
			DbSessionFactory.beginTransaction(100);
			Session session = DbSessionFactory.mainSession();
			// Matches on cpConfirmId alone, not the counterparty part of the key; Hibernate's
			// uniqueResult throws if more than one row matches.
			Object result = session.createQuery(
					"from JhfCpAutobahnExecution where id.cpConfirmId=:id")
					.setString("id", id).uniqueResult();
			DbSessionFactory.commitTransaction(100);

			if (result != null) {
				isExisted = true;
			}
		} catch (Exception e) {
			DbSessionFactory.rollbackTransaction(100);
			log.error("queryCpTrade failed", e);
			throw new Exception("queryCpTrade failed", e);
		}
		return isExisted;
	}
	
	/**
	 * True only while a fetch is in progress, so callers can see whether a run is still busy.
	 */
	private boolean runStatus = false;
	
	public boolean isRunStatus() {
		return runStatus;
	}

	/**
	 * Exceptions are logged rather than thrown, so a failed fetch does not stop the Timer, and
	 * runStatus is cleared on both paths.
	 */
	@Override
	public void run() {
		
		try{
			runStatus=true;
			fetchTrade();
			runStatus=false;
		}catch(Exception e){
			runStatus=false;
			log.error("Fetch fail"+e);
		}
	}

	
}
