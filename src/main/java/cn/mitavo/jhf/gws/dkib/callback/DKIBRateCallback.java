/*
 * Receives quote band lists from the AutoEx service, caches them for the trade callback's price
 * search, and republishes them as CpSpotRateInfo messages through the rate sender. The constructor
 * registers the instance as a RateListener, onRate only enqueues each list, and a worker of the
 * AsynchCallback base later runs dealItem on it. dealItem keys everything by the first band's
 * base, terms and tenor. It rejects unknown pairs with a GW-DKIB1905 mail, stores the list in the
 * pair's CountLimitCache, and converts and sends it only when that first band is active and
 * CheckPrice.bugRateCheck passes. end stops the worker side before the market-closed caretaker.
 */
package cn.mitavo.jhf.gws.dkib.callback;

import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.IdGenerateFacade;
import cn.mitavo.jhf.gws.common.util.Round;
import cn.mitavo.jhf.gws.dkib.DKIBDataContainer;
import cn.mitavo.jhf.gws.dkib.DKIBProperty;
import cn.mitavo.jhf.gws.dkib.DKIBService;
import cn.mitavo.jhf.gws.dkib.cpop.DKIBServiceImplement;
import cn.mitavo.jhf.gws.dkib.util.InstrumentKey;
import cn.mitavo.jhf.gws.dkib.util.MarketClosedCaretaker;

import com.fenvolio.dm.fx.client.autoex.api.AutoExService;
import com.fenvolio.dm.fx.client.autoex.api.RateListener;
import com.fenvolio.dm.fx.client.model.Rate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * The type dkib rate callback.
 *
 */
public class DKIBRateCallback extends AsynchCallback implements RateListener {

    /** The depth of the rate bands */
    private static int BAND_DEPTHS = 0;

    /**
     * The LOG.
     */
    private static Log LOG = LogUtil.getLog(DKIBRateCallback.class);

    /**
     * The logger.
     */
    private GWDataLogger logger = null;

    /**
     * The autoEx service.
     */
    protected AutoExService autoExService;

    /**
     * The data container.
     */
    private DKIBDataContainer dataContainer;

    /** The caretaker. */
    private MarketClosedCaretaker caretaker;

    /**
     * Instantiates a new dkib rate callback.
     *
     * @param threadCount the thread count
     */
    public DKIBRateCallback(int threadCount) {
        super(threadCount);

        DKIBServiceImplement drService = DKIBServiceImplement.getInstance();

        this.autoExService = drService.getAutoExService();
        // From here on, the service delivers quote lists to onRate.
        this.autoExService.addRateListener(this);

        this.dataContainer = DKIBDataContainer.getInstance();

        this.logger = GWDataLogger.getInstance("CpRate");

        this.caretaker = new MarketClosedCaretaker();

        // The depth is static, so the value read by the most recently constructed instance applies
        // to all instances; before any is constructed it is 0, which limits conversion to one
        // band.
        DKIBRateCallback.BAND_DEPTHS = DKIBProperty.BAND_DEPTHS;

        LOG.debug("DKIBRateCallback Created Completed...");
    }

