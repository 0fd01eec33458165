/*
 * Turns FIX 4.4 execution reports from the counterparty into trade responses and sends them
 * through an FXTradeSender. dealItem logs each report, then routes filled reports to the success
 * path and expired or rejected ones to the error path. Both paths look up the original trade
 * request in the LBMessageKeeper by the report's ClOrdID, which also removes it from the cache. A
 * found request becomes a success response built from the report's fields, or an error response
 * built from the request, and either goes to sendResponseInfo. A missing request or a build
 * failure also raises a system mail.
 */
package cn.mitavo.jhf.gws.lb.callback;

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
import cn.mitavo.jhf.gws.lb.LBService;
import cn.mitavo.jhf.gws.lb.common.GwErrorCodeHelper;
import cn.mitavo.jhf.gws.lb.common.LBMessageKeeper;
import cn.mitavo.jhf.gws.lb.common.MailUtil;

import java.math.BigDecimal;

import org.apache.commons.logging.Log;

import quickfix.field.OrdStatus;
import quickfix.fix44.ExecutionReport;

public class LBTradeCallback extends AsynchCallback {

	private LBMessageKeeper messageKeeper = null;
	private FXTradeSender sender = null;

	private static Log log = LogUtil.getLog(LBTradeCallback.class);

	private GWDataLogger cpResposelog = GWDataLogger.getInstance("CpTradeResponse");

	/**
	 * Both collaborators are fetched from LBService once, here, so LBService must already hold
	 * them when a callback is built; a later replacement in LBService is not seen by this
	 * instance.
	 */
	public LBTradeCallback(int Number) {
		super(Number);
		messageKeeper = LBService.getInstance().getLBControl();
		sender = LBService.getInstance().getTradeResponseSender();
	}

	@Override
	public void dealItem(Object workItem) {
		log.debug("==LBTradeCallback#dealItem Begin...==");
		try {
			// workItem must be an ExecutionReport; anything else throws ClassCastException, which
			// the catch below logs as GAL0011.
			ExecutionReport msg = (ExecutionReport) workItem;
			// Each report is written to the CpTradeResponse data log before its status is checked,
			// including reports that no branch handles.
			cpResposelog.write(msg.toString());

			// Only FILLED, EXPIRED and REJECTED are acted on; any other status, such as a partial
			// fill, sends nothing and leaves the cached request in place.
			if (msg.getOrdStatus().getValue() == OrdStatus.FILLED) {
				handleTradeSuccess(msg);
			} else if (msg.getOrdStatus().getValue() == OrdStatus.EXPIRED
					|| msg.getOrdStatus().getValue() == OrdStatus.REJECTED) {
				handleTradeError(msg);
			}
		} catch (Exception e) {
			log.error(GwErrorCodeHelper.getMessage("GAL0011"), e);
		}
		log.debug("==LBTradeCallback#dealItem End==");
	}

	/**
	 * 处理交易失败
	 * 
	 * @param msg
	 */
	private void handleTradeError(ExecutionReport msg) {
		GwCpTradeRequestInfo tradeRequestInfo = null;
		GwCpTradeResponseInfo tradeResponse = new GwCpTradeResponseInfo();

		try {
			// getRequests removes the entry, so a second report for the same ClOrdID finds null
			// and takes the branch below.
			tradeRequestInfo = messageKeeper.getRequests(msg.getClOrdID().getValue());
			if (tradeRequestInfo == null) {
				log.warn("No TradeRequestInfo Matched for the COVERID: " + msg.getClOrdID().getValue());
				// The mail carries the empty response created above, and no response is sent on
				// this path.
				MailUtil.sendTradeResponseSysMail("GW-LB1403", tradeResponse);
				return;
			}
			// The counterparty's Text field becomes the error message; if the report has no Text,
			// QuickFIX throws FieldNotFound and the catch sends code 1005 instead.
			tradeResponse = generateErrorResponseInfo(tradeRequestInfo, "TradeError", msg.getText().getValue());
			log.info("Rejected message[trade Rejected]=" + msg.toString());
		} catch (Exception e) {
			// Reached when the lookup or a report field read throws; the code 1005 response is
			// mailed here and also sent below.
			tradeResponse = generateErrorResponseInfo(tradeRequestInfo, "1005",
					GwCPErrorConstant.getErrorMsg("1005"));

			log.error(GwErrorCodeHelper.getMessage("GAL0002"), e);
			MailUtil.sendTradeResponseSysMail("GW-LB1402", tradeResponse);
		}

		sendResponseInfo(tradeResponse);
	}

