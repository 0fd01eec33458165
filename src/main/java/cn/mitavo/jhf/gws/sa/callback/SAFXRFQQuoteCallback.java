/*
 * Turns RFQ requests from core into counterparty quote requests, one work item at a time on
 * AsynchCallback's worker threads. When the keeper reports no connection, it builds a 1001 error
 * response, mails the administrator and sends the error to core through the shared quote response
 * sender. Otherwise it builds a FIX quote request whose id is the request's time quote id. If the
 * send succeeds, it records the request in the keeper, where SARateCallback later matches the
 * reply by QuoteReqID.
 */
package cn.mitavo.jhf.gws.sa.callback;

import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTQSender;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.sa.SAService;
import cn.mitavo.jhf.gws.sa.common.FixUtil;
import cn.mitavo.jhf.gws.sa.common.MailUtil;
import cn.mitavo.jhf.gws.sa.common.SAMessageKeeper;

import org.apache.commons.logging.Log;

import quickfix.Message;

/**
 * 描述：SAXO RFQ报价请求回调处理类
 */
public class SAFXRFQQuoteCallback extends AsynchCallback {
	
	private SAMessageKeeper messageKeeper = null;
	
	private static Log log = LogUtil.getLog(SAFXRFQQuoteCallback.class);
	
	private GWDataLogger requestLog;
	
	/**
	 * 构造函数
	 * 
	 * @param threads
	 */
	public SAFXRFQQuoteCallback(int threads) {
		super(threads);
		
		messageKeeper = SAService.getInstance().getSAControl();
		// Every outgoing quote request is written to the CpTQRequest log, including requests whose
		// send failed.
		requestLog = GWDataLogger.getInstance("CpTQRequest");
	}

	/**
	 * 处理RFQ_QUOTE报价请求消息
	 * 调对手的FOR Quantities请求消息
	 */
	public void dealItem(Object workItem) {

		log.debug("==GSFXRFQQuoteCallback#dealItem Begin...==");
		
		// The work item must be a GwQuoteRequestInfo, or this cast throws ClassCastException.
		GwQuoteRequestInfo quoteRequest = (GwQuoteRequestInfo)workItem;
		GwQuoteResponseInfo quoteResponse = null;
		if (!messageKeeper.isConnectOn()) {
			// 取得错误消息，并生成错误消息以发给core
			quoteResponse = generateErrorResponseInfo(
					quoteRequest, "1001", GwCPErrorConstant.getErrorMsg("1001"));
			// 给管理员发警告邮件
			MailUtil.sendRFQResponseSysMail("GW-LB1407", quoteResponse);
			
		try {
				// 发给core错误信息
			FXTQSender sender = SAService.getInstance().getQuoteResponseSender();
			// SARateCallback also sends through this sender while holding the same lock, so the
			// lock keeps sends from the two callbacks apart.
			synchronized (sender) {
				sender.sendTQ(quoteResponse);
			}
		} catch (JMSException e) {
			log.error("JMS Message send Exception", e);
		} catch (FXMessageException e) {
			log.error("Message from CP error", e);
		}
			
			log.debug("==GSFXRFQQuoteCallback#dealItem End==");
			return;
		} else {

			// Side mapping: 0 gives '0', 1 gives '1', and any other non-zero value gives '2'. For
			// example, a side of 3 is sent as '2'.
			char side = '0';
			if (quoteRequest.getSide() != 0) {
				
				if (quoteRequest.getSide() == 1)
					side = '1';
				else
					side = '2';
				}
			
			// The time quote id goes out as the request id, and the counterparty returns it as
			// QuoteReqID. That is the key SARateCallback looks up.
			Message quote = FixUtil.genQuoteRequest(quoteRequest.getCurrencyPair(), quoteRequest.getTimeQuoteId(),
					1, 
					quoteRequest.getAmount().doubleValue(), side);

			/* 成功发送报价请求后，保存 */
			if(FixUtil.sendQuoteMessage(quote)){
				// The request is stored only when the send succeeds. Without an entry, a reply to
				// it would go down SARateCallback's streaming-rate path.
				messageKeeper.putRFQRequests(quoteRequest.getTimeQuoteId(), quoteRequest);
			}
			requestLog.write(quote.toString());
		}
	}

	/**
	 * 生成发给CORE的Response INFO BEAN（错误信息）
	 * 
	 * @param request
	 * @param errorCode
	 * @param errorMsg
	 * @return
	 */
	private GwQuoteResponseInfo generateErrorResponseInfo(GwQuoteRequestInfo request, String errorCode, String errorMsg) {
		
		// Copies the request's identifying fields and sets the success flag to false. Any
		// exception while filling the bean makes the method return null.
		GwQuoteResponseInfo response = new GwQuoteResponseInfo();
		
		try {
			response.setTimeQuoteId(request.getTimeQuoteId());
			response.setCounterpartyId(request.getCounterpartyId());
			response.setCurrencyPair(request.getCurrencyPair());
			response.setSide(request.getSide());
			response.setAmount(request.getAmount());
			response.setSuccessFlag(false);
			response.setErrorCode(errorCode);
			response.setErrorMsg(errorMsg);
			response.setMessageTime(DateHelper.getTodaysDate());
		
		} catch (Exception e) {
			log.error("create response info error.", e);
			response = null;
		}
		
		return response;
	}

}
