/*
 * Turns FIX 4.4 market data incremental refreshes from the counterparty into CpSpotRateInfo
 * objects and forwards them through the service's rate sender. dealItem handles one queued message
 * at a time. It maps the MDReqID to a currency pair and applies each entry to the bid and ask
 * caches held in the shared OCBCMessageKeeper. Once both sides are cached for that pair, it builds
 * a rate with turnToCpSpotRateInfo and sends it if CheckPrice.bugRateCheck passes. The caches
 * persist across messages, so a quote can combine a bid and an offer that arrived in different
 * messages.
 */
package cn.mitavo.jhf.gws.ocbc.callback;

import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.CheckUpperAmount;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.IdGenerateFacade;
import cn.mitavo.jhf.gws.common.util.Round;
import cn.mitavo.jhf.gws.ocbc.OCBCService;
import cn.mitavo.jhf.gws.ocbc.common.OCBCMessageKeeper;
import cn.mitavo.jhf.gws.ocbc.common.OCBCProperty;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.logging.Log;

import quickfix.field.MDEntryID;
import quickfix.field.MDEntryType;
import quickfix.field.MDReqID;
import quickfix.field.MDUpdateAction;
import quickfix.field.SendingTime;
import quickfix.fix44.MarketDataIncrementalRefresh;
import quickfix.fix44.MarketDataIncrementalRefresh.NoMDEntries;

public class OCBCRateCallback extends AsynchCallback
{
    /**
     * Holds the bid and ask caches that are shared with other users of the service's control
     * object; it is set once, in the constructor.
     */
    private OCBCMessageKeeper messageKeeper = null;
    private static Log log          = LogUtil.getLog(OCBCRateCallback.class);
    /**
     * Writes the raw text of every received refresh to the CpRate data log before any parsing.
     */
    private GWDataLogger logger     = GWDataLogger.getInstance("CpRate");
    
    public OCBCRateCallback(int count)
    {
        super(count);
        messageKeeper = OCBCService.getInstance().getOCBCControl();
    }
    
