/*
 * Handles each cover trade request on the AsynchCallback worker and turns it into a CSG order
 * priced from the rate cached for its currency pair. Before sending, it stores the request in
 * CSGMessageKeeper under its cover id. Failures are answered with codes 1001 (disconnected), 1003
 * (no cached rate), 1006 (CheckPrice refuses the request) or 1005 (any later exception). Every
 * error answer is logged, mailed as GW-CSG1502 and sent through CSGService's trade response
 * sender.
 */
package cn.mitavo.jhf.gws.csg.callback;

import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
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
import cn.mitavo.jhf.gws.csg.CSGService;
import cn.mitavo.jhf.gws.csg.common.CSGMessageKeeper;
import cn.mitavo.jhf.gws.csg.common.FixUtil;
import cn.mitavo.jhf.gws.csg.common.MailUtil;
import cn.mitavo.jhf.gws.csg.trade.CSGNewOrder;

import org.apache.commons.logging.Log;

/**
 * Turns cover trade requests into CSG orders at the cached rate; answered with an error response
 * when disconnected (1001), when no rate is cached for the pair (1003), when the rate is old (1006)
 * or on any other failure (1005).
 */
public class CSGFXTradeCallback extends AsynchCallback {

	/**
	 * Comes from CSGService; it supplies the connection flag, the rate cache read here and the
	 * pending requests.
	 */
	private CSGMessageKeeper messageKeeper = null;
	private FXTradeSender sender = null;
	private static Log log = LogUtil.getLog(CSGFXTradeCallback.class);
	private GWDataLogger cpRequestLog = GWDataLogger.getInstance("CpTradeRequest");

	/**
	 * n goes to AsynchCallback unchanged; CSGService must already hand out its keeper and sender.
	 */
	public CSGFXTradeCallback(int n) {
		super(n);
		messageKeeper = CSGService.getInstance().getCSGControl();
		sender = CSGService.getInstance().getTradeResponseSender();
	}

	@Override
	public void dealItem(Object o) {
		log.debug("==CSGFXTradeCallback#dealItem Begin...==");
		// The cast and connection check sit outside the try, so a wrong item type throws out of
		// dealItem instead of being answered.
		GwCpTradeRequestInfo tradeRequest = (GwCpTradeRequestInfo) o;
		if (!messageKeeper.isConnectOn()) {
			sendErrorResponse(tradeRequest, "1001");
			return;
		}
		try {
			// The cache is keyed by currency pair; a pair with no entry is answered 1003.
			CpSpotRateInfo rateInfo = messageKeeper.getRateSendMap().get(tradeRequest.getCurrencyPair());
			if (rateInfo == null) {
				sendErrorResponse(tradeRequest, "1003");
				return;
			}
			// Only band 0 is used: its ask price id and the band 0 ask and bid rates go to
			// CheckPrice.
			String priceID = rateInfo.getAskBandInfo(0).getPriceId();
			double askPrice = rateInfo.getAskBandInfo(0).getRate().doubleValue();
			double bidPrice = rateInfo.getBidBandInfo(0).getRate().doubleValue();
			if (!CheckPrice.check(tradeRequest, askPrice, bidPrice, priceID)) {
				sendErrorResponse(tradeRequest, "1006");
				return;
			}
			// The order is built from both the request and the whole cached rate.
			CSGNewOrder trade = FixUtil.genNewOrderTicket(tradeRequest, rateInfo);
			cpRequestLog.write(trade.toString());
			// Registered under the cover id (the order's orderRef) before sending, so the ticket
			// can be matched.
			messageKeeper.putRequests(tradeRequest.getCpCoverId(), tradeRequest);
			FixUtil.sendToCSGTradeMessage(trade);
		} catch (Exception e) {
			log.error("Unknown Exception", e);
			// The request stored above is looked up again with the result ignored before 1005 is
			// answered.
			messageKeeper.getRequests(tradeRequest.getCpCoverId());
			sendErrorResponse(tradeRequest, "1005");
		}
		log.debug("==CSGFXTradeCallback#dealItem End==");
	}

	/**
	 * Builds a failed response from the request's ids, pair, side, amount and rate, with the
	 * message looked up by the code, e.g. "1003" gives GwCPErrorConstant's text for 1003.
	 */
	private void sendErrorResponse(GwCpTradeRequestInfo request, String errorCode) {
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
		response.setErrorMsg(GwCPErrorConstant.getErrorMsg(errorCode));
		response.setResponseTime(DateHelper.getTodaysDate());
		log.info("[Trade Request Error]=" + response.toString());
		// The mail goes out before the JMS send, so it is sent even when the send fails.
		MailUtil.sendTradeResponseSysMail("GW-CSG1502", response);
		try {
			// Holding the sender's lock keeps concurrent sends on the same sender from
			// interleaving; send errors are logged only.
			synchronized (sender) {
				sender.sendTrade(response);
			}
		} catch (JMSException e) {
			log.error("CP Message send Exception", e);
		} catch (FXMessageException e) {
			log.error("CP Message send Exception", e);
		}
	}
}
