/*
 * Turns incoming FIX 4.2 Quote messages into CpSpotRateInfo rates and publishes them through the
 * service's rate sender. Each quote is logged raw, checked for delivery delay and mapped from the
 * counterparty symbol to the market pair. It is then stored as the latest bid and/or offer for
 * that pair in the shared message keeper. Once both a bid and an offer are held for the pair, they
 * are combined into one rate with one ask band and one bid band, which is sent if
 * CheckPrice.bugRateCheck accepts it.
 */
package cn.mitavo.jhf.gws.bcfix.callback;

import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bcfix.BCFIXService;
import cn.mitavo.jhf.gws.bcfix.common.BCFIXMessageKeeper;
import cn.mitavo.jhf.gws.bcfix.common.BCFIXProperty;
import cn.mitavo.jhf.gws.bcfix.common.FixUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.IdGenerateFacade;
import cn.mitavo.jhf.gws.common.util.Round;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.logging.Log;

import quickfix.field.BidPx;
import quickfix.field.OfferPx;
import quickfix.field.QuoteID;
import quickfix.field.QuoteReqID;
import quickfix.field.QuoteStatus;
import quickfix.field.SendingTime;
import quickfix.fix42.Quote;
import quickfix.fix42.QuoteAcknowledgement;

public class BCFIXRateCallback extends AsynchCallback {

	
	/**
	 * Shared keeper whose bid and ask maps carry the latest quote per pair from one call to the
	 * next.
	 */
	private BCFIXMessageKeeper messageKeeper = null;
	
	private static Log log = LogUtil.getLog(BCFIXRateCallback.class);
    
	private AckOperate ackOperate;
	
	private GWDataLogger logger = GWDataLogger.getInstance("CpRate");
	/**
	 * constructor
	 * @param thread
	 */
    public BCFIXRateCallback(int thread) {
        super(thread);
        ackOperate= new AckOperate();   
        messageKeeper = BCFIXService.getInstance().getBCFIXControl();
    }
    
