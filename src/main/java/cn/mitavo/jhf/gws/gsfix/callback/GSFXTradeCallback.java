/*
 * Takes FX trade requests for GS and either answers them at once with an error response or sends
 * them to GS as a QuoteResponse. A request is turned away with 1001 when the session is down, 1006
 * when the price check fails, and 1005 on any failure while pricing, building or sending. A
 * request that passes is stored in the shared GSMessageKeeper under its cpCoverId before sending,
 * so GSTradeCallback can match the later execution report to it. Error responses copy the
 * request's own fields and go out through the trade response sender.
 */
package cn.mitavo.jhf.gws.gsfix.callback;

import cn.mitavo.jhf.core.bo.enums.SideEnum;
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
import cn.mitavo.jhf.gws.gsfix.GSService;
import cn.mitavo.jhf.gws.gsfix.common.FixUtil;
import cn.mitavo.jhf.gws.gsfix.common.GSMessageKeeper;
import cn.mitavo.jhf.gws.gsfix.common.MailUtil;

import org.apache.commons.logging.Log;

import quickfix.fix44.Quote;
import quickfix.fix44.QuoteResponse;

/**
 * GS FIX 交易请求回调处理类. GS quotes are one-sided, so the request is checked against the newest
 * offer (buy) or bid (sell) quote of its pair; it is then sent as a QuoteResponse (hit/lift) on the
 * trade session, keeping the request by cpCoverId for GSTradeCallback.
 */
public class GSFXTradeCallback extends AsynchCallback {

	/**
	 * Shared GS session state: the connection flag, the ask and bid quote maps keyed by currency
	 * pair, and the pending requests keyed by cpCoverId.
	 */
	private GSMessageKeeper messageKeeper = null;
	private FXTradeSender sender = null;
	private static Log log = LogUtil.getLog(GSFXTradeCallback.class);
	private GWDataLogger cpRequestLog = GWDataLogger.getInstance("CpTradeRequest");

	public GSFXTradeCallback(int n) {
		super(n);
		// Both references come from the GSService singleton, so it must be set up before any
		// callback is built.
		messageKeeper = GSService.getInstance().getGSControl();
		sender = GSService.getInstance().getTradeResponseSender();
	}

	/**
	 * 处理交易请求
	 * 
	 * @param o
	 *            GwCpTradeRequestInfo
	 */
	@Override
	public void dealItem(Object o) {
		log.debug("==GSFXTradeCallback#dealItem Begin...==");
		// The cast sits outside the try, so a work item of another type throws out of dealItem and
		// no response is sent.
		GwCpTradeRequestInfo tradeRequest = (GwCpTradeRequestInfo) o;
		if (check(tradeRequest)) {
			try {
				// With no quote cached for the pair, the exception is caught below and answered with 1005.
				Quote ask = messageKeeper.getRateAskMap().get(tradeRequest.getCurrencyPair());
				Quote bid = messageKeeper.getRateBidMap().get(tradeRequest.getCurrencyPair());
				// Any side value other than buy takes the bid quote, and priceID comes only from
				// the chosen quote.
				Quote quote = tradeRequest.getSide() == SideEnum.SIDE_BUY.getValue() ? ask : bid;
				// When only one side is cached, the check below gets that side's price for both
				// arguments: a buy with an ask of 1.2345 and no bid passes 1.2345 twice.
				String priceID = quote.getQuoteID().getValue();
				// 报价过期检查: a failed price check answers with error 1006.
				if (CheckPrice.check(tradeRequest,
						ask != null ? ask.getOfferPx().getValue() : bid.getBidPx().getValue(),
						bid != null ? bid.getBidPx().getValue() : ask.getOfferPx().getValue(), priceID)) {
					// The FIX message is built and logged before the request is stored, so a build
					// failure leaves nothing in the keeper and ends in 1005.
					QuoteResponse trade = FixUtil.genQuoteResponse(tradeRequest);
					cpRequestLog.write(trade.toString());
					// Stored before sending, so the execution report always finds it.
					messageKeeper.putRequests(tradeRequest.getCpCoverId(), tradeRequest);
					// A false result from the send becomes an exception, so it gets the same 1005
					// answer as any other failure.
					if (!FixUtil.sendTradeMessage(trade)) {
						throw new IllegalStateException("The trade session did not send the order");
					}
				} else {
					// A request that fails the price check was never stored or sent to GS, so this
					// response is its only answer.
					GwCpTradeResponseInfo tradeResponse = generateErrorResponseInfo(tradeRequest, "1006",
							GwCPErrorConstant.getErrorMsg("1006"));
					log.info("[Trade Request Error-----Price is old]=" + tradeResponse.toString());
					sendResponseInfo(tradeResponse);
				}
			} catch (Exception e) {
				log.error("Unknown Exception", e);
				if (tradeRequest.getCpCoverId() != null) {
					messageKeeper.getRequests(tradeRequest.getCpCoverId());
				}
				// The 1005 response echoes the request's amount and rate, since no bank data
				// exists for it.
				sendResponseInfo(generateErrorResponseInfo(tradeRequest, "1005",
						GwCPErrorConstant.getErrorMsg("1005")));
			}
		}
		log.debug("==GSFXTradeCallback#dealItem End==");
	}

	/**
	 * While disconnected it answers error 1001 itself and returns false.
	 */
	private boolean check(GwCpTradeRequestInfo tradeRequest) {
		// The connection flag is read before any quote lookup, so a disconnected session never
		// reaches pricing.
		if (!messageKeeper.isConnectOn()) {
			GwCpTradeResponseInfo tradeResponse = generateErrorResponseInfo(tradeRequest, "1001",
					GwCPErrorConstant.getErrorMsg("1001"));
			log.info("[Trade Request Error]=" + tradeResponse.toString());
			// A system mail goes out before the response.
			MailUtil.sendTradeResponseSysMail("GW-GS1402", tradeResponse);
			sendResponseInfo(tradeResponse);
			return false;
		}
		return true;
	}

	/**
	 * Copies the request's identity, amount and rate into a failed response; the response time is
	 * taken when the response is built.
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

	/**
	 * Holds the sender's monitor across sendTrade, so callers holding the same sender object send
	 * one at a time. Send exceptions are only logged, so dealItem carries on as if the response
	 * went out.
	 */
	private void sendResponseInfo(GwCpTradeResponseInfo tradeResponse) {
		try {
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
