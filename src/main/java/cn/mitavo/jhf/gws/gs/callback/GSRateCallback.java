/*
 * Converts incoming spot price updates into counterparty rate messages for the FX side. Each
 * update is cached by side in the shared message keeper, keyed by its mapped FX currency pair: BUY
 * goes to the bid map and SELL to the ask map. A validity-check task is also scheduled on the
 * keeper's timer. Once a bid and an ask are both cached for a pair, they are combined into a
 * CpSpotRateInfo with one band per spot level over cumulative quantity ranges, and the result is
 * sent if CheckPrice.bugRateCheck accepts it. An update that lacks any of its four spot levels
 * instead resends the cached pair marked untradable.
 */
package cn.mitavo.jhf.gws.gs.callback;

import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXRateSender;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.IDataLogger;
import cn.mitavo.jhf.gws.common.util.IdGenerateFacade;
import cn.mitavo.jhf.gws.common.util.Round;
import cn.mitavo.jhf.gws.gs.GSService;
import cn.mitavo.jhf.gws.gs.common.GSMessageKeeper;
import cn.mitavo.jhf.gws.gs.common.GSProperty;
import cn.mitavo.jhf.gws.gs.task.SpotPriceValidityCheckTask;

import com.gs.ficc.ete.exchange.generic.datatypes.PriceObject;
import com.gs.ficc.ete.exchange.generic.datatypes.SpotPriceUpdate;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.apache.commons.logging.Log;

public class GSRateCallback extends AsynchCallback{
	private GSMessageKeeper messageKeeper = null;
	private FXRateSender sender = null;
    private static Log log=LogUtil.getLog(GSRateCallback.class);
    /**
     * Receives the raw text of every non-null update before any check, so dropped and malformed
     * quotes are logged too.
     */
    private IDataLogger cpLogger = GWDataLogger.getInstance("CpRate");

	
	/**
	 * The keeper and sender are fetched once from the GSService singleton, so that service must be
	 * set up before this callback is built.
	 */
	public GSRateCallback(int dispatchCount) {
		super(dispatchCount);
        messageKeeper = GSService.getInstance().getGSControl();
        sender = GSService.getInstance().getRateSender();
	}
	
	public void dealItem(Object msg) {
		try{
			log.debug("GSRateCallback#dealItem Begin...");
			if (msg == null){
				log.warn("Price is null");
				return;
			}
			cpLogger.write(msg.toString());
	        // Any other message type fails this cast, and the generic Exception handler below logs
	        // it.
	        SpotPriceUpdate rate1 = (SpotPriceUpdate) msg;
	        SpotPriceUpdate rate2 = null;
	        //任一Spot无报价时发送不可交易的报价
			if (rate1.getSpot1() == null || rate1.getSpot2() == null
					|| rate1.getSpot3() == null || rate1.getSpot4() == null) {
				// Here the incoming update itself is not cached; the bid and ask already cached
				// for its pair are resent instead.
				log.warn("Price is null :" + rate1.getProductCode());
				sendUntradableRate(rate1);
				return;
			}
	        String CPCurrencyPair = rate1.getProductCode();
	        // The counterparty product code is mapped to the FX pair through GSProperty, and codes
	        // without a mapping are dropped.
	        String FXCurrencyPair = GSProperty.getCpCurrencyPairs().get(CPCurrencyPair);
	        //如果JMS产品代码在本系统订阅的产品代码不存在就退出
	        if (FXCurrencyPair == null) {
	        	log.warn("Unknown Currency Pair Quotes Received! <===> "+CPCurrencyPair);
	            return;
	        }    
	        //判断是买还是卖的JMS到达的行情时,用货币对给Bid和Ask分别分类并且存入Map
	        String side = rate1.getSide();    
	        // A null side throws here and is caught by the generic handler. A side other than BUY
	        // or SELL is not cached, but the task is still scheduled and the pair can still be
	        // sent from earlier cached quotes.
	        if(side.equals("BUY")){
	            messageKeeper.getRateBidMap().put(FXCurrencyPair,rate1);
	        }else if(side.equals("SELL")){
	            messageKeeper.getRateAskMap().put(FXCurrencyPair,rate1);
	        }
	         //到期定时器TimerTask
	        SpotPriceValidityCheckTask task = new SpotPriceValidityCheckTask(rate1, FXCurrencyPair, side); 
	        // 报价有效期到期后执行一次检查
	        messageKeeper.getTimer().purge();
	        messageKeeper.getTimer().schedule(task, rate1.getValidity());
	        
	        //再将Bid和Ask分别拿出来
	        rate1 = messageKeeper.getRateBidMap().get(FXCurrencyPair);
	        rate2 = messageKeeper.getRateAskMap().get(FXCurrencyPair);
	       //将逆向产品的报价转换为CPSpotRateInfo上传
	        if(rate1 == null || rate2 == null){
	            log.info("No Reversed Rate matched or Exceptions occured");
	            return;
	        }
	        CpSpotRateInfo rateInfo = turnToCpSpotRateInfo(rate1, rate2);
	        if (rateInfo != null) {
	        	// Band i of the ask list is compared with band i of the bid list. A non-positive
	        	// rate, or an ask below the bid, only logs a warning, and the message still goes
	        	// on to bugRateCheck.
	        	for (int i = 0; i < rateInfo.getAskBandInfoList().size(); i++) {
	        		if (rateInfo.getAskBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1
	        				|| rateInfo.getBidBandInfo(i).getRate()
	        						.compareTo(new BigDecimal(0)) != 1
	        				|| rateInfo.getAskBandInfo(i).getRate().compareTo(
	        						rateInfo.getBidBandInfo(i).getRate()) == -1) {
	        			log.warn("Invalid Rate Price Value( "
	        					+ rateInfo.toGrossString() + " )");
	        		}
	        	}
    	        // Whether the rate is sent depends only on this check.
    	        if(CheckPrice.bugRateCheck(rateInfo)){
    	        	sender.sendRate(rateInfo);
    	        }
	        }
	          
	        log.debug("GSRateCallback#dealItem End.");
	    } catch (JMSException e) {
	    	log.error("JMS Message send Exception", e);
	    } catch (FXMessageException e) {
	    	log.error("JMS Message send Exception", e);
	    } catch (IllegalArgumentException e) {
	    	log.warn("JMS Message send Exception", e);
		} catch (Exception e) {
			log.error("JMS Message send Exception",e);
		}
	}
	