    /*
     * (non-Javadoc)
     * @see cn.mitavo.jhf.gws.common.callback.AsynchCallback#dealItem(java.lang.Object)
     */
    @Override
    public void dealItem(Object workItem) {
        try {
            List rates = (List) workItem;

            long received = System.currentTimeMillis();

            StringBuilder rateBandsLog = new StringBuilder();

            // The log line joins the bands as band0=...band1=... with no separator between
            // entries.
            int bandIndex = 0;
            Iterator rateIterator = rates.listIterator();
            while (rateIterator.hasNext()) {
                rateBandsLog.append("band");
                rateBandsLog.append(bandIndex);
                rateBandsLog.append('=');

                Rate rate = (Rate) rateIterator.next();

                rateBandsLog.append(rate.toString());

                bandIndex++;
            }
            LOG.debug(new StringBuilder("Received rate [time=").append(received).append(", rates=").append(rateBandsLog.toString()).append("]").toString());

            this.logger.write(rateBandsLog.toString());

            Rate rate;
            InstrumentKey instrumentKey;
            // The first band alone decides the cache key, the active check and the caretaker
            // entry; an empty list throws IndexOutOfBoundsException here, which the final catch
            // only logs.
            rate = (Rate) rates.get(0);
            instrumentKey = new InstrumentKey(rate.getBaseCCY(), rate.getTermsCCY(), rate.getTenor());

            // Only pairs already present as keys in the spot rate map are accepted; any other pair
            // triggers a GW-DKIB1905 mail and is dropped without caching or publishing.
            if (!dataContainer.getSpotRateMap().containsKey(instrumentKey)) {
                LOG.warn(new StringBuilder("Unknown Currency Pair Quotes Received! <===> ").append(rate.getCCYPair()).toString());

                this.sendSysMail("GW-DKIB1905", rate);

                return;
            }

            CountLimitCache cache = (CountLimitCache) dataContainer.getSpotRateMap().get(instrumentKey);
            // A key may be present with a null value, so the cache is created on the first quote
            // with the QUOTESLIST_LIMIT capacity.
            if (cache == null) {
                cache = new CountLimitCache(DKIBProperty.QUOTESLIST_LIMIT);
                dataContainer.getSpotRateMap().put(instrumentKey, cache);
            }
            // The list is cached before the active check, so inactive quotes are stored too;
            // DKIBFXTradeCallback's price search then stops at the inactive band and rejects the
            // trade.
            cache.put(instrumentKey, rates);

            // With daily resubscribe on, the first band is handed to the market-closed caretaker
            // even when it is inactive.
            if (DKIBProperty.DailyResubscribeSwitch.equalsIgnoreCase("true"))
                this.caretaker.enQueue(rate);

            // An inactive first band stays cached but is not published.
            if (!rate.isActive()) {
                LOG.warn("Received a unavailable rate!");
                return;
            }

            CpSpotRateInfo rateInfo;

            rateInfo = this.turnToCpSpotRateInfo(rates, rate.getCCYPair());

            if (rateInfo == null)
                return;

            // turnToCpSpotRateInfo adds one ask entry and one bid entry per band, so the same
            // index is valid in both lists. A band is reported when ask or bid is not above zero,
            // or when ask is below bid (e.g. ask 1.1048 with bid 1.1050), but this check only
            // logs.
            for (int i = 0; i < rateInfo.getAskBandInfoList().size(); i++) {
                if (rateInfo.getAskBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1
                        || rateInfo.getBidBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1
                        || rateInfo.getAskBandInfo(i).getRate().compareTo(rateInfo.getBidBandInfo(i).getRate()) == -1)
                    LOG.warn(new StringBuilder("Invalid Rate Price Value( ").append(rateInfo.toGrossString()).append(" )").toString());
            }

            // Publication depends only on bugRateCheck, not on the warnings above.
            if (CheckPrice.bugRateCheck(rateInfo)) {
                DKIBService.getInstance().getRateSender().sendRate(rateInfo);
            }

        } catch (JMSException e) {

            LOG.error("JMS Message send Exception", e);

        } catch (FXMessageException e) {

            LOG.error("MessageFormat Error", e);

        } catch (Exception e) {

            LOG.error("Unknown Exception", e);
        }
    }

    /*
     * (non-Javadoc)
     * @see cn.mitavo.jhf.gws.common.callback.AsynchCallback#end()
     */
    public void end() {
        // The base worker is stopped before the caretaker is ended.
        super.stop();

        this.caretaker.end();
    }

    /*
     * (non-Javadoc)
     * @see com.fenvolio.dm.fx.client.autoex.api.RateListener#onRate(java.util.List)
     */
    @Override
    public void onRate(List rates) {
        // The listener thread only enqueues; parsing, caching and sending happen later in
        // dealItem.
        enQueue(rates);

        LOG.info("Received rates...");
    }

