/*
 * Produces mock spot rates on a java.util.Timer and passes each one to MockService's rate sender.
 * MockProperty.USE_LADDER chooses how each tick builds its rate: from a price ladder that climbs
 * from a base price to a ceiling and back down, or from the latest Quotes cached for the pair in
 * MockAPIControlData's rate map. The ladder state is advanced only by the timer thread. A tick
 * that fails or yields null sends nothing.
 */
package cn.mitavo.jhf.gws.mock;

import cn.mitavo.jhf.core.idgenerate.IdGenerateFacade;
import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;
import cn.mitavo.jhf.gws.common.util.Round;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;

public class MockGenerateRate {

    private final static Log log = LogUtil
            .getLog(MockGenerateRate.class);
    /**
     * new Timer() starts a non-daemon thread, which keeps the JVM running until stopTask cancels
     * it.
     */
    private Timer timer_;
    private long delay_;
    private long period_;
    private TaskRun taskRun_;

    // for ladder
    private String currencyPair;
    private String UpperAmount;
    private String counterAmount;
    /**
     * baseValue is the ladder floor and maxValue its ceiling; nextValue is the last price given
     * out, tempValue the step, and choice is true while climbing.
     */
    private BigDecimal baseValue;
    private BigDecimal maxValue;
    private BigDecimal nextValue;
    private BigDecimal tempValue;
    private BigDecimal ladder;
    private BigDecimal ladder_space;
    private boolean choice;

    // for if use Ladder
    public MockGenerateRate(String testPair, long period) {
        // The pair is the first seven characters and the base price is read from index 8 on, e.g.
        // "USD/JPY 110.25" gives USD/JPY and 110.25; a shorter string throws
        // StringIndexOutOfBoundsException.
        this.currencyPair = testPair.substring(0, 7);
        this.UpperAmount = "100000000000";
        this.counterAmount = MockProperty.COUNTERAMOUNT;
        this.baseValue = new BigDecimal(testPair.substring(8));
        nextValue = baseValue;
        // Delay equals period, so the first tick comes one period after ExecuteTask.
        this.delay_ = period;
        this.period_ = period;
        this.ladder = new BigDecimal(MockProperty.LADDER_DELAY);
        this.ladder_space = new BigDecimal(MockProperty.LADDER_SPACE);//滑点
        initLadder();
        taskRun_ = new TaskRun();
        timer_ = new Timer();
    }

    private void initLadder() {
        choice = true;
        maxValue = getMaxValue();
        // With base 110.25 (tick 0.01), a ladder of 50 and a space of 5, maxValue is 110.75 and
        // the step is 0.05.
        tempValue = getScale().multiply(ladder_space);
    }

    private String getNextPrice() {
        return getNextValue().toPlainString();
    }

    private BigDecimal getMaxValue() {
        return baseValue.add(ladder.multiply(getScale()));
    }

    private BigDecimal getScale() {//返回这个BigDecimal的标度。如果为零或正数，则标度是小数点后的位数。如果为负数，则将该数非标度值乘以 10 的负 scale 次幂。
        // One unit in the last decimal place of baseValue: scale 2 gives 0.01 and scale 0 gives 1.
        // A negative scale, as for a base written 1E+3, makes pow throw ArithmeticException.
        return new BigDecimal("1").divide(new BigDecimal("10").pow(baseValue.scale()));
    }

    private BigDecimal getNextValue() {
        // The value steps first and the bounds are checked after, so the first price is base plus
        // one step. With the numbers above the prices run 110.30 up to 110.75, then 110.70 down to
        // 110.25, then up again. A step that does not divide the range evenly can go past a bound
        // by less than one step before turning, and a step of 0 keeps the price at base.
        if (choice) {
            nextValue = nextValue.add(tempValue);
        } else {
            nextValue = nextValue.subtract(tempValue);
        }

        if (nextValue.compareTo(maxValue) >= 0) {
            choice = false;
        }
        if (nextValue.compareTo(baseValue) <= 0) {
            choice = true;
        }
        return nextValue;
    }

    public MockGenerateRate(long delay, long period) {
        timer_ = new Timer();
        taskRun_ = new TaskRun();
        delay_ = delay;
        period_ = period;
    }

    public void ExecuteTask() {
        // Works once only: a second call, or a call after stopTask, throws IllegalStateException,
        // because a scheduled or cancelled TimerTask and a cancelled Timer cannot be scheduled
        // again.
        timer_.schedule(taskRun_, delay_, period_);
    }

