/*
 * Handles order tickets passed in by the asynchronous base callback. Each ticket is matched back
 * to its trade request through the message keeper, using the ticket's client order reference. It
 * is then turned into a success or error trade response and sent through the trade response
 * sender. Status 0 gives a filled response built from the ticket's amount, rate, contract id and
 * value date. Statuses 1 and 2 give an error response built from the stored request, and other
 * statuses are only logged. Tickets with no matching request get no response at all.
 */
package cn.mitavo.jhf.gws.csg.callback;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.csg.CSGService;
import cn.mitavo.jhf.gws.csg.common.CSGMessageKeeper;
import cn.mitavo.jhf.gws.csg.common.CSGProperty;
import cn.mitavo.jhf.gws.csg.common.MailUtil;
import cn.mitavo.jhf.gws.csg.util.DateUtil;

import com.jalnotor.bean.com.OrderTicket;

import java.math.BigDecimal;
import java.util.TimeZone;

import org.apache.commons.logging.Log;

public class CSGTradeCallback extends AsynchCallback {
	private CSGMessageKeeper messageKeeper = null;

	private FXTradeSender sender = null;

	private static Log log = LogUtil.getLog(CSGTradeCallback.class);

	private GWDataLogger cpResposelog = GWDataLogger
			.getInstance("CpTradeResponse");

	/**
	 * The keeper and sender are taken from the CSGService instance once, here, and reused for
	 * every ticket this callback handles.
	 */
	public CSGTradeCallback(int numConsumers) {
		super(numConsumers);
		this.messageKeeper = CSGService.getInstance().getCSGControl();
		this.sender = CSGService.getInstance().getTradeResponseSender();
	}

	/**
	 * OrderTicket处理
	 */
	public void dealItem(Object workItem) {

		// The cast assumes every work item is an OrderTicket; any other type throws
		// ClassCastException before anything is logged.
		OrderTicket msg = (OrderTicket) workItem;

		log.info("OnReceive CSG OrderTicket :" + msg.getContents());
		cpResposelog.write(msg.getContents());
		// 状态 0契约成立, 1 NG, 2拒绝
		switch (msg.getStatus()) {
		case 0: // 契约成立
			log.info("OrderTicket STATUS=[CONTRACTED] ," + msg.getContents());
			this.handleTradeSuccess(msg);
			break;
		case 1:
			log.info("OrderTicket STATUS=[NG] ," + msg.getContents());
			this.handleTradeError(msg);
			break;
		case 2:
			log.info("OrderTicket STATUS=[REJECTED] ," + msg.getContents());
			this.handleTradeError(msg);
			break;
		// Unknown statuses send nothing; only the content log and data log above record the
		// ticket.
		default:
			break;
		}

	}

	/**
	 * 交易错误信息处理
	 * 
	 * @param msg
	 */
	private void handleTradeError(OrderTicket msg) {
		GwCpTradeRequestInfo tradeRequestInfo = null;
		GwCpTradeResponseInfo tradeResponse = new GwCpTradeResponseInfo();
		try {
			// 通过客户端传递的订单编号查找对应的请求信息
			tradeRequestInfo = messageKeeper.getRequests(msg.getClientOdrerRef());
			if (tradeRequestInfo == null) {
				log.warn("No TradeRequestInfo Matched for the COVERID: "
						+ msg.getClientOdrerRef());
				return;
			}
			// 封装response信息
			tradeResponse = this.generateErrorResponseInfo(tradeRequestInfo,
					"TradeError", "errorReason="+msg.getErrorReason());
			log.info("Rejected message[trade Rejected]=" + msg.toString());
		} catch (Exception e) {
			// Any failure in the lookup or in building the response is reported as error 1005 with
			// its configured message, and that response is mailed as well as sent.
			tradeResponse = this.generateErrorResponseInfo(tradeRequestInfo,
					"1005",
					GwCPErrorConstant.getErrorMsg("1005"));
			log.error("Unknown Exception", e);
			MailUtil.sendTradeResponseSysMail("GW-CSG1502", tradeResponse);
		}
		// Reached only after a request was found or an exception was caught; the early return
		// above skips sending.
		this.sendResponseInfo(tradeResponse);
	}
	
