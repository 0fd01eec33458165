/*
 * Takes each incoming price quote, logs it raw and warns when it arrived late. It maps the quote's
 * currency pair to the standard pair name, caches the quote in CTTSMessageKeeper under that name,
 * and builds a CpSpotRateInfo with one ask band and one bid band. That rate is forwarded through
 * the service's rate sender only if CheckPrice.bugRateCheck accepts it. Trade requests are later
 * priced from the cached quote, so it is stored even when the forwarded rate is rejected.
 * Exceptions are logged and the quote goes no further.
 */
package cn.mitavo.jhf.gws.ctts.callback;

import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.IdGenerateFacade;
import cn.mitavo.jhf.gws.ctts.CTTSService;
import cn.mitavo.jhf.gws.ctts.common.CTTSMessageKeeper;
import cn.mitavo.jhf.gws.ctts.common.CTTSProperty;
import cn.mitavo.jhf.gws.ctts.message.Price;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.logging.Log;

public class CTTSRateCallback extends AsynchCallback
{
  private static Log log = LogUtil.getLog(CTTSRateCallback.class);

  private GWDataLogger logger;
  public CTTSRateCallback(int item)
  {
    super(item);
    logger = GWDataLogger.getInstance("CpRate");
  }

  /**
   * Deal with the rate info
   */
  @Override
  public void dealItem(Object workItem)
  {
    Price msg = (Price) workItem;
    // The raw quote is written before any check, so quotes that are later dropped still appear in
    // the data log.
    logger.write(msg.toString());
    
    try
    {
      //Check whether have timed out.
      Date sendTime = msg.getSendingTime();
      Date nowTime = new Date();
      // The delay is in milliseconds, since Date.getTime returns epoch milliseconds; a late quote
      // is only warned about, and it is still cached and forwarded.
      if ((nowTime.getTime() - sendTime.getTime()) > CTTSProperty.RATE_CHECK_INTERVAL)
      {
        log.warn("QuoteMessage's dealy time is over" + msg);
      }
      
      //Get the fxStandardCurrencyPair
      String currencyPair = (String) CTTSProperty.getFxPairs().get(msg.getCurrencyPair());
      // Pairs missing from CTTSProperty.getFxPairs() are neither cached nor forwarded.
      if(currencyPair == null)
      {
        log.warn("Unknown Currency Pair Quotes Received! <===> " + msg.getCurrencyPair());
        return;
      }
      
      //Put the rates into memory
      CTTSMessageKeeper.putRate(currencyPair, msg);
  
      //Send the rate only if it passes the rate check.
      CpSpotRateInfo rateInfo = this.turnToCpSpotRateInfo(msg, currencyPair);
      // Conversion runs after caching, so a bid or ask that BigDecimal cannot parse still leaves
      // the quote cached, but no rate is sent.
      if (CheckPrice.bugRateCheck(rateInfo))
      {
        CTTSService.getInstance().getRateSender().sendRate(rateInfo);
      }
    }
    catch(Exception e)
    {
      log.error(e, e);
    }
 
  }
  
  /**
   * turn to the rate formate from CTTS to GateWay.
   * @param message Price message from CTTS.
   * @param fxCurrencyPair the standard currency pair.
   * @return the converted spot rate info.
   */
  private CpSpotRateInfo turnToCpSpotRateInfo(Price message, String fxCurrencyPair)
  {
    // The ask and bid bands share currencies, amount limits, price id and tradable flag; they
    // differ only in rate.
    CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();
    RateBandInfo askRateBandInfo = new RateBandInfo();
    RateBandInfo bidRateBandInfo = new RateBandInfo();
    cpSpotRate.setCounterPartyId(CTTSProperty.COUNTERPARTY_ID);
    cpSpotRate.setUsualable(true);
    cpSpotRate.setCurrencyPair(fxCurrencyPair);
    // Message time is the current date from DateHelper, not the quote's sending time.
    cpSpotRate.setMessageTime(DateHelper.getTodaysDate());

    String ContractCurrency = message.getBaseCurrency();
    String CounterCurrency = message.getSettleCurrency();
    // Only the flag string "1" makes both bands tradable; any other value makes both untradable,
    // and a null flag throws, which dealItem catches and logs.
    boolean tradble = message.getCanTradeFlag().equals("1");
    askRateBandInfo.setCounterCurrency(CounterCurrency);
    askRateBandInfo.setContractCurrency(ContractCurrency);
    // Each band accepts amounts from "1" up to CTTSProperty.UPPER_AMOUNT on both the contract and
    // the counter currency side.
    askRateBandInfo.setCounterLowerAmount("1");
    askRateBandInfo.setCounterUpperAmount(CTTSProperty.UPPER_AMOUNT);
    askRateBandInfo.setContractLowerAmount("1");
    askRateBandInfo.setContractUpperAmount(CTTSProperty.UPPER_AMOUNT);
    askRateBandInfo.setPriceId(message.getPriceId());
    // BigDecimal built from the string keeps the quoted digits exactly, so "1.23456" keeps scale
    // 5; a non-numeric string throws NumberFormatException.
    askRateBandInfo.setRate(new BigDecimal(message.getAsk()));
    askRateBandInfo.setTradable(tradble);
    cpSpotRate.setAskBandInfoList(askRateBandInfo);

    bidRateBandInfo.setCounterCurrency(CounterCurrency);
    bidRateBandInfo.setContractCurrency(ContractCurrency);
    bidRateBandInfo.setCounterLowerAmount("1");
    bidRateBandInfo.setCounterUpperAmount(CTTSProperty.UPPER_AMOUNT);
    bidRateBandInfo.setContractLowerAmount("1");
    bidRateBandInfo.setContractUpperAmount(CTTSProperty.UPPER_AMOUNT);
    bidRateBandInfo.setPriceId(message.getPriceId());
    bidRateBandInfo.setRate(new BigDecimal(message.getBid()));
    bidRateBandInfo.setTradable(tradble);
    cpSpotRate.setBidBandInfoList(bidRateBandInfo);

    // Each conversion gets a newly generated price id, separate from the quote's own price id,
    // which stays on the bands.
    cpSpotRate.setFxPriceId(IdGenerateFacade.getFxPriceIdForCTTS());

    return cpSpotRate;
  }

}
