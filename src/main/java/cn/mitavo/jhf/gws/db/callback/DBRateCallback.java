/*
 * Converts each Quotes update from the rate feed into a CpSpotRateInfo with one ask band and one
 * bid band, and sends it through DBService's rate sender. dealItem maps the feed's pair to the
 * internal pair using DBProperty and logs the raw quotes. It then converts them, warns on bad band
 * rates, and sends only when CheckPrice.bugRateCheck passes. turnToCpSpotRateInfo sizes each band
 * from the feed's maximum tradable amount capped by the configured upper amount. Any failure there
 * returns null, so nothing is sent.
 */
package cn.mitavo.jhf.gws.db.callback;

import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.IdGenerateFacade;
import cn.mitavo.jhf.gws.common.util.Round;
import cn.mitavo.jhf.gws.db.DBAPIControlData;
import cn.mitavo.jhf.gws.db.DBProperty;
import cn.mitavo.jhf.gws.db.DBService;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.apache.commons.logging.Log;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;

/**
 * DB RateCallback
 */
public class DBRateCallback extends SynchCallback {
 	private static Log log = LogUtil.getLog(DBRateCallback.class);
	
    private GWDataLogger logger = GWDataLogger.getInstance("CpRate");
    
	 /**
	  * The return values of both getInstance calls are discarded.
	  */
	 public DBRateCallback() {
        GWDataLogger.getInstance("CpSwapRate");
        DBAPIControlData.getInstance();
	 }
	 
	 public void stop() {
		 
	 }
	 