	/**
	 * 交易成功信息处理
	 * 
	 * @param msg
	 */
	private void handleTradeSuccess(OrderTicket msg) {
		GwCpTradeRequestInfo tradeRequestInfo = null;
		GwCpTradeResponseInfo tradeResponse = new GwCpTradeResponseInfo();

		log.info("==== on recieve Trade Success Msg : " + msg.getContents());
		try {

			// 通过客户端传递的订单编号查找对应的请求信息
			tradeRequestInfo = messageKeeper.getRequests(msg.getClientOdrerRef());
			if (tradeRequestInfo == null) {
				log.warn("No TradeRequestInfo Matched for the COVERID: "
						+ msg.getClientOdrerRef());
				return;
			}
			// 封装response信息
			tradeResponse = this.generateNormalResponseInfo(tradeRequestInfo,
					msg);
		} catch (Exception e) {
			// generateNormalResponseInfo rethrows its own failures as IllegalStateException, so a
			// bad ticket field ends up here as a 1005 error response instead of a success.
			tradeResponse = this.generateErrorResponseInfo(tradeRequestInfo,
					"1005",
					GwCPErrorConstant.getErrorMsg("1005"));
			log.error("Unknown Exception", e);
			MailUtil.sendTradeResponseSysMail("GW-CSG1502", tradeResponse);
		}
		this.sendResponseInfo(tradeResponse);
	}

	/**
	 * 发送响应信息
	 * @param tradeResponse
	 */
	private void sendResponseInfo(GwCpTradeResponseInfo tradeResponse) {
		try {
			// 使用sender发送交易对象
			synchronized (sender) {
				sender.sendTrade(tradeResponse);
			}
		} catch (JMSException e) {
			log.error("CP Message send Exception", e);
		} catch (FXMessageException e) {
			log.error("CP Message send Exception", e);
		}
		
	}

	/**
	 * 生成正常响应信息
	 */
	private GwCpTradeResponseInfo generateNormalResponseInfo(
			GwCpTradeRequestInfo request, OrderTicket msg) {

		GwCpTradeResponseInfo response = new GwCpTradeResponseInfo();
		try {

			// The configured timezone is used only to convert the ticket's timestamp into the
			// response time.
			String csgTimezone = CSGProperty.getTimezone();
			TimeZone tz = TimeZone.getTimeZone(csgTimezone);
			// The trade date comes from the core service's front date, not from the ticket, and
			// the counterparty trade date is left null.
			String tradeDate = ServiceFactory.getCoreService().getFrontDate();

			response.setCpCoverId(msg.getClientOdrerRef());// corp_coverId
			response.setPriceId(request.getPriceId());
			response.setCounterpartyId(request.getCounterpartyId());
			response.setCpConfirmId(msg.getContractID());
			response.setCurrencyPair(request.getCurrencyPair());
			response.setSide(request.getSide());

			BigDecimal amount = msg.getCcy1Amount();
			BigDecimal rate = msg.getRate();

			response.setAmount(amount);
			// The counter amount is the ticket's amount times the ticket's rate, e.g. 1000 × 7.1
			// gives 7100.0, since BigDecimal adds the scales 0 and 1. A null amount or rate throws
			// here and is rethrown below.
			response.setCounterAmount(amount.multiply(rate));// 乘积 counterAmount
			response.setRate(rate);// Rate是CSG返回， 不是用客户端的
			response.setTradeDate(tradeDate);// TradeDate
			response.setCpTradeDate(null);
			response.setValueDate(DateUtil.parseCSGNoDashDate(msg.getValueDate()));

			response.setSuccessFlag(true);
			response.setResponseTime(DateUtil.turnToTimeZoneDate(
					msg.getTimeStamp(), tz));

		} catch (Exception e) {
			log.error("create response info error.", e);
			throw new IllegalStateException("create response info error.", e);
		}

		return response;

	}
	
	/**
	 * 生成错误响应信息
	 * @param request
	 * @param errorCode
	 * @param errorMsg
	 * @return
	 */
	private GwCpTradeResponseInfo generateErrorResponseInfo(
			GwCpTradeRequestInfo request, String errorCode, String errorMsg) {
		GwCpTradeResponseInfo response = new GwCpTradeResponseInfo();
		try {
			// Unlike the success path, cover id, amount and rate are copied from the stored
			// request. No confirm id, value date or counter amount is set.
			response.setCpCoverId(request.getCpCoverId());// corp_coverId
			response.setPriceId(request.getPriceId());
			response.setCounterpartyId(request.getCounterpartyId());
			response.setCurrencyPair(request.getCurrencyPair());
			response.setSide(request.getSide());
			response.setAmount(request.getAmount());// from client
			response.setRate(request.getRate());// from client

			response.setSuccessFlag(false);
			response.setErrorCode(errorCode);
			response.setErrorMsg(errorMsg);

			response.setResponseTime(DateHelper.getTodaysDate());

		} catch (Exception e) {
			// Any failure, including a null request, yields a null response, which the callers
			// pass on unchanged to mail and send.
			log.error("create response info error.", e);
			response = null;
		}
		return response;
	}

}
