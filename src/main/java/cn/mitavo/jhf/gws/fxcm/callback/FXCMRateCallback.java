/*
 * Turns FIX market-data snapshot messages into counterparty spot rates and forwards the accepted
 * ones. dealItem runs for each queued message. It maps the message's symbol to a configured
 * currency pair and records the latest bid and offer entries for that pair in the message keeper's
 * maps. Once both sides are known, it builds a CpSpotRateInfo through turnToCpSpotRateInfo. The
 * rate is sent only when CheckPrice.bugRateCheck accepts it, and every exception is caught and
 * logged so one bad message ends only its own handling.
 */
package cn.mitavo.jhf.gws.fxcm.callback;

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
import cn.mitavo.jhf.gws.fxcm.FXCMService;
import cn.mitavo.jhf.gws.fxcm.common.FXCMMessageKeeper;
import cn.mitavo.jhf.gws.fxcm.common.FXCMProperty;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;

import quickfix.field.MDEntryType;
import quickfix.field.SendingTime;
import quickfix.field.Symbol;
import quickfix.fix44.MarketDataSnapshotFullRefresh;
import quickfix.fix44.MarketDataSnapshotFullRefresh.NoMDEntries;

public class FXCMRateCallback extends AsynchCallback {
  private FXCMMessageKeeper messageKeeper = null;
  private static Log log = LogUtil.getLog(FXCMRateCallback.class);
  private GWDataLogger logger = GWDataLogger.getInstance("CpRate");

  /**
   * The keeper is taken from FXCMService once here, so the service must be available before any
   * callback is built.
   */
  public FXCMRateCallback(int count) {
    super(count);
    this.messageKeeper = FXCMService.getInstance().getFXCMControl();
  }

  @Override
  public void dealItem(Object workItem) {
    try {
      MarketDataSnapshotFullRefresh msg = (MarketDataSnapshotFullRefresh) workItem;
      logger.write(msg.toString());
      Date sendTime = msg.getHeader().getField(new SendingTime()).getValue();
      Date nowTime = new Date();

      // Both times are Date.getTime values, so RateCheckInterval is in milliseconds. A message
      // sent at 10:00:00.000 and handled at 10:00:01.500 gives 1500, which is late for an interval
      // of 1000. A late quote is only logged and is still processed.
      if (nowTime.getTime() - sendTime.getTime() > FXCMProperty.RateCheckInterval) {
        // Already time Out
        log.debug("QuoteMessage's dealy time is over" + msg);

      }

      // The pair map's keys equal its values, so this lookup only confirms that the symbol is
      // configured.
      String mDReqID = msg.getString(Symbol.FIELD);
      String currencyPair = FXCMProperty.getFxPairs().get(mDReqID);
      if (currencyPair == null) {
        log.warn("Unknown Currency Pair Quotes Received! <===> " + mDReqID);
        return;
      }
      // 268 = NoMDEntries
      int noMDEntries = msg.getInt(268);
      // QuickFIX numbers repeating groups from 1, hence the inclusive loop.
      for (int i = 1; i <= noMDEntries; i++) {
        NoMDEntries group = new NoMDEntries();
        msg.getGroup(i, group);

        char mDEntryType = group.getChar(MDEntryType.FIELD);

        // Each side replaces the pair's previous entry, so a message with only a bid is paired
        // below with the last stored offer. Entry types other than bid and offer are skipped.
        if (mDEntryType == MDEntryType.BID) {
          messageKeeper.getRateBidMap().put(currencyPair, group);
        } else if (mDEntryType == MDEntryType.OFFER) {
          messageKeeper.getRateAskMap().put(currencyPair, group);
        }
      }

      NoMDEntries bidrate = messageKeeper.getRateBidMap().get(currencyPair);
      NoMDEntries offerrate = messageKeeper.getRateAskMap().get(currencyPair);
      if (bidrate != null && offerrate != null) {
        CpSpotRateInfo rateInfo = turnToCpSpotRateInfo(bidrate, offerrate, currencyPair);
        if (rateInfo != null) {
          for (int i = 0; i < rateInfo.getAskBandInfoList().size(); i++) {
            // compareTo != 1 means the rate is zero or negative, and ask compared with bid == -1
            // is a crossed quote. These cases are logged only; the send decision rests on
            // bugRateCheck.
            if (rateInfo.getAskBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1
                || rateInfo.getBidBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1
                || rateInfo.getAskBandInfo(i).getRate().compareTo(rateInfo.getBidBandInfo(i).getRate()) == -1) {
              log.info("Invalid Rate Price Value( " + rateInfo.toGrossString() + " )");
            }
          }
          if (CheckPrice.bugRateCheck(rateInfo)) {
            FXCMService.getInstance().getRateSender().sendRate(rateInfo);
          }
        }
      } else {
        // Reached until both sides have arrived for the pair, for example when its first message
        // holds only a bid.
        log.info("No Reversed Rate matched or Exceptions occured");
      }

    } catch (JMSException e) {
      log.error("JMS Message send Exception", e);
    } catch (FXMessageException e) {
      log.error("MessageFormat Error", e);
    } catch (Exception e) {
      // Other failures, such as a missing FIX field or a work item of the wrong type, are logged
      // under the JMS text too.
      log.error("JMS Message send Exception", e);
    }

    log.debug("==SARateCallback#dealItem End==");
  }

