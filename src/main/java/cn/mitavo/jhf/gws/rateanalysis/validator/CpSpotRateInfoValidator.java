/*
 * Checks each incoming counterparty spot rate for one currency pair and returns valid, invalid or
 * a result set by configured deviation ranges. validate runs the checks in doValidate and then,
 * whatever the outcome, records the rate in a small history keyed by price id, so a later rate
 * with the same id is rejected as a duplicate. The checks run in this order: null rate, null
 * currency pair, band prices, duplicate id, then how far the mid price has moved from the
 * manager's latest rate for the pair.
 */
package cn.mitavo.jhf.gws.rateanalysis.validator;

import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.rateanalysis.RateAnalyserManager;
import cn.mitavo.jhf.gws.rateanalysis.RateAnalysisConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;

import org.apache.commons.logging.Log;

public final class CpSpotRateInfoValidator {
    private static final Log LOGGER = LogUtil.getLog(CpSpotRateInfoValidator.class);
    /**
     * Number of price ids kept for the duplicate check; adding the 13th distinct id evicts the
     * oldest one.
     */
    private static final int MIN_HISTORY_SIZE = 12;
    private static final BigDecimal TWO = new BigDecimal("2");

    private final RateAnalyserManager manager;
    private final String currencyPair;
    private final RateHistory history;

    public CpSpotRateInfoValidator(String currencyPair, RateAnalyserManager manager) {
        this.manager = manager;
        this.currencyPair = currencyPair;
        this.history = new RateHistory(MIN_HISTORY_SIZE);
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public RateAnalyserManager getManager() {
        return manager;
    }

    /**
     * The finally block records the rate even when a check fails or throws, so a rejected rate
     * still blocks a later rate with the same price id; RateHistory.add skips a null rate or one
     * with no price id.
     */
    public ValidationResult validate(CpSpotRateInfo rate) {
        try {
            return doValidate(rate);
        } finally {
            history.add(rate);
        }
    }

    private ValidationResult doValidate(CpSpotRateInfo rate) {
        if (rate == null) {
            LOGGER.warn(new StringBuilder("validator: ").append(getCurrencyPair())
                .append(" detected a invalid rate[null]").toString());
            return ValidationResult.invalid;
        }
        
        if (rate.getCurrencyPair() == null) {
            LOGGER.warn(new StringBuilder("validator: ").append(getCurrencyPair())
                    .append(" detected an invalid rate[currencypair=null]: ").append(rate.toGrossString()).toString());
                return ValidationResult.invalid;
        }
        
        // Each band must have ask and bid strictly above zero, and ask must not be below bid;
        // BigDecimal.compareTo returns only -1, 0 or 1, so != 1 means zero or negative.
        for (int i = 0; i < rate.getAskBandInfoList().size(); i++) {
            if (rate.getAskBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1
                || rate.getBidBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1
                || rate.getAskBandInfo(i).getRate().compareTo(rate.getBidBandInfo(i).getRate()) == -1) {
                LOGGER.warn(new StringBuilder("validator: ").append(getCurrencyPair())
                        .append(" detected an invalid rate[bid&ask]: ").append(rate.toGrossString()).toString());
                    return ValidationResult.invalid;
            }
        }
        
        // This check runs before validate adds the current rate to the history, so the rate is
        // compared only against earlier ones.
        if (history.contains(rate.getFxPriceId())) {
            LOGGER.warn(new StringBuilder("validator: ").append(rate.getCurrencyPair())
                .append(" detected a duplicated rate: ").append(rate.toGrossString()).toString());
            return ValidationResult.invalid;
        }

        final BigDecimal mid = getMid(rate);

        // With no latest rate for the pair there is nothing to compare against, so the rate is
        // valid. Otherwise the configured ranges are checked in order, and the first one that
        // contains the absolute mid difference decides the result; if none matches, the rate is
        // valid.
        final CpSpotRateInfo latest = manager.getLatestRate(getCurrencyPair());
        if (latest != null) {
            BigDecimal deviation = mid.subtract(getMid(latest)).abs();
            for (RateAnalysisConfig.Deviation d : manager.getConfig(getCurrencyPair()).getDeviations()) {
                if (d.isInRange(deviation)) {
                    LOGGER.warn(new StringBuilder("validator: ").append(rate.getCurrencyPair())
                        .append(" detected an ").append(d.getResult()).append(" rate[").append(deviation).append(":")
                        .append(latest.getFxPriceId()).append("]: ").append(rate.toGrossString()).toString());
                    return d.getResult();
                }
            }
        }

        return ValidationResult.valid;
    }

    /**
     * Mid of the first ask and bid band, halved to 5 decimals rounding up: ask 1.23457 and bid
     * 1.23450 sum to 2.46907, half is 1.234535, returned as 1.23454.
     */
    private static BigDecimal getMid(CpSpotRateInfo rate) {
        final BigDecimal ask = rate.getAskBandInfo(0).getRate();
        final BigDecimal bid = rate.getBidBandInfo(0).getRate();
        BigDecimal mid = ask.add(bid).divide(TWO, 5, RoundingMode.CEILING);
        return mid;
    }

    /**
     * Bounded record of recent rates keyed by price id; LinkedHashMap insertion order decides
     * which entry is evicted.
     */
    private class RateHistory {
        private final int minSize;
        private final LinkedHashMap<String, CpSpotRateInfo> rates;

        public RateHistory(int minSize) {
            this.minSize = minSize;
            this.rates = new LinkedHashMap<String, CpSpotRateInfo>();
        }

        public boolean contains(String fxPriceId) {
            return rates.containsKey(fxPriceId);
        }

        public void add(CpSpotRateInfo rate) {
            if (rate == null || rate.getFxPriceId() == null) {
                return;
            }
            // Putting an id that is already present keeps its original position, so a repeated id
            // does not refresh its age.
            rates.put(rate.getFxPriceId(), rate);
            // drop the oldest entry once the history is full
            if (rates.size() > minSize) {
                String key = rates.keySet().iterator().next();
                rates.remove(key);
            }
        }
    }
}