    /**
     * deal item
     */
    @Override
    public void dealItem(Object workItem) {
        
    	
    	log.debug("==CSRateCallback#dealItem Begin...==");
    	
        try{           

        	Quote rate1 = (Quote)workItem;
    		logger.write(rate1.toString());       	
        	       	
	        // SendingTime is read from the header; if it is absent, FieldNotFound reaches the
	        // generic catch below and the quote is dropped.
	        Date sendTime = ((SendingTime)rate1.getHeader().getField(new SendingTime())).getValue();
	    	// get current time
	    	Date nowTime = new Date();
	    	
	    	// check net work delay situation
	    	if((nowTime.getTime()-sendTime.getTime())>BCFIXProperty.RateCheckInterval){
	    		log.warn("QuoteMessage's dealy time is over"+rate1);
	    	} 
        	
	    	
			// A delay above RateCheckInterval, measured in milliseconds, only triggers a warning
			// and the quote is still processed.
			String CPCurrencyPair = rate1.getSymbol().getValue();		
			// change the symbol of the CP to the symbol of market
			String FXCurrencyPair = (String)BCFIXProperty.getCpCurrencyPairs().get(CPCurrencyPair);			

			// the symbol is not in the symbol list 
			if (FXCurrencyPair == null){
				// Quotes for symbols missing from the configured CP-to-market map stop here.
				log.warn("Unknown Currency Pair Quotes Received! <===> " + CPCurrencyPair);
				return;				
			}
			
			 Quote rate2 = null;
		        
		        // A quote carrying only BidPx updates only the bid side; one carrying both prices
		        // fills both maps, so a pair can be built from a single message.
		        if (rate1.isSet(new BidPx()))
		        {
		        	messageKeeper.getRateBidMap().put(FXCurrencyPair,rate1);
		        }
		        if (rate1.isSet(new OfferPx()))
		        {
		        	messageKeeper.getRateAskMap().put(FXCurrencyPair,rate1);
		        }
		        // Both variables are reloaded from the maps, so the newest bid and the newest
		        // offer are paired even when they arrived in separate messages.
		        rate1 = (Quote)messageKeeper.getRateBidMap().get(FXCurrencyPair);
		        rate2 = (Quote)messageKeeper.getRateAskMap().get(FXCurrencyPair);
		        
							
				// if there is no counter rate (ask&bid) , skip...
				if(rate1==null || rate2==null){	
					// Nothing is published for a pair until both sides have been seen at least
					// once.
					log.info("No Reversed Rate matched or Exceptions occured");			
				}else{
	
				// convert fix quotes to CpSpotRateInfo format
				CpSpotRateInfo rateInfo = turnToCpSpotRateInfo(rate1, rate2, FXCurrencyPair);
				// A null result means conversion failed and was already logged.
				if(rateInfo!=null){					
					
					// BigDecimal.compareTo returns -1, 0 or 1, so this flags a band whose ask or
					// bid is not above zero or whose ask is below the bid; for example, ask 110.20
					// with bid 110.25 is logged. The loop only logs, and the send decision rests
					// on bugRateCheck.
					for(int i=0; i<rateInfo.getAskBandInfoList().size(); i++) {
							if (rateInfo.getAskBandInfo(i).getRate().compareTo(new BigDecimal(0))!=1 || rateInfo.getBidBandInfo(i).getRate().compareTo(new BigDecimal(0))!=1 ||rateInfo.getAskBandInfo(i).getRate().compareTo(rateInfo.getBidBandInfo(i).getRate())==-1) {
								log.info("Invalid Rate Price Value( " + rateInfo.toGrossString() + " )");								
							}
						}
					
					if (CheckPrice.bugRateCheck(rateInfo)) {					
						BCFIXService.getInstance().getRateSender().sendRate(rateInfo);					
					}
				}
				}				
	    }catch (JMSException e){
	    	log.error("JMS Message send Exception", e);
	    }catch(FXMessageException bme){
	        log.error("MessageFormat Error", bme);           
	    }catch(Exception e){
	        // Any other failure, including a ClassCastException for a non-Quote item, is logged
	        // and the item dropped.
	        log.error("JMS Message send Exception", e);
	    }
        
        log.debug("==CSRateCallback#dealItem End==");
    }
	
	
   
    
    
