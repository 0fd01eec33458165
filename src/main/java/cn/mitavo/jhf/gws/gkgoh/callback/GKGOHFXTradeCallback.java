/*
 * Sends counterparty trade requests to GKGOH as FIX 4.2 NewOrderSingle orders. dealItem checks the
 * connection flag in the shared GKGOHMessageKeeper, then builds and logs the order. It records the
 * request in the keeper and has FixUtil send the order; the outcome arrives later as an execution
 * report. A request that cannot be sent is answered immediately with a failed
 * GwCpTradeResponseInfo on the shared trade response sender.
 */
package cn.mitavo.jhf.gws.gkgoh.callback;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.gkgoh.GKGOHService;
import cn.mitavo.jhf.gws.gkgoh.common.GKGOHMessageKeeper;
import cn.mitavo.jhf.gws.gkgoh.common.FixUtil;
import cn.mitavo.jhf.gws.gkgoh.common.MailUtil;

import org.apache.commons.logging.Log;

import quickfix.fix42.NewOrderSingle;

/**
 * Turns each FX trade request into a NewOrderSingle on the GKGOH session, keeping the request by
 * cpCoverId for GKGOHTradeCallback; while disconnected it answers error 1001 instead.
 */
public class GKGOHFXTradeCallback extends AsynchCallback {

	/**
	 * Taken from GKGOHService; it holds the connection flag and the requests stored by cover id.
	 */
	private GKGOHMessageKeeper messageKeeper = null;
	private FXTradeSender sender = null;
	private static Log log = LogUtil.getLog(GKGOHFXTradeCallback.class);
	private GWDataLogger cpRequestLog = GWDataLogger.getInstance("CpTradeRequest");

	/**
	 * n passes to AsynchCallback. The keeper and sender are read from GKGOHService once and reused
	 * for every item.
	 */
	public GKGOHFXTradeCallback(int n) {
		super(n);
		messageKeeper = GKGOHService.getInstance().getGKGOHControl();
		sender = GKGOHService.getInstance().getTradeResponseSender();
	}

	@Override
	public void dealItem(Object o) {
		log.debug("==GKGOHFXTradeCallback#dealItem Begin...==");
		GwCpTradeRequestInfo tradeRequest = null;
		try {
			tradeRequest = (GwCpTradeRequestInfo) o;
			// Disconnected path: reply 1001 and send a GW-GKGOH1502 mail, without creating or
			// storing an order.
			if (!messageKeeper.isConnectOn()) {
				GwCpTradeResponseInfo tradeResponse = generateErrorResponseInfo(tradeRequest, "1001",
						GwCPErrorConstant.getErrorMsg("1001"));
				log.info("[Trade Request Error]=" + tradeResponse.toString());
				MailUtil.sendTradeResponseSysMail("GW-GKGOH1502", tradeResponse);
				sendResponseInfo(tradeResponse);
				return;
			}
			NewOrderSingle order = FixUtil.genNewOrder(tradeRequest);
			cpRequestLog.write(order.toString());
			// Stored before sending, so the execution report always finds it.
			messageKeeper.putRequests(tradeRequest.getCpCoverId(), tradeRequest);
			// A false return from the sender is raised as an exception so that it gets the same
			// 1005 reply as other failures.
			if (!FixUtil.sendTradeMessage(order)) {
				throw new IllegalStateException("The trade session did not send the order");
			}
		} catch (Exception e) {
			// A failed cast leaves tradeRequest null, so only the log records the failure. Unlike
			// the disconnected path, the 1005 reply here is neither logged at info level nor
			// mailed.
			log.error("Unknown Exception", e);
			if (tradeRequest != null) {
				if (tradeRequest.getCpCoverId() != null) {
					messageKeeper.getRequests(tradeRequest.getCpCoverId());
				}
				sendResponseInfo(generateErrorResponseInfo(tradeRequest, "1005",
						GwCPErrorConstant.getErrorMsg("1005")));
			}
		}
		log.debug("==GKGOHFXTradeCallback#dealItem End==");
	}

	/**
	 * Failure response echoing the request's cover id, price id, counterparty, pair, side, amount
	 * and rate, timed with today's date.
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
	 * The send runs under the sender's monitor. JMS and FXMessageException failures are logged and
	 * swallowed.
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
