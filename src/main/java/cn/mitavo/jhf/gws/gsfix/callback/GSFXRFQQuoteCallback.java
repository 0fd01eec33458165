/*
 * Answers quote requests for the GS FIX link from quotes already cached in the shared
 * GSMessageKeeper. dealItem first checks the keeper's connection flag. When the session is up,
 * genQuoteResponse takes the newest ask and bid Quote for the pair, check validates each quote's
 * expiry and size, and errorResponse builds and mails a failure. Each response that is built,
 * success or error, is written to the CpTQResponse log and sent on GSService's quote response
 * sender under its lock.
 */
package cn.mitavo.jhf.gws.gsfix.callback;

import cn.mitavo.jhf.core.bo.enums.SideEnum;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.service.exception.CoreException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTQSender;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.gsfix.GSService;
import cn.mitavo.jhf.gws.gsfix.common.GSMessageKeeper;
import cn.mitavo.jhf.gws.gsfix.common.MailUtil;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.fix44.Quote;

/**
 * GS FIX 询价回调处理类: answers each RFQ from the newest streamed quotes of its pair, the offer
 * quote for the ask side and the bid quote for the bid side.
 */
public class GSFXRFQQuoteCallback extends AsynchCallback {

	/**
	 * Source of the connection flag and of the per-pair ask and bid Quote maps read by
	 * genQuoteResponse.
	 */
	private GSMessageKeeper messageKeeper = null;
	private static Log log = LogUtil.getLog(GSFXRFQQuoteCallback.class);
	private GWDataLogger responseLog;

	/**
	 * n goes to AsynchCallback. The keeper is read once here, whereas the sender is fetched from
	 * GSService on every request.
	 */
	public GSFXRFQQuoteCallback(int n) {
		super(n);
		messageKeeper = GSService.getInstance().getGSControl();
		responseLog = GWDataLogger.getInstance("CpTQResponse");
	}

	/**
	 * 处理询价请求
	 * 
	 * @param o
	 *            GwQuoteRequestInfo
	 */
	@Override
	public void dealItem(Object o) {
		log.debug("==GSFXRFQQuoteCallback#dealItem Begin...==");
		try {
			// An item that is not a GwQuoteRequestInfo throws ClassCastException. None of the
			// catch clauses below handle it, so it leaves dealItem.
			GwQuoteRequestInfo quoteRequest = (GwQuoteRequestInfo) o;
			GwQuoteResponseInfo quoteResponse = null;
			// While disconnected every request gets error 1001; the cached quotes are not consulted.
			if (!messageKeeper.isConnectOn()) {
				quoteResponse = generateErrorResponseInfo(quoteRequest, "1001", GwCPErrorConstant.getErrorMsg("1001"));
				MailUtil.sendRFQResponseSysMail("GW-GS1407", quoteResponse);
			} else {
				quoteResponse = genQuoteResponse(quoteRequest);
			}
			// Error and success responses alike are logged before sending.
			responseLog.write(quoteResponse);
			FXTQSender sender = GSService.getInstance().getQuoteResponseSender();
			synchronized (sender) {
				sender.sendTQ(quoteResponse);
			}
		} catch (FieldNotFound e) {
			// FieldNotFound means a cached quote lacked a field read here, such as ValidUntilTime,
			// QuoteID or SettlDate. No response is sent for that request.
			log.error("Message from CP error", e);
		} catch (CoreException e) {
			log.error("JMS Message send Exception", e);
		} catch (FXMessageException e) {
			log.error("JMS Message send Exception", e);
		} catch (JMSException e) {
			log.error("JMS Message send Exception", e);
		}
		log.debug("==GSFXRFQQuoteCallback#dealItem End==");
	}