	private void sendUntradableRate(SpotPriceUpdate rate1) throws FXMessageException, JMSException {
		String CPCurrencyPair = rate1.getProductCode();
		String FXCurrencyPair = GSProperty.getCpCurrencyPairs().get(CPCurrencyPair);
		
		if (FXCurrencyPair == null) {
	        log.warn("Unknown Currency Pair Quotes Received! <===> "+CPCurrencyPair);
	        return;
	    }
        SpotPriceUpdate rateBid = messageKeeper.getRateBidMap().get(FXCurrencyPair);
        SpotPriceUpdate rateAsk = messageKeeper.getRateAskMap().get(FXCurrencyPair);
       //将逆向产品的报价转换为CPSpotRateInfo上传
        if(rateBid == null || rateAsk == null){
            log.info("No Reversed Rate matched or Exceptions occured");
            return;
        }
        // These flags are set on the cached objects themselves, so each side stays untradable
        // until a new update for that side replaces it in the map. generateRateBandInfo copies the
        // flag into every band.
        rateBid.setIsTradable(false);
        rateAsk.setIsTradable(false);
        CpSpotRateInfo rateInfo = turnToCpSpotRateInfo(rateBid, rateAsk);
        if (rateInfo != null) {
        	sender.sendRate(rateInfo);
        }
		
	}

