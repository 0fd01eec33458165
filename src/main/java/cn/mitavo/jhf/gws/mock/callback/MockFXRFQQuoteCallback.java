/*
 * Answers queued quote requests with a mock quote built from the newest cached rate snapshot for
 * the requested pair, then sends it through the mock service's quote response sender. dealItem
 * hands each request to RFQDo, which checks the shared connect flag first, then the per-pair rate
 * cache, and only then prices the requested sides. Both the flag and the cache live in the
 * MockAPIControlData singleton, which the status and rate callbacks fill. Failures inside RFQDo
 * are turned into an error response instead of an exception, so the requester still gets a reply.
 */
package cn.mitavo.jhf.gws.mock.callback;

import cn.mitavo.jhf.core.bo.enums.SideEnum;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTQSender;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;
import cn.mitavo.jhf.gws.common.util.Round;
import cn.mitavo.jhf.gws.mock.MockAPIControlData;
import cn.mitavo.jhf.gws.mock.MockService;

import java.math.BigDecimal;

import org.apache.commons.logging.Log;

import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;

public class MockFXRFQQuoteCallback extends AsynchCallback {
	/**
	 * Singleton holding the connect flag and the per-pair rate caches, fetched once in the
	 * constructor.
	 */
	private MockAPIControlData apiControlData = null;
	private static Log log = LogUtil.getLog(MockFXRFQQuoteCallback.class);

	public MockFXRFQQuoteCallback(int queueSize) {
		super(queueSize);

		apiControlData = MockAPIControlData.getInstance();
	}

	@Override
	public void dealItem(Object item) {
		// The cast assumes the queue only carries GwQuoteRequestInfo; any other type throws
		// ClassCastException out of dealItem.
		GwQuoteRequestInfo quoteRequest = (GwQuoteRequestInfo) item;

		GwQuoteResponseInfo quoteResponse = RFQDo(quoteRequest);

		try {
			FXTQSender sender = MockService.getInstance()
					.getQuoteResponseSender();
			// Locking the shared sender keeps this send from interleaving with any other caller
			// that locks the same sender object.
			synchronized (sender) {
				sender.sendTQ(quoteResponse);
			}
		} catch (JMSException e) {
			// Send failures are only logged; the response is dropped and not retried.
			log.error("JMS send Exception, Please check the Jboss server!", e);
		} catch (FXMessageException e) {
			log.error("Message format's error", e);
		}
	}

	/**
	 * The order of checks decides the error code: a closed connection wins over missing quotes, so
	 * with the flag off no cache lookup happens.
	 */
	private GwQuoteResponseInfo RFQDo(GwQuoteRequestInfo quoteRequest) {
		GwQuoteResponseInfo quoteResponse = new GwQuoteResponseInfo();

		try {
			if (!apiControlData.isConnectOn()) {
				quoteResponse = generateErrorResponseInfo(quoteRequest, "1001",
						GwCPErrorConstant.getErrorMsg("1001"));
				return quoteResponse;
			}

			CountLimitCache quotesList = apiControlData.getRateMap().get(
					quoteRequest.getCurrencyPair());
			// A pair with no cache yet and a cache whose getNew returns null both end in the
			// no-quotes error below.
			Quotes quotes = quotesList == null ? null : (Quotes) quotesList.getNew();
			if (quotes == null) {
				quoteResponse = generateErrorResponseInfo(quoteRequest, "1007",
						GwCPErrorConstant.getErrorMsg("1007"));
				log.warn("cancel return price[no quotes]="
						+ quoteResponse.toString());
				return quoteResponse;
			}

			String side = null;
			// Buy maps to "B" (ask block only), sell to "S" (bid block only), any other value to
			// "BS", which fills both ask and bid in generateNormalResponseInfo.
			if (quoteRequest.getSide() == SideEnum.SIDE_BUY.getValue()) {
				side = "B";
			} else if (quoteRequest.getSide() == SideEnum.SIDE_SELL.getValue()) {
				side = "S";
			} else {
				side = "BS";
			}

			quoteResponse = generateNormalResponseInfo(quoteRequest, quotes,
					side);
			// A null result means generateNormalResponseInfo caught an exception; throwing here
			// routes it to the FXMessageException handler and its "1002" error response.
			if (quoteResponse == null) {
				throw new FXMessageException("Generate Normal ResponseInfo Error");
			}
		} catch (FXMessageException e) {
			quoteResponse = generateErrorResponseInfo(quoteRequest, "1002",
					GwCPErrorConstant.getErrorMsg("1002"));

			log.error("MessageFormat Error", e);
		} catch (Exception e) {
			quoteResponse = generateErrorResponseInfo(quoteRequest, "1005",
					GwCPErrorConstant.getErrorMsg("1005"));

			log.error("Unknown Error", e);
		}

		return quoteResponse;
	}