  /**
   * Builds one ask band and one bid band, each running from 1 up to UPPER_AMOUNT in both
   * currencies, plus a new FX price id per call. Returns null on any exception, which dealItem
   * treats as nothing to send.
   */
  private CpSpotRateInfo turnToCpSpotRateInfo(NoMDEntries bidRate, NoMDEntries askRate, String fxCurrencyPair) {
    CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();
    try {
            boolean bidTradeble = true;
            boolean askTradeble = true;
            RateBandInfo askRateBandInfo = new RateBandInfo();
            RateBandInfo bidRateBandInfo = new RateBandInfo();
      SimpleDateFormat result = new SimpleDateFormat("yyyyMMdd");

      cpSpotRate.setCounterPartyId(FXCMProperty.COUNTERPARTY_ID);
      cpSpotRate.setUsualable(true);
      cpSpotRate.setCurrencyPair(fxCurrencyPair);

      cpSpotRate.setMessageTime(DateHelper.getTodaysDate());

      // Expects a separator at index 3, so "EUR/USD" gives "EUR" and "USD". A shorter symbol
      // throws, and the catch below turns that into null.
      String ContractCurrency = fxCurrencyPair.substring(0, 3);
      String CounterCurrency = fxCurrencyPair.substring(4, 7);

      // String.valueOf keeps the double's short decimal form, so 1.2345 becomes BigDecimal 1.2345
      // rather than its exact binary expansion.
      BigDecimal price = new BigDecimal(String.valueOf(askRate.getMDEntryPx().getValue()));
      askRateBandInfo.setContractCurrency(ContractCurrency);
      askRateBandInfo.setContractLowerAmount("1");
      askRateBandInfo.setCounterCurrency(CounterCurrency);
      askRateBandInfo.setCounterLowerAmount("1");
      askRateBandInfo.setCounterUpperAmount(FXCMProperty.UPPER_AMOUNT);
      askRateBandInfo.setContractUpperAmount(FXCMProperty.UPPER_AMOUNT);
      askRateBandInfo.setPriceId(askRate.getQuoteEntryID().getValue());
      askRateBandInfo.setRate(price);
      askRateBandInfo.setTradable(askTradeble);
      askRateBandInfo.setValueDate(result.format(askRate.getMDEntryDate().getValue()));

      cpSpotRate.setAskBandInfoList(askRateBandInfo);

      BigDecimal price1 = new BigDecimal(String.valueOf(bidRate.getMDEntryPx().getValue()));

      bidRateBandInfo.setContractCurrency(ContractCurrency);
      bidRateBandInfo.setContractLowerAmount("1");
      bidRateBandInfo.setCounterUpperAmount(FXCMProperty.UPPER_AMOUNT);
      bidRateBandInfo.setContractUpperAmount(FXCMProperty.UPPER_AMOUNT);
      bidRateBandInfo.setCounterCurrency(CounterCurrency);
      bidRateBandInfo.setCounterLowerAmount("1");
      bidRateBandInfo.setPriceId(bidRate.getQuoteEntryID().getValue());
      bidRateBandInfo.setRate(price1);
      bidRateBandInfo.setTradable(bidTradeble);
      bidRateBandInfo.setValueDate(result.format(bidRate.getMDEntryDate().getValue()));

      cpSpotRate.setBidBandInfoList(bidRateBandInfo);

      /*
       * PriceId need to generate by using IdGenerateFacade. attention that do
       * NOT use one priceId every time.
       */
      cpSpotRate.setFxPriceId(IdGenerateFacade.getFxPriceIdForFXCM());

      return cpSpotRate;

    } catch (IdGenerateException e) {
      log.error("SpotPriceUpdate turn to cpSpotRateInfo faild.", e);
    } catch (Exception e) {
      log.error("Unknown Exception", e);
    }
    return null;
  }
}