	 public void dealItem(Object workItem) {
		 log.debug("==DBRateCallback#dealItem Begin...==");
		 try {
				Quotes quotes = (Quotes) workItem;
				String CPCurrencyPair = quotes.getCurrencyPair();
				// The internal pair name is used only to look up the configured upper amount
				// during conversion.
				String FXCurrencyPair = (String)DBProperty.getCpCurrencyPairs().get(CPCurrencyPair);
				logger.write(workItem.toString());
				CpSpotRateInfo rateInfo = this.turnToCpSpotRateInfo(quotes, FXCurrencyPair);
				if (rateInfo != null) {
					for(int i = 0; i < rateInfo.getAskBandInfoList().size(); i++){
						// compareTo(0) != 1 means the rate is zero or negative, and ask below bid
						// means a crossed price. These cases are only logged; sending still
						// depends on bugRateCheck alone.
						if( rateInfo.getAskBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1
							|| rateInfo.getBidBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1
						    || rateInfo.getAskBandInfo(i).getRate().compareTo(rateInfo.getBidBandInfo(i).getRate()) == -1 ){
							log.warn("Invalid Rate Price Value( " + rateInfo.toGrossString() + " )");
						}
					}
					if (CheckPrice.bugRateCheck(rateInfo)) {
						DBService.getInstance().getRateSender().sendRate(rateInfo);
					}
				}
			} catch (JMSException e) {
				log.error("JMS Message send Exception", e);
			} catch (FXMessageException e) {
				log.error("MessageFormat Error", e);
			} catch (Exception e) {
				// Any other failure, including a missing upper amount that escaped conversion, is
				// logged without sending.
				log.error("JMS Message send Exception", e);
			}
		
		 log.debug("==DBRateCallback#dealItem End==");
	 }
	 

	 
	 /**
	  * Builds the ask band from a "B" quote and the bid band from an "S" quote, each with a lower
	  * bound of 0. It returns null on any exception, including a failed id generation.
	  */
	 private CpSpotRateInfo turnToCpSpotRateInfo(Quotes quotes, String fxCurrencyPair) {
		 CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();
		 try {
			Quote quote = null;
			// The feed gives spot dates with dashes, and the bands need them reformatted to eight
			// digits without separators.
			SimpleDateFormat source = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat result = new SimpleDateFormat("yyyyMMdd");
			RateBandInfo askRateBandInfo = new RateBandInfo();
			RateBandInfo bidRateBandInfo = new RateBandInfo();
			cpSpotRate.setCounterPartyId(DBProperty.COUNTERPARTY_ID);
			cpSpotRate.setUsualable(true);
			
			String currencyPair = quotes.getCurrencyPair();
			cpSpotRate.setCurrencyPair((String)DBProperty.getCpCurrencyPairs().get(currencyPair));
			cpSpotRate.setMessageTime(DateHelper.getTodaysDate());
			
			/*-----------------------get ask band.-----------------------------*/
			double maxTradable = quotes.getMaxTradable("B", "SPOT", currencyPair.substring(0,3));
			// The band size is floor(min(maxTradable, configured cap), 0 decimals). For example,
			// min(3500000.7, 5000000) is 3500000.7, which floors to 3500000.
			double upperAmount = Round.floor(Math.min(maxTradable, this.getUpperAmount(fxCurrencyPair)), 0);
			quote = quotes.getQuote("B", "SPOT", currencyPair.substring(0,3), upperAmount);
			
			// The rounded rate is kept as text so the BigDecimal below is built from its decimal
			// digits rather than from a binary double.
			String price = String.valueOf(Round.round(quote.getSpotRate(),quotes.getSpotPriceDecimals()));
			String tempUpperAmount = String.valueOf(upperAmount);
			
			// The counter upper amount is floor(rate × upper amount, 0 decimals). For example,
			// 110.123 × 1000000.0 gives 110123000.
			BigDecimal counterAmount = Round.floor((new BigDecimal(price)).multiply(new BigDecimal(tempUpperAmount)),0);
			
			askRateBandInfo.setContractCurrency(currencyPair.substring(0,3));
			askRateBandInfo.setContractLowerAmount("0");
			askRateBandInfo.setContractUpperAmount(new BigDecimal(tempUpperAmount));
			askRateBandInfo.setCounterCurrency(currencyPair.substring(3,6));
			askRateBandInfo.setCounterLowerAmount("0");
			askRateBandInfo.setCounterUpperAmount(counterAmount);
			askRateBandInfo.setPriceId(quotes.getId());
			askRateBandInfo.setRate(price);
			askRateBandInfo.setTradable(quote.isTradable());
			askRateBandInfo.setValueDate(result.format(source.parse(quote.getSpotDate())));
			quote = null;
			cpSpotRate.setAskBandInfoList(askRateBandInfo);
			/*-----------------------ask thing done .-----------------------------*/
			
			double maxTradable1 = quotes.getMaxTradable("S", "SPOT", currencyPair.substring(0,3));
			upperAmount = Round.floor(Math.min(maxTradable1, this.getUpperAmount(fxCurrencyPair)), 0);
			quote = quotes.getQuote("S", "SPOT", currencyPair.substring(0,3), upperAmount);
			
			price = String.valueOf(Round.round(quote.getSpotRate(),quotes.getSpotPriceDecimals()));
			String tempUpperAmount1 = String.valueOf(upperAmount);
			counterAmount = Round.floor((new BigDecimal(price)).multiply(new BigDecimal(tempUpperAmount1)),0);
			
			bidRateBandInfo.setContractCurrency(currencyPair.substring(0,3));
			bidRateBandInfo.setContractLowerAmount("0");
			bidRateBandInfo.setContractUpperAmount(new BigDecimal(tempUpperAmount1));
			bidRateBandInfo.setCounterCurrency(currencyPair.substring(3,6));
			bidRateBandInfo.setCounterLowerAmount("0");
			bidRateBandInfo.setCounterUpperAmount(counterAmount);
			bidRateBandInfo.setPriceId(quotes.getId());
			bidRateBandInfo.setRate(new BigDecimal(price));
			bidRateBandInfo.setTradable(quote.isTradable());
			bidRateBandInfo.setValueDate(result.format(source.parse(quote.getSpotDate())));
			quote = null;
			cpSpotRate.setBidBandInfoList(bidRateBandInfo);
			/*-----------------------bid thing done.-------------------------------*/
			cpSpotRate.setFxPriceId(IdGenerateFacade.getFxPriceIdForDB());
			return cpSpotRate;
		 } catch (FxApiException e) {
			log.error("Quotes turn to cpSpotRateInfo faild.", e);
		 } catch (IdGenerateException e) {
			 log.error("Quotes turn to cpSpotRateInfo faild.", e);
		 } catch (Exception e) {
			 log.error("Unknown Exception", e);
		 }
		 return null;
	 }
	 
	 /**
	  * Returns the configured cap for the internal pair. A missing entry makes Double.valueOf
	  * throw a NullPointerException, which the conversion's catch turns into null.
	  */
	 private double getUpperAmount(String fxCurrencyPair) {
		 String amount = (String)DBProperty.getUpperAmounts().get(fxCurrencyPair);
		 return Double.valueOf(amount);
	 }
}