	/**
	 * 将两腿GSRate转换为CpSpotRateInfo对象
	 * @param bidRate
	 * @param askRate
	 * @return
	 */
	private CpSpotRateInfo turnToCpSpotRateInfo(SpotPriceUpdate bidRate, SpotPriceUpdate askRate){
			// Bands are built in order spot1 to spot4, asks first and then bids, and each band
			// starts where the previous one ended. Any exception makes the method return null, and
			// both callers then send nothing.
			CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();
	        RateBandInfo askBand = new RateBandInfo();
	        RateBandInfo bidBand = new RateBandInfo();
	        try{
		        cpSpotRate.setCounterPartyId(GSProperty.COUNTERPARTY_ID);
		        // The currencies are cut from the ask side's product code, for example EURUSD
		        // gives EUR and USD. A code shorter than six characters throws here, and the
		        // method returns null.
		        String currencyPair = askRate.getProductCode();
		        cpSpotRate.setUsualable(true);
		        cpSpotRate.setCurrencyPair(GSProperty.getCpCurrencyPairs().get(currencyPair));
		        cpSpotRate.setMessageTime(DateHelper.getTodaysDate());
		        //开始添加Ask的RateBandInfo
		        askBand.setContractCurrency(currencyPair.substring(0,3));
		        askBand.setCounterCurrency(currencyPair.substring(3,6));
		        // Upper amounts of zero make the first band's lower bounds zero.
		        askBand.setContractUpperAmount(new BigDecimal(0));
		        askBand.setCounterUpperAmount(new BigDecimal(0));
		        
		        if(askRate.getSpot1() != null){
		        	askBand = generateRateBandInfo(askRate, askRate.getSpot1(), askBand);
		            cpSpotRate.setAskBandInfoList(askBand);
		        }
		        if(askRate.getSpot2() != null){
		        	askBand = generateRateBandInfo(askRate, askRate.getSpot2(), askBand);
		        	cpSpotRate.setAskBandInfoList(askBand);
		        }
		        if(askRate.getSpot3() != null){
		        	askBand = generateRateBandInfo(askRate, askRate.getSpot3(), askBand);
		        	cpSpotRate.setAskBandInfoList(askBand);
		        }
		        if(askRate.getSpot4() != null){
		        	askBand = generateRateBandInfo(askRate, askRate.getSpot4(), askBand);
		        	cpSpotRate.setAskBandInfoList(askBand);
		        }
		        
		        bidBand.setContractCurrency(currencyPair.substring(0,3));
		        bidBand.setCounterCurrency(currencyPair.substring(3,6));
		        bidBand.setContractUpperAmount(new BigDecimal(0));
		        bidBand.setCounterUpperAmount(new BigDecimal(0));
		        if(bidRate.getSpot1() != null){
		        	bidBand = generateRateBandInfo(bidRate, bidRate.getSpot1(), bidBand);
		        	cpSpotRate.setBidBandInfoList(bidBand);
		        }
		        if(bidRate.getSpot2() != null){
		        	bidBand = generateRateBandInfo(bidRate, bidRate.getSpot2(), bidBand);
		        	cpSpotRate.setBidBandInfoList(bidBand);
		        }
		        if(bidRate.getSpot3() != null){
		        	bidBand = generateRateBandInfo(bidRate, bidRate.getSpot3(), bidBand);
		            cpSpotRate.setBidBandInfoList(bidBand);
		        }
		        if(bidRate.getSpot4() != null){
		        	bidBand = generateRateBandInfo(bidRate, bidRate.getSpot4(), bidBand);
		        	cpSpotRate.setBidBandInfoList(bidBand);
		        }
		        // If ID generation fails, the IdGenerateException handler logs it and the method
		        // returns null.
		        cpSpotRate.setFxPriceId(IdGenerateFacade.getFxPriceIdForGS());
				return cpSpotRate;
	        } catch (IdGenerateException e) {
	            log.error("SpotPriceUpdate turn to cpSpotRateInfo faild.", e);
	        } catch(Exception e){
	        	log.error("Unknown Exception While Creat JMS Object",e);
	        }
			return null; 
	}
	
	/**
	 * 用此方法可以将一个SpotPriceUpdate中的Spot中读取到的Price产生一个上传FX的RateBandInfo
	 * 因为存在一个货币对多个Spot采用数量累加的方式,需要知道累加资料
	 * @param rate 原始行情
	 * @param priceObj rate中的一个Spot
	 * @param band 以前已经存在的累加数量
	 * @return 新生成的RateBandInfo
	 */
	private RateBandInfo generateRateBandInfo(SpotPriceUpdate rate,PriceObject priceObj, RateBandInfo band){
		// The price is rounded to 5 places. The quantity is cumulative: this spot's quantity is
		// added to the previous band's upper amount and floored to a whole number. For example,
		// spot1 with 1000000 gives the band 0 to 1000000, and a spot2 with 2000000 gives 1000000
		// to 3000000. String.valueOf keeps the short decimal form of the double, avoiding its full
		// binary expansion.
		RateBandInfo rateBandInfo = new RateBandInfo();
		BigDecimal price = Round.round(new BigDecimal(String.valueOf(priceObj.getPrice())), 5);
		BigDecimal quantity = Round.floor(new BigDecimal(String
				.valueOf(priceObj.getQuantity())).add(band
				.getContractUpperAmount()), 0);
		//将日期格式化为yyyyMMdd
		SimpleDateFormat sdf= new SimpleDateFormat("yyyyMMdd");
		
		rateBandInfo.setContractCurrency(band.getContractCurrency());
		rateBandInfo.setContractLowerAmount(band.getContractUpperAmount());
		rateBandInfo.setContractUpperAmount(quantity);
		rateBandInfo.setCounterCurrency(band.getCounterCurrency());
		rateBandInfo.setCounterLowerAmount(band.getCounterUpperAmount());
		// The counter lower bound is the previous band's counter upper. For example, 3000000 at a
		// rate of 1.2 gives a counter upper of 3600000.
		rateBandInfo.setCounterUpperAmount(quantity.multiply(price));
		rateBandInfo.setPriceId(String.valueOf(rate.getPriceID()));
		rateBandInfo.setRate(price);
		rateBandInfo.setTradable(rate.getIsTradable());
		rateBandInfo.setValueDate(sdf.format(rate.getValueDate()));
		return rateBandInfo;
	}
}