	/**
	 * Returns at the first failing side, so a two-way request whose offer fails never checks the
	 * bid. When both sides pass, the bid quote's SettlDate overwrites the value date set from the
	 * ask.
	 */
	private GwQuoteResponseInfo genQuoteResponse(GwQuoteRequestInfo request) throws FieldNotFound, CoreException {
		GwQuoteResponseInfo response = new GwQuoteResponseInfo();
		// Buy and two-way requests need a live offer, sell and two-way requests a live bid.
		if (request.getSide() != SideEnum.SIDE_SELL.getValue()) {
			Quote quote = messageKeeper.getRateAskMap().get(request.getCurrencyPair());
			// A missing quote or one without OfferSize passes size 0. check tests existence and
			// expiry first, so those cases yield 1003 before size matters.
			String error = check(quote, quote == null || !quote.isSetOfferSize() ? 0 : quote.getOfferSize().getValue());
			if (error != null) {
				return errorResponse(request, error);
			}
			response.setAskPriceId(quote.getQuoteID().getValue());
			BigDecimal p1 = new BigDecimal(String.valueOf(quote.getOfferPx().getValue()));
			response.setAskRate(p1);
			// Counter amount is offer price times requested amount. For example, OfferPx 1.1 and
			// amount 1000000 give 1100000.0.
			response.setCounterAmountAsk(p1.multiply(request.getAmount()));
			response.setAskTradable(true);
			response.setValueDate(quote.getSettlDate().getValue());
		}
		if (request.getSide() != SideEnum.SIDE_BUY.getValue()) {
			Quote quote = messageKeeper.getRateBidMap().get(request.getCurrencyPair());
			// Mirrors the ask side, using the bid map with BidSize and BidPx.
			String error = check(quote, quote == null || !quote.isSetBidSize() ? 0 : quote.getBidSize().getValue());
			if (error != null) {
				return errorResponse(request, error);
			}
			response.setBidPriceId(quote.getQuoteID().getValue());
			BigDecimal p1 = new BigDecimal(String.valueOf(quote.getBidPx().getValue()));
			response.setBidRate(p1);
			response.setCounterAmountBid(p1.multiply(request.getAmount()));
			response.setBidTradable(true);
			response.setValueDate(quote.getSettlDate().getValue());
		}
		response.setTimeQuoteId(request.getTimeQuoteId());
		response.setCounterpartyId(request.getCounterpartyId());
		response.setCurrencyPair(request.getCurrencyPair());
		response.setSide(request.getSide());
		response.setAmount(request.getAmount());
		response.setSuccessFlag(true);
		// The trade date is the core service's front date, not anything from the quote; this call
		// is where CoreException can arise.
		response.setTradeDate(ServiceFactory.getCoreService().getFrontDate());
		response.setMessageTime(DateHelper.getTodaysDate());
		return response;
	}

	/**
	 * 1003 when there is no quote or it has expired (ValidUntilTime not after now), 1013 when its size
	 * is zero; null when the quote can be used.
	 */
	private String check(Quote quote, double size) throws FieldNotFound {
		// Date.after is strict, so a quote valid until exactly now already counts as expired.
		if (quote == null || !quote.getValidUntilTime().getValue().after(new Date())) {
			return "1003";
		}
		// Exact comparison with 0.0, so any nonzero size, however small, is accepted.
		return size == 0.0 ? "1013" : null;
	}

	/**
	 * Every pricing error mails under GW-GS1407, the same code that dealItem uses for the
	 * disconnected case.
	 */
	private GwQuoteResponseInfo errorResponse(GwQuoteRequestInfo request, String errorCode) {
		GwQuoteResponseInfo response = generateErrorResponseInfo(request, errorCode, GwCPErrorConstant.getErrorMsg(errorCode));
		MailUtil.sendRFQResponseSysMail("GW-GS1407", response);
		return response;
	}

	/**
	 * Failure response echoing the request's ids, pair, side and amount; price ids, rates and
	 * value date are not set here.
	 */
	private GwQuoteResponseInfo generateErrorResponseInfo(GwQuoteRequestInfo request, String errorCode, String errorMsg) {
		GwQuoteResponseInfo response = new GwQuoteResponseInfo();
		response.setTimeQuoteId(request.getTimeQuoteId());
		response.setCounterpartyId(request.getCounterpartyId());
		response.setCurrencyPair(request.getCurrencyPair());
		response.setSide(request.getSide());
		response.setAmount(request.getAmount());
		response.setSuccessFlag(false);
		response.setErrorCode(errorCode);
		response.setErrorMsg(errorMsg);
		response.setMessageTime(DateHelper.getTodaysDate());
		return response;
	}
}
