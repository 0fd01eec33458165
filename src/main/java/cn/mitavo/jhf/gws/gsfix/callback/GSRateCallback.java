/*
 * Turns streaming FIX Quote messages into CpSpotRateInfo rates and publishes them. Each quote is
 * first acknowledged through the nested AckOperate and written to the CpRate data log. It is then
 * filed in the keeper's bid or ask map under its mapped currency pair. Once both a bid and an ask
 * quote exist for that pair, the latest of each is combined into a rate with one band per side,
 * checked, and sent through GSService's rate sender. Both maps are shared, so one side's stored
 * quote is reused until a newer one arrives.
 */
package cn.mitavo.jhf.gws.gsfix.callback;

import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.IdGenerateFacade;
import cn.mitavo.jhf.gws.common.util.Round;
import cn.mitavo.jhf.gws.gsfix.GSService;
import cn.mitavo.jhf.gws.gsfix.common.FixUtil;
import cn.mitavo.jhf.gws.gsfix.common.GSMessageKeeper;
import cn.mitavo.jhf.gws.gsfix.common.GSProperty;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.logging.Log;

import quickfix.field.BidPx;
import quickfix.field.OfferPx;
import quickfix.field.QuoteID;
import quickfix.field.QuoteReqID;
import quickfix.field.QuoteStatus;
import quickfix.field.SendingTime;
import quickfix.fix44.MassQuoteAcknowledgement;
import quickfix.fix44.Quote;

public class GSRateCallback extends AsynchCallback {
	private GSMessageKeeper messageKeeper = null;

	private static Log log = LogUtil.getLog(GSRateCallback.class);

	/**
	 * Sends the acceptance for each incoming quote; it is its own AsynchCallback sized by
	 * TRADE_COUNT.
	 */
	private AckOperate ackOperate;
	
    private GWDataLogger logger = GWDataLogger.getInstance("CpRate");

	/**
	 * count goes to AsynchCallback; the keeper is read here, so startService must already have set
	 * it.
	 */
	public GSRateCallback(int count) {
		super(count);
		ackOperate = new AckOperate();
		messageKeeper = GSService.getInstance().getGSControl();
	}

	@SuppressWarnings("unchecked")
	public void dealItem(Object workItem) {
		log.debug("==GSRateCallback#dealItem Begin...==");
		try {
			quickfix.fix44.Quote rate1 = (quickfix.fix44.Quote) workItem;
			// Acknowledged before any check, so late quotes and quotes for unknown pairs are still
			// accepted.
			ackOperate.enQueue(rate1);
            logger.write(rate1.toString());
            Date sendTime = rate1.getHeader().getField(new SendingTime())
                  .getValue();
            Date nowTime = new Date();
            // Both times are epoch milliseconds, so RateCheckInterval is in milliseconds. With a
            // value of 500 and a quote sent 800 ms ago, a warning is logged and processing still
            // continues.
            if (nowTime.getTime() - sendTime.getTime() > GSProperty.RateCheckInterval) {
               log.warn("QuoteMessage's dealy time is over" + rate1);
            }
				
			String CPCurrencyPair = rate1.getSymbol().getValue();
            // Counterparty symbols map to internal pair names; a quote with no mapping stops here,
            // after it has been acknowledged and logged.
            String FXCurrencyPair = (String) GSProperty.getCpCurrencyPairs().get(
                  CPCurrencyPair);
            if (FXCurrencyPair == null) {
               log.warn("Unknown Currency Pair Quotes Received! <===> "
                     + CPCurrencyPair);
               return;
            }

		
			Quote rate2 = null;
            // A quote with BidPx goes to the bid map; otherwise, a quote with OfferPx goes to the
            // ask map. A quote carrying both is stored only as a bid, and one with neither changes
            // nothing.
            if(rate1.isSet(new BidPx()))
				messageKeeper.getRateBidMap().put(FXCurrencyPair, rate1);				
			else if (rate1.isSet(new OfferPx()))
				messageKeeper.getRateAskMap().put(FXCurrencyPair, rate1);
			// rate1 is reloaded from the map, so the pair below is the latest stored bid and ask,
			// which may come from different quotes.
			rate1 = (quickfix.fix44.Quote) messageKeeper.getRateBidMap().get(FXCurrencyPair);
			rate2 = (Quote) messageKeeper.getRateAskMap().get(FXCurrencyPair);
			if (rate1 != null && rate2 != null) {
				CpSpotRateInfo rateInfo = turnToCpSpotRateInfo(rate1,rate2,FXCurrencyPair);
				if (rateInfo != null) {
					// compareTo returns -1, 0 or 1, so a band is flagged when ask <= 0, bid <= 0
					// or ask < bid. Flagging only logs; whether the rate is sent depends only on
					// bugRateCheck.
					for (int i = 0; i<rateInfo.getAskBandInfoList().size(); i++) {
		                if (rateInfo.getAskBandInfo(i).getRate()
		                      .compareTo(new BigDecimal(0)) != 1
		                      || rateInfo.getBidBandInfo(i).getRate()
		                            .compareTo(new BigDecimal(0)) != 1
		                      || rateInfo.getAskBandInfo(i).getRate().compareTo(
		                            rateInfo.getBidBandInfo(i).getRate()) == -1) {
		                   log.info("Invalid Rate Price Value( "
		                         + rateInfo.toGrossString() + " )");
		                }
		             }
		
		             if (CheckPrice.bugRateCheck(rateInfo)) {
		              GSService.getInstance().getRateSender().sendRate(rateInfo);
		             }
				}
			} else {
			    // Taken until both a bid and an ask have arrived at least once for the pair.
			    log.info("No Reversed Rate matched or Exceptions occured");
			}
		} catch (JMSException e) {
			log.error("JMS Message send Exception", e);
		} catch (FXMessageException e) {
			log.error("MessageFormat Error", e);
		} catch (Exception e) {
			// Any other failure, such as a missing FIX field or a work item that is not a Quote,
			// is logged and the item is dropped.
			log.error("JMS Message send Exception", e);
		}
		log.debug("==SARateCallback#dealItem End==");
	}