	/**
	 * Copies the request's identifiers onto the error so the receiver can match it to its request;
	 * if building it throws, null is returned.
	 */
	private GwQuoteResponseInfo generateErrorResponseInfo(
			GwQuoteRequestInfo request, String errorCode, String errorMsg) {
		GwQuoteResponseInfo response = new GwQuoteResponseInfo();

		try {
			response.setTimeQuoteId(request.getTimeQuoteId());

			// 填充成功时不需用到的键值
			response.setCounterpartyId(request.getCounterpartyId());
			response.setCurrencyPair(request.getCurrencyPair());
			response.setSide(request.getSide());
			response.setAmount(request.getAmount());

			response.setSuccessFlag(false);
			response.setErrorCode(errorCode);
			response.setErrorMsg(errorMsg);
			response.setMessageTime(DateHelper.getTodaysDate());
		} catch (Exception e) {
			log.error("create error response info error.", e);
			response = null;
		}

		return response;
	}

	private GwQuoteResponseInfo generateNormalResponseInfo(
			GwQuoteRequestInfo request, Quotes quotes, String side) {
		GwQuoteResponseInfo response = new GwQuoteResponseInfo();

		try {
			// The ask block runs for "B" and "BS"; the quote is fetched on the "B" side with the
			// first three letters of the pair as the dealt currency and the request amount as a
			// double.
			if (!side.equalsIgnoreCase("S")) {
				Quote quote = quotes.getQuote("B", "SPOT", request
						.getCurrencyPair().substring(0, 3), request.getAmount()
						.doubleValue());
				response.setAskPriceId(quotes.getId());
				// The double rate goes through String.valueOf before BigDecimal to keep its
				// printed digits, is passed to Round.round with the snapshot's spot decimals, and
				// the counter amount is that price times the amount with no further rounding, e.g.
				// 110.12 × 1000 gives 110120.00.
				BigDecimal price = Round.round(new BigDecimal(String
						.valueOf(quote.getSpotRate())), quotes.getSpotPriceDecimals());
				response.setAskRate(price);
				response.setCounterAmountAsk(price.multiply(request.getAmount()));
				response.setAskTradable(true);
				// For "BS" the bid block also sets the value date, so the bid quote's date
				// replaces this one.
				response.setValueDate_(quote.getSpotDate());
			}

			// The bid block runs for "S" and "BS" and prices from the "S" side of the same
			// snapshot.
			if (!side.equalsIgnoreCase("B")) {
				Quote quote = quotes.getQuote("S", "SPOT", request
						.getCurrencyPair().substring(0, 3), request.getAmount()
						.doubleValue());
				response.setBidPriceId(quotes.getId());
				BigDecimal price = Round.round(new BigDecimal(String
						.valueOf(quote.getSpotRate())), quotes.getSpotPriceDecimals());
				response.setBidRate(price);
				response.setCounterAmountBid(price.multiply(request.getAmount()));
				response.setBidTradable(true);
				response.setValueDate_(quote.getSpotDate());
			}

			response.setTimeQuoteId(request.getTimeQuoteId());

			response.setCounterpartyId(request.getCounterpartyId());
			response.setCurrencyPair(request.getCurrencyPair());
			response.setSide(request.getSide());
			response.setAmount(request.getAmount());

			response.setSuccessFlag(true);
			
			// The trade date comes from the core service's front date, not from the quote.
			response.setTradeDate(ServiceFactory.getCoreService().getFrontDate());

			response.setMessageTime(DateHelper.getTodaysDate());
		} catch (Exception e) {
			log.error("create normal response info error.", e);
			response = null;
		}

		return response;
	}
}