    public void stopTask() {
        taskRun_.cancel();
        timer_.cancel();
        timer_.purge();
    }

    public int randInt(int from, int to) {
        // Inclusive at both ends: the cast truncates a product in [0,5), so randInt(1,5) yields 1
        // to 5.
        return (int) (Math.random() * (to - from + 1)) + from;
    }

    private RateBandInfo generateRateBandInfo(String counterAmount,
                                              String Price, String priceId) {
        SimpleDateFormat result = new SimpleDateFormat("yyyyMMdd");

        RateBandInfo rateBandInfo = new RateBandInfo();

        // Characters 0-3 and 4-7 skip the separator at index 3, so USD/JPY gives USD and JPY.
        rateBandInfo.setContractCurrency(currencyPair.substring(0, 3));
        rateBandInfo.setContractLowerAmount("0");
        rateBandInfo.setContractUpperAmount(new BigDecimal(UpperAmount));
        rateBandInfo.setCounterCurrency(currencyPair.substring(4, 7));
        rateBandInfo.setCounterLowerAmount("0");
        rateBandInfo.setCounterUpperAmount(counterAmount);
        rateBandInfo.setPriceId(priceId);
        rateBandInfo.setRate(Price);
        rateBandInfo.setTradable(true);
        rateBandInfo.setValueDate(result.format(DateHelper.getTodaysDate()));

        return rateBandInfo;
    }

    private CpSpotRateInfo generateCpSpotRateInfo() throws IdGenerateException {//ladder 价格的生成
        CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();

        String askPrice = getNextPrice();//测试的价格
        String bidPrice = null;
        // Bid is ask minus 1 to 5 random ticks, e.g. ask 110.30 and a draw of 3 give 110.27.
        bidPrice = new BigDecimal(askPrice).subtract(new BigDecimal(randInt(1,5)).multiply(getScale())).toString();
        // Both bands share this price id; a second call below supplies the rate's own fxPriceId.
        String priceId = "Ladder".concat(IdGenerateFacade.getFxPriceIdForMock());
        // The amount is scaled by bid/ask, rounded up at 4 decimals (mode 2 is ROUND_CEILING), and
        // multiplied with unlimited precision: 1000000 at 110.27/110.30 gives a ratio of 0.99972…
        // rounded to 0.9998, and an amount of 999800.0000.
        String bidCounterAmount = new BigDecimal(counterAmount).multiply(new BigDecimal(bidPrice).divide(new BigDecimal(askPrice),4,2), new MathContext(0)).toString();
        try {
            cpSpotRate.setCounterPartyId(MockProperty.COUNTERPARTY_ID);
            cpSpotRate.setUsualable(true);
            cpSpotRate.setCurrencyPair(currencyPair);
            cpSpotRate.setMessageTime(DateHelper.getTodaysDate());
            cpSpotRate.setAskBandInfoList(generateRateBandInfo(counterAmount,askPrice, priceId));
            cpSpotRate.setBidBandInfoList(generateRateBandInfo(bidCounterAmount, bidPrice, priceId));
            cpSpotRate.setFxPriceId(IdGenerateFacade.getFxPriceIdForMock());
            return cpSpotRate;
        } catch (Exception e) {
            log.error("Unknown Exception, Please Check the quotes format.", e);
            return null;
        }

    }


