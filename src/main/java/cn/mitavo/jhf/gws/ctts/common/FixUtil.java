package cn.mitavo.jhf.gws.ctts.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.ctts.CTTSConnector;
import cn.mitavo.jhf.gws.ctts.CTTSService;
import cn.mitavo.jhf.gws.ctts.message.Execution;
import cn.mitavo.jhf.gws.ctts.message.Message;
import cn.mitavo.jhf.gws.ctts.message.MessageType;
import cn.mitavo.jhf.gws.ctts.message.Order;
import cn.mitavo.jhf.gws.ctts.message.Resend;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;

import org.apache.commons.logging.Log;

/**
 * CTTS 交易工具: request check, trade responses to the FX side, and the Order / Resend messages
 * sent on the order session.
 */
public class FixUtil {

	private static Log log = LogUtil.getLog(FixUtil.class);

	/**
	 * Sends the error response itself when CTTS is not open (1001) or the check fails (1005);
	 * the caller only uses the boolean.
	 */
	public static boolean check(GwCpTradeRequestInfo tradeRequest) {
		GwCpTradeResponseInfo tradeResponse = null;
		try {
			if (!CTTSMessageKeeper.isConnectOn()) {
				tradeResponse = generateErrorResponseInfo(tradeRequest, "1001",
						GwCPErrorConstant.getErrorMsg("1001"));
				log.info("[Trade Request Error]=" + tradeResponse.toString());
				MailUtil.sendTradeResponseSysMail("GW-CTTS1501", tradeResponse);
				sendResponseInfo(tradeResponse);
			}
		} catch (Exception e) {
			tradeResponse = generateErrorResponseInfo(tradeRequest, "1005",
					GwCPErrorConstant.getErrorMsg("1005"));
			log.error("Unknown Exception", e);
			sendResponseInfo(tradeResponse);
			MailUtil.sendTradeResponseSysMail("GW-CTTS1501", tradeResponse);
		}
		return CTTSMessageKeeper.isConnectOn();
	}

	public static GwCpTradeResponseInfo generateErrorResponseInfo(GwCpTradeRequestInfo request,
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
			log.error("create error response info error.", e);
			response = null;
		}
		return response;
	}

	/**
	 * 发送消息到交易返回Topic
	 */
	public static void sendResponseInfo(GwCpTradeResponseInfo tradeResponse) {
		FXTradeSender sender = CTTSService.getInstance().getTradeResponseSender();
		try {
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
	 * 新订单: OrderID is the cover id, so the execution is matched back to the request by it.
	 * Side 1 is buy ("1"), any other side sell ("2").
	 */
	public static Order genNewOrder(GwCpTradeRequestInfo tradeRequest) {
		Order order = new Order();
		String pair = tradeRequest.getCurrencyPair();
		order.setOrderId(tradeRequest.getCpCoverId());
		order.setBaseCurrency(pair.substring(0, 3));
		order.setSettleCurrency(pair.substring(4, 7));
		order.setSide(tradeRequest.getSide() == 1 ? "1" : "2");
		order.setPrice(tradeRequest.getRate().toPlainString());
		order.setAmount(tradeRequest.getAmount().toPlainString());
		// no slippage, limit order at the price
		order.setSlipPage("0");
		order.setOrderType("1");
		return order;
	}

	/**
	 * Order and Resend go on the order session.
	 */
	public static void sendOrderMessage(Message message) throws IOException {
		CTTSConnector.getOrderSession().sendMessage(message);
	}

	/**
	 * 生成正常的交易返回: the executed price and amount of the CTTS execution.
	 */
	public static GwCpTradeResponseInfo generateNormalResponseInfo(GwCpTradeRequestInfo request,
			Execution msg) throws Exception {
		GwCpTradeResponseInfo response = new GwCpTradeResponseInfo();
		String tradeDate = request.getTradeDate();
		if (tradeDate == null || "".equals(tradeDate)) {
			tradeDate = ServiceFactory.getCoreService().getFrontDate();
		}
		BigDecimal amount = new BigDecimal(msg.getExecutionAmount());
		BigDecimal rate = new BigDecimal(msg.getExecutionPrice());
		response.setCpCoverId(request.getCpCoverId());
		response.setPriceId(request.getPriceId());
		response.setCounterpartyId(request.getCounterpartyId());
		response.setCpConfirmId(msg.getExecutionCode());
		response.setCurrencyPair(request.getCurrencyPair());
		response.setSide(request.getSide());
		response.setAmount(amount);
		response.setCounterAmount(amount.multiply(rate));
		response.setRate(rate);
		response.setTradeDate(tradeDate);
		response.setValueDate(msg.getSettleDate());
		response.setSuccessFlag(true);
		response.setResponseTime(msg.getExecutionTime());
		return response;
	}

	/**
	 * A resent execution as a trade response, to be stored in JhfCpAutobahnExecution; the order
	 * id goes to the trade comment (client reference).
	 */
	public static GwCpTradeResponseInfo genFetchOrderInfo(Execution msg) throws ParseException {
		GwCpTradeResponseInfo response = new GwCpTradeResponseInfo();
		BigDecimal amount = new BigDecimal(msg.getExecutionAmount());
		BigDecimal rate = new BigDecimal(msg.getExecutionPrice());
		response.setCpConfirmId(msg.getExecutionCode());
		response.setCounterpartyId(CTTSProperty.COUNTERPARTY_ID);
		response.setCurrencyPair(msg.getBaseCurrency() + "/" + msg.getSettleCurrency());
		response.setSide("1".equals(msg.getSide()) ? 1 : -1);
		response.setAmount(amount);
		response.setCounterAmount(amount.multiply(rate));
		response.setRate(rate);
		response.setValueDate(msg.getSettleDate());
		response.setSuccessFlag(true);
		response.setResponseTime(msg.getExecutionTime());
		response.setTradeComment(msg.getOrderId());
		return response;
	}

	/**
	 * Resend of the executions from start to end (empty end: up to the newest).
	 */
	public static Resend genFetchOrder(String start, String end) {
		Resend resend = new Resend();
		resend.setResendStartSeq(start);
		resend.setResendEndSeq(end);
		resend.setResendMsgeType(String.valueOf(MessageType.EXCUTION));
		return resend;
	}
}
