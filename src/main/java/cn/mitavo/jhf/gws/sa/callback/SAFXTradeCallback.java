/*
 * Handles one trade request per dealItem call on an AsynchCallback worker, answering every refused
 * request with a failed GwCpTradeResponseInfo. The path runs through the connection check (1001),
 * the cached quote for the pair (1003), the price check (1006) and then the FIX order; any
 * exception on that path becomes 1005. A request that is sent gets no answer here, because its
 * answer is built from the later execution report.
 */
package cn.mitavo.jhf.gws.sa.callback;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.sa.SAService;
import cn.mitavo.jhf.gws.sa.common.FixUtil;
import cn.mitavo.jhf.gws.sa.common.MailUtil;
import cn.mitavo.jhf.gws.sa.common.SAMessageKeeper;

import org.apache.commons.logging.Log;

import quickfix.fix43.NewOrderSingle;
import quickfix.fix43.Quote;

/**
 * 描述：SAXO 交易请求回调处理类. Checks the request against the newest cached quote of its pair and
 * sends a previously quoted NewOrderSingle on the trade session, keeping the request by cpCoverId
 * for SATradeCallback.
 */
public class SAFXTradeCallback extends AsynchCallback {

	private SAMessageKeeper messageKeeper = null;
	private FXTradeSender sender = null;
	private static Log log = LogUtil.getLog(SAFXTradeCallback.class);
	private GWDataLogger cpRequestLog = GWDataLogger.getInstance("CpTradeRequest");

	/**
	 * Both the keeper and the sender come from the SAService singleton, so SAService must be set
	 * up before this callback is built; they are fetched once here and reused for every item.
	 */
	public SAFXTradeCallback(int n) {
		super(n);
		messageKeeper = SAService.getInstance().getSAControl();
		sender = SAService.getInstance().getTradeResponseSender();
	}

	/**
	 * 处理交易请求
	 * 
	 * @param o
	 *            GwCpTradeRequestInfo
	 */
	@Override
	public void dealItem(Object o) {
		log.debug("==SAFXTradeCallback#dealItem Begin...==");
		GwCpTradeRequestInfo tradeRequest = (GwCpTradeRequestInfo) o;
		if (check(tradeRequest)) {
			try {
				// With no quote cached for the pair, the request is answered with error 1003.
				Quote quote = (Quote) messageKeeper.getQuoteMap().get(tradeRequest.getCurrencyPair());
				if (quote == null) {
					GwCpTradeResponseInfo tradeResponse = generateErrorResponseInfo(tradeRequest, "1003",
							GwCPErrorConstant.getErrorMsg("1003"));
					log.info("[Trade Request Error-----No quote]=" + tradeResponse.toString());
					sendResponseInfo(tradeResponse);
					return;
				}
				// QuickFIX getters throw when a field is missing, so a cached quote lacking
				// QuoteID, OfferPx or BidPx ends in the catch below and the request is answered
				// with 1005.
				String priceID = quote.getQuoteID().getValue();
				double askPrice = quote.getOfferPx().getValue();
				double bidPrice = quote.getBidPx().getValue();
				// 报价过期检查: a failed price check answers with error 1006.
				if (CheckPrice.check(tradeRequest, askPrice, bidPrice, priceID)) {
					NewOrderSingle order = FixUtil.genNewOrder(tradeRequest);
					cpRequestLog.write(order.toString());
					// Stored before sending, so the execution report always finds it.
					messageKeeper.putRequests(tradeRequest.getCpCoverId(), tradeRequest);
					// A false return becomes an exception on purpose, so that the catch answers
					// 1005 instead of leaving the request unanswered.
					if (!FixUtil.sendTradeMessage(order)) {
						throw new IllegalStateException("The trade session did not send the order");
					}
				} else {
					GwCpTradeResponseInfo tradeResponse = generateErrorResponseInfo(tradeRequest, "1006",
							GwCPErrorConstant.getErrorMsg("1006"));
					log.info("[Trade Request Error-----Price is old]=" + tradeResponse.toString());
					sendResponseInfo(tradeResponse);
				}
			} catch (Exception e) {
				log.error("Unknown Exception", e);
				// The keeper is only touched when there is a cover id, since that id is the key
				// the request was stored under.
				if (tradeRequest.getCpCoverId() != null) {
					messageKeeper.getRequests(tradeRequest.getCpCoverId());
				}
				sendResponseInfo(generateErrorResponseInfo(tradeRequest, "1005",
						GwCPErrorConstant.getErrorMsg("1005")));
			}
		}
		log.debug("==SAFXTradeCallback#dealItem End==");
	}

	/**
	 * While disconnected it answers error 1001 itself and returns false.
	 */
	private boolean check(GwCpTradeRequestInfo tradeRequest) {
		if (!messageKeeper.isConnectOn()) {
			GwCpTradeResponseInfo tradeResponse = generateErrorResponseInfo(tradeRequest, "1001",
					GwCPErrorConstant.getErrorMsg("1001"));
			log.info("[Trade Request Error]=" + tradeResponse.toString());
			MailUtil.sendTradeResponseSysMail("GW-SA1402", tradeResponse);
			sendResponseInfo(tradeResponse);
			return false;
		}
		return true;
	}

	/**
	 * Copies the request's ids, pair, side, amount and rate into a failed response, with the given
	 * code and message and today's date as the response time. Every error answer in this class is
	 * built here.
	 */
	private GwCpTradeResponseInfo generateErrorResponseInfo(GwCpTradeRequestInfo request,
			String errorCode, String errorMsg) {
		GwCpTradeResponseInfo response = new GwCpTradeResponseInfo();
		response.setCpCoverId(request.getCpCoverId());
		response.setPriceId(request.getPriceId());
		response.setCounterpartyId(request.getCounterpartyId());
		response.setCurrencyPair(request.getCurrencyPair());
		response.setSide(request.getSide());
		response.setAmount(request.getAmount());
		response.setRate(request.getRate());
		response.setSuccessFlag(false);
		response.setErrorCode(errorCode);
		response.setErrorMsg(errorMsg);
		response.setResponseTime(DateHelper.getTodaysDate());
		return response;
	}

	private void sendResponseInfo(GwCpTradeResponseInfo tradeResponse) {
		try {
			// Sends are serialized by locking the sender object. JMS and FX send failures are only
			// logged, so they never reach dealItem.
			synchronized (sender) {
				sender.sendTrade(tradeResponse);
			}
		} catch (JMSException e) {
			log.error("JMS Message send Exception", e);
		} catch (FXMessageException e) {
			log.error("JMS Message send Exception", e);
		}
	}
}