    /**
     * Turn to cp spot rate info.
     *
     * @param rates the rates
     * @param pair  the pair
     * @return the cp spot rate info
     */
    private CpSpotRateInfo turnToCpSpotRateInfo(List rates, String pair) {
        CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();

        try {

            int bandIndex = 0;

            // Every message carries the configured counterparty id and is flagged usable; per-band
            // tradability comes from isActive below.
            cpSpotRate.setCounterPartyId(DKIBProperty.COUNTERPARTY_ID);
            cpSpotRate.setUsualable(true);

            Iterator rateIterator = rates.listIterator();
            while (rateIterator.hasNext()) {
                Rate rate = (Rate) rateIterator.next();

                RateBandInfo askRateBandInfo = new RateBandInfo();
                RateBandInfo bidRateBandInfo = new RateBandInfo();

                // The counter upper bound is price times size passed through Round.floor with
                // scale 0, e.g. ask 1.1050 with size 1000000 gives 1105000; the contract range
                // runs from 0 to the quoted size.
                BigDecimal counterAmount = Round.floor(rate.getAsk().multiply(rate.getAskSize()), 0);
                askRateBandInfo.setContractCurrency(rate.getBaseCCY());
                askRateBandInfo.setContractLowerAmount("0");
                askRateBandInfo.setContractUpperAmount(rate.getAskSize());
                askRateBandInfo.setCounterCurrency(rate.getTermsCCY());
                askRateBandInfo.setCounterLowerAmount("0");
                askRateBandInfo.setCounterUpperAmount(counterAmount);
                askRateBandInfo.setPriceId(rate.getId());
                askRateBandInfo.setRate(rate.getAsk().toPlainString());
                askRateBandInfo.setTradable(rate.isActive());
                askRateBandInfo.setValueDate(rate.getValueDate().getAsString());
                cpSpotRate.setAskBandInfoList(askRateBandInfo);

                // The bid side is derived the same way from the bid price and the bid size.
                counterAmount = Round.floor(rate.getBid().multiply(rate.getBidSize()), 0);
                bidRateBandInfo.setContractCurrency(rate.getBaseCCY());
                bidRateBandInfo.setContractLowerAmount("0");
                bidRateBandInfo.setContractUpperAmount(rate.getBidSize());
                bidRateBandInfo.setCounterCurrency(rate.getTermsCCY());
                bidRateBandInfo.setCounterLowerAmount("0");
                bidRateBandInfo.setCounterUpperAmount(counterAmount);
                bidRateBandInfo.setPriceId(rate.getId());
                bidRateBandInfo.setRate(rate.getBid().toPlainString());
                bidRateBandInfo.setTradable(rate.isActive());
                bidRateBandInfo.setValueDate(rate.getValueDate().getAsString());
                cpSpotRate.setBidBandInfoList(bidRateBandInfo);

                bandIndex++;

                // bandIndex counts the bands already added, so at most BAND_DEPTHS + 1 bands are
                // kept, e.g. a depth of 2 keeps bands 0, 1 and 2.
                if (bandIndex > DKIBRateCallback.BAND_DEPTHS)
                    break;
            }

            cpSpotRate.setCurrencyPair(pair);
            cpSpotRate.setMessageTime(DateHelper.getTodaysDate());
            // If id generation fails, the whole message is discarded: the handler returns null and
            // dealItem sends nothing.
            cpSpotRate.setFxPriceId(IdGenerateFacade.getFxPriceIdForDKIB());

            return cpSpotRate;

        } catch (IdGenerateException e) {
            LOG.error("turnToCpSpotRateInfo err", e);
        } catch (Exception e) {
            LOG.error("Unknown Exception", e);
        }

        return null;
    }

    /**
     * Send mail
     *
     * @param mailID     the mailID string
     * @param rate       the rate
     */
    private void sendSysMail(String mailID, Rate rate) {

        String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
        Map<String, String> paramters = new HashMap<String, String>();

        // Only GW-DKIB1905 gets parameters, and the received time is the moment of formatting, not
        // a time taken from the quote.
        if (mailID.equals("GW-DKIB1905")) {
            paramters.put("CurrencyPair", rate.getCCYPair());
            paramters.put("PriceID", rate.getId());
            paramters.put("ReceivedTime", messageTime);
        }

        // Mail failures are logged and swallowed, so they never stop quote processing.
        try {
            SysMailService.sendMail(mailID, paramters);
        } catch (RuntimeException e) {
            LOG.error("Send Mail to FX Error", e);
        }
    }
}