	/**
	 * turn message to CpSpotRateInfo format
	 * @param bidRate
	 * @param askRate
	 * @param fxCurrencyPair
	 * @return CpSpotRateInfo
	 */
	private CpSpotRateInfo turnToCpSpotRateInfo(Quote bidRate,Quote askRate,String fxCurrencyPair) {
		
		// Builds the rate from the offer fields of askRate and the bid fields of bidRate. Any
		// failure, such as a missing OfferSize or FutSettDate, is logged and null is returned.
		CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();
		try{
			boolean bidTradeble = true;
			boolean askTradeble = true;
			RateBandInfo askRateBandInfo = new RateBandInfo();
			RateBandInfo bidRateBandInfo = new RateBandInfo();
			cpSpotRate.setCounterPartyId(BCFIXProperty.COUNTERPARTY_ID);
			cpSpotRate.setUsualable(true);
			cpSpotRate.setCurrencyPair(fxCurrencyPair);
			cpSpotRate.setMessageTime(DateHelper.getTodaysDate());
			
			// get contract and counter currency from combined fxCurrencyPair
			String ContractCurrency = fxCurrencyPair.substring(0, 3) ;
			// Expects a pair string with a one-character separator, so "USD/JPY" gives "USD" and
			// "JPY"; a string shorter than seven characters throws and the method returns null.
			String CounterCurrency = fxCurrencyPair.substring(4, 7) ;
			  
								
			// set ask rateBandInfo			
			BigDecimal price = new BigDecimal(String.valueOf(askRate.getOfferPx().getValue()));				
			// Prices and sizes go through String.valueOf, so BigDecimal takes the double's decimal
			// form, such as 110.25, rather than its exact binary expansion.
			BigDecimal quantity = Round.floor((new BigDecimal(String.valueOf(askRate.getOfferSize().getValue()))),0);
			askRateBandInfo.setContractCurrency(ContractCurrency);
			askRateBandInfo.setContractLowerAmount("0");
			askRateBandInfo.setContractUpperAmount(quantity);
			askRateBandInfo.setCounterCurrency(CounterCurrency);
			askRateBandInfo.setCounterLowerAmount("0");
			// The counter upper amount is size times price: a size of 1000000 at 110.25 gives
			// 110250000.
			askRateBandInfo.setCounterUpperAmount(quantity.multiply(price));
			askRateBandInfo.setPriceId(askRate.getQuoteID().getValue());
			askRateBandInfo.setRate(price);
			
			// Tradability is tested on the raw offer size, so a side quoted with size 0 is still
			// sent, marked not tradable, rather than dropped.
			if (askRate.getOfferSize().getValue()==0){
				askTradeble = false;
			}
			askRateBandInfo.setTradable(askTradeble);
			askRateBandInfo.setValueDate(askRate.getFutSettDate().getValue());
			
			// add item to ask list
			cpSpotRate.setAskBandInfoList(askRateBandInfo);
			
			    
	    		
	        // set bid rate band info
			BigDecimal price1 = new BigDecimal(String.valueOf(bidRate.getBidPx().getValue()));	
			BigDecimal quantity1 = Round.floor((new BigDecimal(String.valueOf(bidRate.getBidSize().getValue()))),0);		
			bidRateBandInfo.setContractCurrency(ContractCurrency);
			bidRateBandInfo.setContractLowerAmount("0");
			bidRateBandInfo.setContractUpperAmount(quantity1);
			bidRateBandInfo.setCounterCurrency(CounterCurrency);
			bidRateBandInfo.setCounterLowerAmount("0");
			// The bid band mirrors the ask band above, using BidPx and BidSize.
			bidRateBandInfo.setCounterUpperAmount(quantity1.multiply(price1));			bidRateBandInfo.setPriceId(bidRate.getQuoteID().getValue());
			bidRateBandInfo.setRate(price1);
			if (bidRate.getBidSize().getValue()==0){
				bidTradeble = false;
			}
			bidRateBandInfo.setTradable(bidTradeble);
			
			bidRateBandInfo.setValueDate(bidRate.getFutSettDate().getValue());
			
			// add item to bid list
			cpSpotRate.setBidBandInfoList(bidRateBandInfo);
			    
			// Each built rate gets a fresh FX price ID; an IdGenerateException from this call
			// lands in the first catch.
			cpSpotRate.setFxPriceId(IdGenerateFacade.getFxPriceIdForBC());
			return cpSpotRate;
			
		}catch (IdGenerateException ige){
			log.error("SpotPriceUpdate turn to cpSpotRateInfo faild.", ige);				
		}catch (Exception e) {
			log.error("Unknown Exception", e);			
		}
				
		return null;
	}
		
		
		
	
	/**
	 * inner class ,ack process
	 *
	 */
	private static class AckOperate extends AsynchCallback {
		/**
		 * constructor
		 */
	    public AckOperate() {
	        // The worker count comes from TRADE_COUNT.
	        super(BCFIXProperty.TRADE_COUNT);
	    }

	    /**
	     * deal item
	     * @param msg
	     */
	    public void dealItem(Object msg) {
	       // Replies to a quote with a QuoteAcknowledgement that echoes its QuoteReqID and QuoteID
	       // with status ACCEPTED. A null item is ignored, and any error is only logged.
	       if(msg!=null){
        	
	    	try {
	    		Quote rate = (Quote) msg;
				QuoteAcknowledgement ac = new QuoteAcknowledgement();
				ac.setField(new QuoteReqID(rate.getQuoteReqID().getValue()));
				ac.setField(new QuoteID(rate.getQuoteID().getValue()));
				ac.setField(new QuoteStatus(quickfix.field.QuoteStatus.ACCEPTED));
				FixUtil.sendQuoteMessage(ac);	
				log.info("Price Ackonwledge:"+ac.toString());
			} catch (Exception e) { 
				log.error("JMS Message send Exception", e);
			}
        }
	  }
	    
	}
}