    /**
     * The item must be a MarketDataIncrementalRefresh, or the cast throws and the generic handler
     * below logs it. All exceptions are caught, so one bad message does not stop the worker.
     */
    public void dealItem(Object workItem) 
    {
        try 
        {        
            MarketDataIncrementalRefresh msg = (MarketDataIncrementalRefresh) workItem;
            logger.write(msg.toString());

            Date sendTime = msg.getHeader()
                               .getField(new SendingTime()).getValue();
            Date nowTime  = new Date();
            // Staleness is measured in milliseconds between the header SendingTime and the local
            // clock. A late message is only warned about and is still processed.
            if(nowTime.getTime()- sendTime.getTime() > OCBCProperty.RateCheckInterval)
            {
                log.warn("QuoteMessage's dealy time is over"+msg);
            }        
            
            String mDReqID = msg.getString(MDReqID.FIELD);
            // The request id identifies the subscribed pair. An id not found in the configured
            // pairs cannot be attributed, so the whole message is dropped and the end-of-item
            // debug line is skipped.
            String currencyPair = OCBCProperty.getFxPairs().get(mDReqID);
            if (currencyPair == null)
            {
                log.warn("Unknown Currency Pair Quotes Received! <===> "+mDReqID);
                return;
            }
            
            int noMDEntries = msg.getInt(quickfix.field.NoMDEntries.FIELD);
            // FIX repeating groups are 1-based, hence the loop from 1 to NoMDEntries inclusive. A
            // fresh group object per entry keeps each cached entry distinct.
            for (int i = 1; i <= noMDEntries; i++)
            {
                MarketDataIncrementalRefresh.NoMDEntries group = 
                                new MarketDataIncrementalRefresh.NoMDEntries();
                msg.getGroup(i, group);
                char mDUpdateAction = group.getChar(MDUpdateAction.FIELD);
                char mDEntryType = group.getChar(MDEntryType.FIELD);

                // Only update actions '2' (delete) and '0' (new) are acted on; any other action
                // leaves both caches unchanged. Entry type '0' is a bid and '1' an offer.
                if (mDUpdateAction == '2')
                {                                   
                    MarketDataIncrementalRefresh.NoMDEntries oldgroup = null;
                    if (mDEntryType == '0')
                    {
                        oldgroup = (NoMDEntries) messageKeeper.getRateBidMap().get(currencyPair);
                    } else if (mDEntryType == '1')
                    {
                        oldgroup = (NoMDEntries) messageKeeper.getRateAskMap().get(currencyPair);
                    }
                    // A delete never removes the cached entry. It only flags the entry when the
                    // ids match, so the pair keeps a price but turnToCpSpotRateInfo marks that
                    // side untradable. A delete naming a different id is just logged.
                    String mDEntryID = group.getString(MDEntryID.FIELD);
                    // mark the cached entry as deleted so it is no longer tradable
                    if (oldgroup != null && oldgroup.getMDEntryID().getValue().equals(mDEntryID))
                    {
                        oldgroup.setChar(MDUpdateAction.FIELD, '2');
                    }
                    
                    log.info("MarketDataIncrementalRefresh delete MDEntryID:" + mDEntryID);
                }                
                
                // A new entry replaces whatever was cached for that side, including an entry
                // flagged as deleted, so the side becomes tradable again if its size qualifies.
                if (mDUpdateAction == '0')
                {
                    if (mDEntryType == '0')
                    {
                        messageKeeper.getRateBidMap().put(currencyPair, group);
                    } else if (mDEntryType == '1')
                    {
                        messageKeeper.getRateAskMap().put(currencyPair, group);
                    }
                }
            }
            
            NoMDEntries bidrate = (NoMDEntries) messageKeeper.getRateBidMap().get(currencyPair);
            NoMDEntries offerrate = (NoMDEntries) messageKeeper.getRateAskMap().get(currencyPair);
            
            // Nothing is sent until both a bid and an offer are cached for the pair. For example,
            // a first message carrying only a bid just reaches the log line below.
            if (bidrate != null && offerrate != null)
            {
                log.info("MDIR "+currencyPair+" [bid:"+bidrate.getMDEntryPx()+",ask:"+offerrate.getMDEntryPx()+"] bidPriceId:"+bidrate.getMDEntryID()+",askPriceId:"+offerrate.getMDEntryID());
                CpSpotRateInfo rateInfo = turnToCpSpotRateInfo(bidrate, offerrate,
                                currencyPair);
                
                if (rateInfo != null)
                {
                    // Flags a band when either rate is not above zero or the ask is below the bid,
                    // which is a crossed quote. This only logs; whether the rate is sent is
                    // decided solely by CheckPrice.bugRateCheck.
                    for (int i = 0; i < rateInfo.getAskBandInfoList().size(); i++)
                    {
                        if (rateInfo.getAskBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1
                            || rateInfo.getBidBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1
                            || rateInfo.getAskBandInfo(i).getRate().compareTo(
                                rateInfo.getBidBandInfo(i).getRate()) == -1)
                        {
                            log.info("Invalid Rate Price Value( "+ rateInfo.toGrossString()+" )");
                        } 
                    }
                    
                    if(CheckPrice.bugRateCheck(rateInfo))
                    {
                    		OCBCService.getInstance().getRateSender().sendRate(rateInfo);
                    }
                }
            } else
            {
                log.info("No Reversed Rate matched or Exceptions occured");
            }
        } catch (JMSException e)
        {
            log.error("JMS Message send Exception", e);
        } catch (FXMessageException e){
            log.error("MessageFormat Error", e);
        } catch (Exception e)
        {
            log.error("JMS Message send Exception", e);
        }

        log.debug("==SARateCallback#dealItem End==");
    }

