/*
 * Turns each quote from the CSG side into a rate for the FX side. The CP currency pair is mapped
 * to an FX pair, and unmapped pairs are dropped. Each quote becomes one CpSpotRateInfo holding a
 * single ask band and a single bid band. It is always stored under the FX pair in the service's
 * rate send map, but it is sent only when CheckPrice.bugRateCheck accepts it. Any exception is
 * logged and swallowed, so one bad quote never stops the worker.
 */
package cn.mitavo.jhf.gws.csg.callback;

import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.IdGenerateFacade;
import cn.mitavo.jhf.gws.csg.CSGService;
import cn.mitavo.jhf.gws.csg.common.CSGProperty;
import cn.mitavo.jhf.gws.csg.util.DateUtil;

import com.jalnotor.bean.com.CustomerCCYPair;

import org.apache.commons.logging.Log;

/**
 * CSG报价处理: caches the rate per pair for trades and sends it to IGW if it passes the rate check.
 */
public class CSGRateCallback extends AsynchCallback {
	private static Log log = LogUtil.getLog(CSGRateCallback.class);

	/**
	 * Raw-message log: the quote is written here before any checks, so dropped and failing quotes
	 * are recorded too.
	 */
	private GWDataLogger logger = GWDataLogger.getInstance("CpRate");

	public CSGRateCallback(int item) {
		super(item);
	}

	@Override
	public void dealItem(Object workItem) {
		CustomerCCYPair msg = (CustomerCCYPair) workItem;
		// Logging comes first so the raw quote is kept even if the conversion below throws.
		logger.write(msg.toString());
		try {
			// Pairs missing from FX_PAIR are dropped.
			String currencyPair = CSGProperty.getFxPairs().get(msg.getCcyPair());
			if (currencyPair == null) {
				log.warn("Unknown Currency Pair Quotes Received! <===> " + msg.getCcyPair());
				return;
			}
			CpSpotRateInfo rateInfo = turnToCpSpotRateInfo(msg, currencyPair);
			// The cache is updated before the rate check, so it holds the newest quote for the
			// pair even when that quote is not sent. A conversion failure throws before this line,
			// so the previous entry stays.
			CSGService.getInstance().getCSGControl().getRateSendMap().put(currencyPair, rateInfo);
			if (CheckPrice.bugRateCheck(rateInfo)) {
				CSGService.getInstance().getRateSender().sendRate(rateInfo);
			}
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	/**
	 * Builds the spot rate that is both cached and sent. A failure to get the FX price id is only
	 * logged, and the rate is still returned without an id.
	 */
	private CpSpotRateInfo turnToCpSpotRateInfo(CustomerCCYPair message, String fxCurrencyPair) {
		CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();
		cpSpotRate.setCounterPartyId(CSGProperty.getCounterpartyId());
		cpSpotRate.setUsualable(true);
		cpSpotRate.setCurrencyPair(fxCurrencyPair);
		cpSpotRate.setMessageTime(DateHelper.getTodaysDate());
		// toPlainString avoids exponent notation, so a BigDecimal of 1E+2 becomes "100" rather
		// than "1E+2".
		cpSpotRate.setAskBandInfoList(band(message, fxCurrencyPair, message.getAsk().toPlainString()));
		cpSpotRate.setBidBandInfoList(band(message, fxCurrencyPair, message.getBid().toPlainString()));
		try {
			cpSpotRate.setFxPriceId(IdGenerateFacade.getFxPriceIdForCSG());
		} catch (Exception e) {
			log.error("getFxPriceIdForCSG error", e);
		}
		return cpSpotRate;
	}

	private RateBandInfo band(CustomerCCYPair message, String fxCurrencyPair, String rate) {
		RateBandInfo band = new RateBandInfo();
		// The FX pair must have the 7-character form with a separator at index 3: "USD/JPY" gives
		// USD here and JPY below. A shorter string throws StringIndexOutOfBoundsException, which
		// dealItem catches, and the quote is dropped.
		band.setContractCurrency(fxCurrencyPair.substring(0, 3));
		band.setCounterCurrency(fxCurrencyPair.substring(4, 7));
		// One band from 1 up to the quoted amount, with the same amount used on both the contract
		// side and the counter side.
		band.setContractLowerAmount("1");
		band.setContractUpperAmount(message.getAmount());
		band.setCounterLowerAmount("1");
		band.setCounterUpperAmount(message.getAmount());
		band.setPriceId(message.getRateId());
		band.setRate(rate);
		// CSG value date yyyy-MM-dd, IGW yyyyMMdd
		band.setValueDate(DateUtil.parseCSGNoDashDate(message.getValueDate()));
		band.setTradable(true);
		return band;
	}
}