	/**
	 * Builds a rate with one ask band and one bid band; it returns null after logging if a field
	 * is missing or ID generation fails.
	 */
	private CpSpotRateInfo turnToCpSpotRateInfo( quickfix.fix44.Quote bidRate, quickfix.fix44.Quote askRate,String fxCurrencyPair) {
		CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();
		try {
			boolean bidTradeble=true;
			boolean askTradeble=true;
			RateBandInfo askRateBandInfo = new RateBandInfo();
			RateBandInfo bidRateBandInfo = new RateBandInfo();
			cpSpotRate.setCounterPartyId(GSProperty.COUNTERPARTY_ID);
			cpSpotRate.setUsualable(true);

			cpSpotRate.setCurrencyPair(fxCurrencyPair);
			cpSpotRate.setMessageTime(DateHelper.getTodaysDate());
			// Takes the pair as a 3-letter code, one separator and a second code, so "EUR/USD"
			// gives EUR and USD.
			String ContractCurrency = fxCurrencyPair.substring(0, 3);
			String CounterCurrency = fxCurrencyPair.substring(4, 7);
			
			// String.valueOf keeps the double's short decimal form, rather than the long binary
			// expansion that new BigDecimal(double) gives.
			BigDecimal price = new BigDecimal(String.valueOf(askRate.getOfferPx().getValue()));
			// The size is floored to a whole amount, and the counter amount is size times price.
			// For example, a size of 1000000.7 at 1.1 gives an upper amount of 1000000 and a
			// counter amount of 1100000.0.
			BigDecimal quantity = Round.floor(new BigDecimal(String.valueOf(askRate.getOfferSize().getValue())),0);
			
			askRateBandInfo.setContractCurrency(ContractCurrency);
			askRateBandInfo.setContractLowerAmount("0");
			askRateBandInfo.setContractUpperAmount(quantity);
			askRateBandInfo.setCounterCurrency(CounterCurrency);
			askRateBandInfo.setCounterLowerAmount("0");
			askRateBandInfo.setCounterUpperAmount(quantity.multiply(price));
			askRateBandInfo.setPriceId(askRate.getQuoteID().getValue());
			askRateBandInfo.setRate(price);
			// A zero offer size marks the ask band untradable, but the band is still built.
			if(askRate.getOfferSize().getValue()==0)askTradeble=false;
			askRateBandInfo.setTradable(askTradeble);
			askRateBandInfo.setValueDate(askRate.getSettlDate().getValue());
			cpSpotRate.setAskBandInfoList(askRateBandInfo);

			
             
			BigDecimal price1 = new BigDecimal(String.valueOf(bidRate.getBidPx().getValue()));
			BigDecimal quantity1 = Round.floor(new BigDecimal(String.valueOf(bidRate.getBidSize().getValue())),0);
			
			bidRateBandInfo.setContractCurrency(ContractCurrency);
			bidRateBandInfo.setContractLowerAmount("0");
			bidRateBandInfo.setContractUpperAmount(quantity1);
			bidRateBandInfo.setCounterCurrency(CounterCurrency);
			bidRateBandInfo.setCounterLowerAmount("0");
			bidRateBandInfo.setCounterUpperAmount(quantity1.multiply(price1));
			bidRateBandInfo.setPriceId(bidRate.getQuoteID().getValue());
			bidRateBandInfo.setRate(price1);
			if(bidRate.getBidSize().getValue()==0)bidTradeble=false;
			bidRateBandInfo.setTradable(bidTradeble);
			bidRateBandInfo.setValueDate(bidRate.getSettlDate().getValue());
			cpSpotRate.setBidBandInfoList(bidRateBandInfo);


			// Every built rate gets a fresh price ID; if that fails, the whole rate is discarded.
			cpSpotRate.setFxPriceId(IdGenerateFacade.getFxPriceIdForGS());


			return cpSpotRate;
		} catch (IdGenerateException e) {
			log.error("SpotPriceUpdate turn to cpSpotRateInfo faild.", e);
		} catch (Exception e) {
			log.error("Unknown Exception", e);
		}
		return null;
	}

    
    /**
     * Replies with a MassQuoteAcknowledgement with ACCEPTED status that echoes the quote's
     * QuoteReqID and QuoteID; send failures are only logged.
     */
    private static class AckOperate extends AsynchCallback{

        public AckOperate() {
            super(GSProperty.TRADE_COUNT);
            
        }
        
        public void dealItem(Object msg){
            if(msg!=null){
                try{
                quickfix.fix44.Quote rate = (quickfix.fix44.Quote)msg; 
                MassQuoteAcknowledgement ac = new MassQuoteAcknowledgement();
                ac.setField(new QuoteReqID(rate.getQuoteReqID().getValue()));
                ac.setField(new QuoteID(rate.getQuoteID().getValue()));
                ac.setField(new QuoteStatus(QuoteStatus.ACCEPTED));
                FixUtil.sendQuoteMessage(ac);
                log.info("Price Ackonwledge:"+ac.toString());
            } catch (Exception e) {
                log.error("JMS Message send Exception", e);
            }}
        }

    }
}