    /**
     * Builds a spot rate with one band per side from the cached offer and bid entries. Returns
     * null if id generation or any field access fails, and dealItem then skips sending.
     */
    private CpSpotRateInfo turnToCpSpotRateInfo(NoMDEntries bidRate,
                    NoMDEntries askRate, String fxCurrencyPair)
    {
        CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();
        try 
        {
            boolean bidTradeble = true;
            boolean askTradeble = true;
            RateBandInfo askRateBandInfo = new RateBandInfo();
            RateBandInfo bidRateBandInfo = new RateBandInfo();

            cpSpotRate.setCounterPartyId(OCBCProperty.COUNTERPARTY_ID);
            cpSpotRate.setUsualable(true);
            cpSpotRate.setCurrencyPair(fxCurrencyPair);
            cpSpotRate.setMessageTime(DateHelper.getTodaysDate());
            
            // Expects a seven-character pair with a separator at index 3; for example, "USD/JPY"
            // gives contract currency "USD" and counter currency "JPY". A shorter string throws,
            // and the method returns null.
            String ContractCurrency = fxCurrencyPair.substring(0,3);
            String CounterCurrency  = fxCurrencyPair.substring(4,7);

            // One price id is generated per rate and shared by the upper amount calculation of
            // both sides.
            cpSpotRate.setFxPriceId(IdGenerateFacade.getFxPriceIdForOCBC());
            
            // Passing the double through String.valueOf keeps its shortest decimal form, so 1.2345
            // becomes 1.2345 rather than the exact binary expansion.
            BigDecimal price = new BigDecimal(String.valueOf(askRate.getMDEntryPx().getValue()));  
            BigDecimal quantity = Round.floor(new BigDecimal(String.valueOf(askRate.getMDEntrySize().getValue())),0);
            askRateBandInfo.setContractCurrency(ContractCurrency);
            askRateBandInfo.setContractLowerAmount("1");
            askRateBandInfo.setContractUpperAmount(CheckUpperAmount.setUpperAmount(quantity, cpSpotRate.getFxPriceId()));
            askRateBandInfo.setCounterCurrency(CounterCurrency);
            askRateBandInfo.setCounterLowerAmount("1");
            // The counter upper amount is size times price; for example, a size of 1000000 at
            // 1.2345 gives 1234500.
            askRateBandInfo.setCounterUpperAmount(quantity.multiply(price));
            askRateBandInfo.setPriceId(askRate.getMDEntryID().getValue());
            askRateBandInfo.setRate(price);

            // A side is untradable when its cached entry was flagged as deleted or its size is
            // under 10000. For example, a size of 9999.9 has intValue 9999 and fails, while 10000
            // passes.
            if (askRate.getMDUpdateAction().getValue() == '2' || quantity.intValue() < 10000)
            {
                askTradeble = false;
            }
            
            askRateBandInfo.setTradable(askTradeble);
            cpSpotRate.setAskBandInfoList(askRateBandInfo);

            BigDecimal price1 = new BigDecimal(String.valueOf(bidRate.getMDEntryPx().getValue()));
            BigDecimal quantity1 = Round.floor(new BigDecimal(String.valueOf(bidRate.getMDEntrySize().getValue())),0);
            bidRateBandInfo.setContractCurrency(ContractCurrency);
            bidRateBandInfo.setContractLowerAmount("1");
            bidRateBandInfo.setContractUpperAmount(CheckUpperAmount.setUpperAmount(quantity1, cpSpotRate.getFxPriceId()));
            bidRateBandInfo.setCounterCurrency(CounterCurrency);
            bidRateBandInfo.setCounterLowerAmount("1");
            bidRateBandInfo.setCounterUpperAmount(quantity1.multiply(price1));
            bidRateBandInfo.setPriceId(bidRate.getMDEntryID().getValue());
            bidRateBandInfo.setRate(price1);

            // Same rule as the ask side, applied on its own, so one side can be tradable while the
            // other is not.
            if (bidRate.getMDUpdateAction().getValue() == '2' || quantity1.intValue() < 10000)
            {
                bidTradeble = false;
            }
            
            bidRateBandInfo.setTradable(bidTradeble);
            cpSpotRate.setBidBandInfoList(bidRateBandInfo);
            
            return cpSpotRate;
        } catch (IdGenerateException e)
        {
            log.error("SpotPriceUpdate turn to cpSpotRateInfo faild.", e);
        } catch (Exception e)
        {
            log.error("Unknown Exception",e);
        }
        
        return null;
    }
}
