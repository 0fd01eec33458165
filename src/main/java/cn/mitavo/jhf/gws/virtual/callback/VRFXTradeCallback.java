package cn.mitavo.jhf.gws.virtual.callback;

import cn.mitavo.jhf.core.bo.enums.SideEnum;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.service.CoreService;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.service.exception.CoreException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;
import cn.mitavo.jhf.gws.common.util.Round;
import cn.mitavo.jhf.gws.virtual.VirtualService;
import cn.mitavo.jhf.gws.virtual.common.VRDataContainer;
import cn.mitavo.jhf.gws.virtual.common.VRProperty;

import java.math.BigDecimal;

import org.apache.commons.logging.Log;

/**
 * Answers each trade request against the newest cached quote for its pair.
 */
public class VRFXTradeCallback extends AsynchCallback {

	private static Log log = LogUtil.getLog(VRFXTradeCallback.class);

	private CoreService coreService;
	private FXTradeSender sender;

	public VRFXTradeCallback(int count) {
		super(count);

		coreService = new CoreService();
		// Read once here, so VirtualService must create the sender before building this callback.
		sender = VirtualService.getInstance().getTradeResponseSender();
	}

	/**
	 * -- check the TRADEABLE flag -- check the request against the latest
	 * cached rate -- send a success or error response
	 * 
	 * @see cn.mitavo.jhf.gws.common.callback.AsynchCallback#dealItem(java.lang.Object)
	 */
	@Override
	public void dealItem(Object workItem) {
		try {
			// Any other message type fails this cast. The generic catch logs it and no response is
			// sent.
			GwCpTradeRequestInfo tradeRequest = (GwCpTradeRequestInfo) workItem;
			GwCpTradeResponseInfo tradeResponse = new GwCpTradeResponseInfo();

			String errorCode = null;

			// check the TRADEABLE flag
			String tradeable = VRProperty.getInstance().getProperty(
					"TRADEABLE");
			// Read on every request. Only "true" (any case) allows trading. A missing or other
			// value rejects the request with 1001.
			if (!(Boolean.valueOf(tradeable).booleanValue())) {
				log.info("TRADEABLE is false");
				errorCode = "1001";
				tradeResponse = fetchNGResponse(tradeRequest, errorCode,
						GwCPErrorConstant.getErrorMsg(errorCode));

				// send response to the white lable
				synchronized (sender) {
					sender.sendTrade(tradeResponse);
				}

				return;
			}

			// If no quote has been cached for the pair, cache is null. The request is then
			// rejected with 1003, as no quote is found.
			CountLimitCache cache = (CountLimitCache) VRDataContainer
					.getInstance().getRateMap().get(
							tradeRequest.getCurrencyPair());
			CpSpotRateInfo rateInfo = cache == null ? null
					: (CpSpotRateInfo) cache.getNew();
			if (rateInfo == null) {
				errorCode = "1003";
				tradeResponse = fetchNGResponse(tradeRequest, errorCode,
						GwCPErrorConstant.getErrorMsg(errorCode));

				// send response to the white lable
				synchronized (sender) {
					sender.sendTrade(tradeResponse);
				}

				return;
			}

			String priceID = "";

			// pick the priceID of the requested side
			if (tradeRequest.getSide() == SideEnum.SIDE_BUY.getValue()) {
				// A buy is matched against the ask band and a sell against the bid band. These
				// band priceIds hold the source quote ID.
				priceID = rateInfo.getAskBandInfo(0).getPriceId();
			} else {
				priceID = rateInfo.getBidBandInfo(0).getPriceId();
			}

			// check price
			double askRate = rateInfo.getAskBandInfo(0).getRate()
					.doubleValue();
			double bidRate = rateInfo.getBidBandInfo(0).getRate()
					.doubleValue();

			// use check price function to do the price check
			boolean checkOK = CheckPrice.check(tradeRequest, askRate, bidRate,
					priceID);

			if (checkOK) {
				BigDecimal price;
				if (tradeRequest.getSide() == SideEnum.SIDE_BUY.getValue()) {
					price = rateInfo.getAskBandInfo(0).getRate();
				} else {
					price = rateInfo.getBidBandInfo(0).getRate();
				}

				// Overwrites the requested rate with the cached rate for that side, so the success
				// response carries the gateway price.
				tradeRequest.setRate(price);

				// prepare response info
				tradeResponse = fetchOKResponse(tradeRequest);

			} else {
				errorCode = "1006";

				// prepare response info
				tradeResponse = fetchNGResponse(tradeRequest, errorCode,
						GwCPErrorConstant.getErrorMsg(errorCode));
			}

			// send response to the white lable
			synchronized (sender) {
				sender.sendTrade(tradeResponse);
			}

		} catch (FXMessageException e) {
			log.error("Message Error", e);
		} catch (JMSException e) {
			log.error("Message send error.", e);
		} catch (Exception e) {
			log.error("Unknown Exception, please check the Trade Message", e);
		}
	}