	/**
	 * 处理交易成功
	 * 
	 * @param msg
	 */
	private void handleTradeSuccess(ExecutionReport msg) {
		GwCpTradeRequestInfo tradeRequestInfo = null;
		GwCpTradeResponseInfo tradeResponse = new GwCpTradeResponseInfo();

		try {
			// Same one-shot lookup as in handleTradeError, so a duplicate FILLED report for one
			// ClOrdID ends as a GW-LB1403 mail.
			tradeRequestInfo = messageKeeper.getRequests(msg.getClOrdID().getValue());
			if (tradeRequestInfo == null) {
				log.warn("No TradeRequestInfo Matched for the COVERID: " + msg.getClOrdID().getValue());
				MailUtil.sendTradeResponseSysMail("GW-LB1403", tradeResponse);
				return;
			}
			// generateNormalResponseInfo catches its own field failures and returns an error
			// response itself, so those failures never reach this catch.
			tradeResponse = generateNormalResponseInfo(tradeRequestInfo, msg);
		} catch (Exception e) {
			tradeResponse = generateErrorResponseInfo(tradeRequestInfo, "1005",
					GwCPErrorConstant.getErrorMsg("1005"));

			log.error(GwErrorCodeHelper.getMessage("GAL0002"), e);
			MailUtil.sendTradeResponseSysMail("GW-LB1402", tradeResponse);
		}
		sendResponseInfo(tradeResponse);
	}

	private void sendResponseInfo(GwCpTradeResponseInfo tradeResponse) {
		try {
			// Locks the sender object so callers that share it don't run sendTrade at the same
			// time.
			synchronized (sender) {
				sender.sendTrade(tradeResponse);
			}
		} catch (JMSException e) {
			log.error(GwErrorCodeHelper.getMessage("GAL0013"), e);
		} catch (FXMessageException e) {
			log.error(GwErrorCodeHelper.getMessage("GAL0013"), e);
		}
	}

	/**
	 * 根据成交回报生成成功的交易响应
	 *
	 * @param request
	 * @param msg
	 * @return
	 */
	private GwCpTradeResponseInfo generateNormalResponseInfo(GwCpTradeRequestInfo request, ExecutionReport msg) {
		GwCpTradeResponseInfo response = new GwCpTradeResponseInfo();

		try {
			response.setCpCoverId(msg.getClOrdID().getValue());
			response.setPriceId(request.getPriceId());
			response.setCounterpartyId(request.getCounterpartyId());
			response.setCpConfirmId(msg.getOrderID().getValue());
			response.setCurrencyPair(request.getCurrencyPair());
			response.setSide(request.getSide());

			// Going through String.valueOf keeps the decimal text of the double, so a LastPx of
			// 1.2345 becomes exactly 1.2345 rather than the long binary expansion that new
			// BigDecimal(double) gives.
			BigDecimal amount = new BigDecimal(String.valueOf(msg.getCumQty().getValue()));
			BigDecimal rate = new BigDecimal(String.valueOf(msg.getLastPx().getValue()));

			response.setAmount(amount);
			// No rounding is applied: a CumQty of 1000000.0 (scale 1) at 1.2345 (scale 4) gives
			// 1234500.00000 (scale 5).
			response.setCounterAmount(amount.multiply(rate));// amount*rate
			response.setRate(rate);
			response.setTradeDate(msg.getTradeDate().getValue());
			response.setValueDate(msg.getSettlDate().getValue());

			response.setSuccessFlag(true);// Boolean
			response.setResponseTime(msg.getTransactTime().getValue());// Date

		} catch (Exception e) {
			log.error(GwErrorCodeHelper.getMessage("GAL0015"), e);
			// Any absent field (quickfix throws FieldNotFound) turns the whole response into an error response.
			response = generateErrorResponseInfo(request, "1005", GwCPErrorConstant.getErrorMsg("1005"));
			MailUtil.sendTradeResponseSysMail("GW-LB1402", response);
		}
		return response;
	}

	private GwCpTradeResponseInfo generateErrorResponseInfo(GwCpTradeRequestInfo request, String errorCode,
			String errorMsg) {

		// Builds the failure response entirely from the original request, so amount and rate are
		// what was asked for, not what the report said, and the response time is the current date.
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
			log.error(GwErrorCodeHelper.getMessage("GAL0015"), e);
			// If copying from the request throws, the caller gets null instead of a partly filled
			// response.
			response = null;
		}

		return response;
	}
}