    /**
     * Builds the ask band from side B and the bid band from side S, each quoted at that side's
     * maximum tradable amount after Round.floor to 0 decimals. The quotes' pair has no separator,
     * with its currencies at 0-3 and 3-6, and is mapped to the gateway pair through
     * getCpCurrencyPairs. Any failure is logged and gives null.
     */
    private CpSpotRateInfo turnToCpSpotRateInfo(Quotes quotes) {//真实静态 价格的生成
        CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();
        try {
            Quote quote = null;
            SimpleDateFormat source = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat result = new SimpleDateFormat("yyyyMMdd");
            // spot quotes
            RateBandInfo askRateBandInfo = new RateBandInfo();
            RateBandInfo bidRateBandInfo = new RateBandInfo();
            cpSpotRate.setCounterPartyId(MockProperty.COUNTERPARTY_ID);
            cpSpotRate.setUsualable(true);

            String currencyPair = quotes.getCurrencyPair();

            cpSpotRate.setCurrencyPair((String) MockProperty
                    .getCpCurrencyPairs().get(currencyPair));

            double upperAmount = quotes.getMaxTradable(
                    "B", "SPOT", currencyPair
                            .substring(0, 3));

            upperAmount = Round.floor(upperAmount, 0);

            quote = quotes.getQuote("B", "SPOT",
                    currencyPair.substring(0, 3), upperAmount);

            String price = String
                    .valueOf(Round.floor(quote.getSpotRate(), quotes
                            .getSpotPriceDecimals()));

            String tempUpperAmount = String.valueOf(upperAmount);

            BigDecimal counterAmount = Round.floor(new BigDecimal(price)
                    .multiply(new BigDecimal(tempUpperAmount)), 0);

            askRateBandInfo.setContractCurrency(currencyPair.substring(0, 3));
            askRateBandInfo.setContractLowerAmount("0");
            askRateBandInfo
                    .setContractUpperAmount(new BigDecimal(tempUpperAmount));
            askRateBandInfo.setCounterCurrency(currencyPair.substring(3, 6));
            askRateBandInfo.setCounterLowerAmount("0");
            askRateBandInfo.setCounterUpperAmount(counterAmount);
            askRateBandInfo.setPriceId(quotes.getId());
            askRateBandInfo.setRate(price);
            askRateBandInfo.setTradable(true);
            // The spot date arrives as yyyy-MM-dd and is rewritten as yyyyMMdd; a date that fails
            // to parse falls to the last catch.
            askRateBandInfo.setValueDate(result.format(source.parse(quote
                    .getSpotDate())));
            quote = null;
            cpSpotRate.setAskBandInfoList(askRateBandInfo);

            upperAmount = quotes.getMaxTradable("S",
                    "SPOT", currencyPair.substring(0, 3));
            upperAmount = Round.floor(upperAmount, 0);
            quote = quotes.getQuote("S", "SPOT",
                    currencyPair.substring(0, 3), upperAmount);
            price = String.valueOf(Round.floor(quote.getSpotRate(), quotes
                    .getSpotPriceDecimals()));
            String tempUpperAmount1 = String.valueOf(upperAmount);
            counterAmount = Round.floor(new BigDecimal(price)
                    .multiply(new BigDecimal(tempUpperAmount1)), 0);

            bidRateBandInfo.setContractCurrency(currencyPair.substring(0, 3));
            bidRateBandInfo.setContractLowerAmount("0");
            bidRateBandInfo.setContractUpperAmount(new BigDecimal(
                    tempUpperAmount1));
            bidRateBandInfo.setCounterCurrency(currencyPair.substring(3, 6));
            bidRateBandInfo.setCounterLowerAmount("0");
            bidRateBandInfo.setCounterUpperAmount(counterAmount);
            bidRateBandInfo.setPriceId(quotes.getId());
            bidRateBandInfo.setRate(String.valueOf(price));
            bidRateBandInfo.setTradable(true);
            bidRateBandInfo.setValueDate(result.format(source
                    .parse(quote.getSpotDate())));
            quote = null;
            cpSpotRate.setBidBandInfoList(bidRateBandInfo);

            cpSpotRate.setFxPriceId(IdGenerateFacade.getFxPriceIdForMock());

            cpSpotRate.setMessageTime(DateHelper.getTodaysDate());
            return cpSpotRate;
        } catch (FxApiException e) {
            log.error("Quotes turn to cpSpotRateInfo faild.", e);
        } catch (IdGenerateException e) {
            log.error("Quotes turn to cpSpotRateInfo faild.", e);
        } catch (Exception e) {
            log.error("Unknown Exception, Please Check the quotes format.", e);
        }
        return null;
    }


    class TaskRun extends TimerTask {
        public void run() {
            try {
                CpSpotRateInfo rateInfo = null;
                // The match is case-sensitive: only exactly TRUE selects the ladder, and any other
                // value uses the cached quotes.
                if (MockProperty.USE_LADDER.equals("TRUE")) {
                    rateInfo = generateCpSpotRateInfo();
                } else {
                    // A null pair, a cleared map or a missing cache throws NullPointerException.
                    // The catch below logs it, so that tick sends nothing.
                    CountLimitCache cache = MockAPIControlData.getInstance().getRateMap().get(currencyPair);
                    Quotes quotes = (Quotes) cache.getNew();
                    rateInfo = turnToCpSpotRateInfo(quotes);
                }

                // A builder that returns null has already logged its failure, so this tick sends
                // nothing.
                if (rateInfo != null) {
                    MockService.getInstance().getRateSender().sendRate(rateInfo);
                }

            } catch (NullPointerException n) {
                log.error("Rate tick failed.", n);

            } catch (Exception e) {
                log.error(e);
            }
        }
    }
}