	/**
	 * @param tradeRequest
	 * @param errorCode
	 * @param errorMsg
	 * @return the failure response, or null if it could not be built
	 */
	private GwCpTradeResponseInfo fetchNGResponse(
			GwCpTradeRequestInfo tradeRequest, String errorCode, String errorMsg) {
		GwCpTradeResponseInfo response = new GwCpTradeResponseInfo();
		try {

			response.setCpCoverId(tradeRequest.getCpCoverId());

			response.setPriceId(tradeRequest.getPriceId());
			response.setCounterpartyId(tradeRequest.getCounterpartyId());
			response.setCurrencyPair(tradeRequest.getCurrencyPair());
			response.setSide(tradeRequest.getSide());
			response.setAmount(tradeRequest.getAmount());
			// Failure responses echo the request rate unchanged.
			response.setRate(tradeRequest.getRate());

			response.setSuccessFlag(false);
			response.setErrorCode(errorCode);
			response.setErrorMsg(errorMsg);

			response.setResponseTime(DateHelper.getTodaysDate());
		} catch (Exception e) {
			log.error("create response info error.", e);
			response = null;
		}

		return response;
	}

	/**
	 * @param tradeRequest
	 * @return the success response
	 * @throws CoreException
	 */
	private GwCpTradeResponseInfo fetchOKResponse(
			GwCpTradeRequestInfo tradeRequest) throws CoreException {
		// A CoreException from the date lookups propagates to dealItem, which logs it and sends no
		// response.
		String tradeDate;
		String valueDate;
		BigDecimal amount;
		BigDecimal rate;
		BigDecimal counterAmount;
		GwCpTradeResponseInfo tradeResponse;
		// need to set all info to tradeResponse
		tradeResponse = new GwCpTradeResponseInfo();

		// get the tradeDate
		// if the request carries no trade date, use the front date
		if (tradeRequest.getTradeDate() == null
				|| "".equals(tradeRequest.getTradeDate())) {
			// With no trade date in the request, the front date is used, and the value date below
			// is derived from it.
			tradeDate = ServiceFactory.getCoreService().getFrontDate();
		} else {
			tradeDate = tradeRequest.getTradeDate();
		}

		// get the value date
		valueDate = coreService.getCpSettleDate(tradeRequest
				.getCurrencyPair(), tradeDate);

		amount = tradeRequest.getAmount();
		rate = tradeRequest.getRate();
		// change the counterAmount and use the round
		counterAmount = Round.floor(rate.multiply(amount), 0);

		// set all the data to the tradeResponse
		tradeResponse.setCpCoverId(tradeRequest.getCpCoverId());
		tradeResponse.setPriceId(tradeRequest.getPriceId());
		tradeResponse.setCounterpartyId(tradeRequest.getCounterpartyId());
		// The confirm ID reuses the request's cover ID.
		tradeResponse.setCpConfirmId(tradeRequest.getCpCoverId());
		tradeResponse.setCurrencyPair(tradeRequest.getCurrencyPair());
		tradeResponse.setSide(tradeRequest.getSide());
		tradeResponse.setRate(rate);
		tradeResponse.setAmount(amount);
		tradeResponse.setCounterAmount(counterAmount);
		tradeResponse.setTradeDate(tradeDate);
		tradeResponse.setValueDate(valueDate);

		tradeResponse.setSuccessFlag(true);

		tradeResponse.setResponseTime(DateHelper.getTodaysDate());

		return tradeResponse;
	}
}
