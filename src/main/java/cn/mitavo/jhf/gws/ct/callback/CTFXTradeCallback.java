/*
 * Handles FX trade requests for CT. Each request first passes check, which answers disconnection
 * with 1001 itself. The cached Quote is then looked up via the FX-to-CP pair map and compared with
 * the request by CheckPrice.check. On success a QuoteResponse is built, logged, and the request is
 * registered in the shared CTMessageKeeper under its cover id. The message is then written over
 * TCP on the trade sender session. A stale price is answered with 1006 and any exception with
 * 1005. All JMS error responses go through the trade response sender under its lock.
 */
package cn.mitavo.jhf.gws.ct.callback;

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
import cn.mitavo.jhf.gws.ct.CTService;
import cn.mitavo.jhf.gws.ct.common.CTMessageKeeper;
import cn.mitavo.jhf.gws.ct.common.CTProperty;
import cn.mitavo.jhf.gws.ct.common.FixUtil;
import cn.mitavo.jhf.gws.ct.common.MailUtil;
import cn.mitavo.jhf.gws.quickfix.common.MessageBean;

import org.apache.commons.logging.Log;

import quickfix.fix44.Quote;
import quickfix.fix44.QuoteResponse;

/**
 * Description: turn the FX trade requests into QuoteResponse (hit/lift) and send them to the
 * quickfix relay over TCP <br>
 */
public class CTFXTradeCallback extends AsynchCallback {

	/**
	 * Both are fetched once from CTService in the constructor, so CTService must be set up before
	 * this callback is created.
	 */
	private CTMessageKeeper messageKeeper = null;
	private FXTradeSender sender = null;
	private static Log log = LogUtil.getLog(CTFXTradeCallback.class);
	private GWDataLogger cpRequestLog = GWDataLogger.getInstance("CpTradeRequest");

	public CTFXTradeCallback(int n) {
		super(n);
		messageKeeper = CTService.getInstance().getCTControl();
		sender = CTService.getInstance().getTradeResponseSender();
	}

	/**
	 * @param o
	 *            GwCpTradeRequestInfo
	 */
	@Override
	public void dealItem(Object o) {
		log.debug("==CTFXTradeCallback#dealItem Begin...==");

		GwCpTradeRequestInfo tradeRequest = (GwCpTradeRequestInfo) o;
		// A false result ends processing here, because check has already sent the error response.
		if (check(tradeRequest)) {
			try {
				// Quotes are cached by the CP symbol, the request carries the FX pair. No quote
				// for the pair throws here and is answered with an error response.
				Quote quote = (Quote) messageKeeper.getQuoteMap().get(
						CTProperty.getFxCurrencyPairs().get(tradeRequest.getCurrencyPair()));
				// The quote's id, offer and bid are what CheckPrice.check compares the request
				// against.
				String priceID = quote.getQuoteID().getValue();
				double askPrice = quote.getOfferPx().getValue();
				double bidPrice = quote.getBidPx().getValue();

				// False is answered with 1006, which the log reports as an old price.
				if (CheckPrice.check(tradeRequest, askPrice, bidPrice, priceID)) {
					QuoteResponse trade = FixUtil.genQuoteResponse(tradeRequest);
					cpRequestLog.write(trade.toString());
					// Registered under the cover id (the ClOrdID) before sending.
					messageKeeper.putRequests(tradeRequest.getCpCoverId(), tradeRequest);

					// The bean carries the FIX message and the session id that the TCP writer uses
					// to route it.
					MessageBean bean = new MessageBean();
					bean.setAttachObject(trade);
					bean.setSessionId(CTProperty.TRADE_SenderCompID);
					// The request was registered before this write, so an execution report that
					// arrives quickly can still find it by cover id.
					CTService.getInstance().getMessageSender().writeTCPMessage(bean);
				} else {
					GwCpTradeResponseInfo tradeResponse = generateErrorResponseInfo(tradeRequest,
							"1006", GwCPErrorConstant.getErrorMsg("1006"));
					log.info("[Trade Request Error-----Price is old]=" + tradeResponse.toString());
					sendResponseInfo(tradeResponse);
				}
			} catch (Exception e) {
				log.error("Trade request error", e);
				sendResponseInfo(generateErrorResponseInfo(tradeRequest, "1005",
						GwCPErrorConstant.getErrorMsg("1005")));
			}
		}
		log.debug("==CTFXTradeCallback#dealItem End==");
	}

	/**
	 * Sends the error response itself when disconnected (1001) or when the check fails (1005).
	 */
	private boolean check(GwCpTradeRequestInfo tradeRequest) {
		// Error path only: a 1001 or 1005 response is built, sent and mailed here, and nothing is
		// returned to the caller but the flag.
		GwCpTradeResponseInfo tradeResponse = null;
		try {
			if (!messageKeeper.isConnectOn()) {
				tradeResponse = generateErrorResponseInfo(tradeRequest, "1001",
						GwCPErrorConstant.getErrorMsg("1001"));
				log.info("[Trade Request Error]=" + tradeResponse.toString());
				MailUtil.sendTradeResponseSysMail("GW-CT1402", tradeResponse);
				sendResponseInfo(tradeResponse);
			}
		} catch (Exception e) {
			tradeResponse = generateErrorResponseInfo(tradeRequest, "1005",
					GwCPErrorConstant.getErrorMsg("1005"));
			log.error("Trade request error", e);
			sendResponseInfo(tradeResponse);
			MailUtil.sendTradeResponseSysMail("GW-CT1402", tradeResponse);
		}
		// The result is the connection flag read again, not the outcome of the try block.
		return messageKeeper.isConnectOn();
	}

	/**
	 * Copies the request's identity fields into a failed response. It returns null instead of
	 * throwing if any step fails.
	 */
	private GwCpTradeResponseInfo generateErrorResponseInfo(GwCpTradeRequestInfo request,
			String errorCode, String errorMsg) {
		GwCpTradeResponseInfo response = new GwCpTradeResponseInfo();
		try {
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
		} catch (Exception e) {
			log.error("create response info error.", e);
			response = null;
		}
		return response;
	}

	private void sendResponseInfo(GwCpTradeResponseInfo tradeResponse) {
		try {
			// The sender is shared with other threads that lock it, so sends through it do not
			// interleave.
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
