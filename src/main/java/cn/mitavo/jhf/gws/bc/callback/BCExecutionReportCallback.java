/*
 * Handles FIX execution reports from the counterparty. Each report is logged, then matched by
 * ClOrdID (tag 11) to a pending request in CacheContainer's trade table and removed from it. A
 * matched report becomes a GwCpTradeResponseInfo, sent through BCService's trade response sender.
 * ExecType (tag 150) 2 builds a success response from the report's fields; ExecType 8 builds a
 * failure response from the original request and the reject reason. A report with no pending entry
 * is treated as timed out and only logged.
 */
package cn.mitavo.jhf.gws.bc.callback;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bc.BCService;
import cn.mitavo.jhf.gws.bc.common.BCProperty;
import cn.mitavo.jhf.gws.bc.common.CacheContainer;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;

import com.melnebex.fix.exception.MessageException;
import com.melnebex.fix.message.Message;

import java.math.BigDecimal;

import org.apache.commons.logging.Log;

/**
 * 处理执行报告消息并发送交易响应
 */
public class BCExecutionReportCallback extends AsynchCallback {
	
	//交易日志
	private static Log log = LogUtil.getLog(BCExecutionReportCallback.class);

	//交易响应消息记录
	private GWDataLogger responseLog = GWDataLogger.getInstance("CpTradeResponse");
	/**
	 * Passes the same TRADE_COUNT as the trade request callback to AsynchCallback.
	 */
	public BCExecutionReportCallback() {
		super(BCProperty.TRADE_COUNT);
		log.info("Creating BCExecutionReportCallback...");
	}
	
	public void dealItem(Object workItem) {
		GwCpTradeRequestInfo tradeRequest = null;
		Message mess = (Message) workItem;
		// The raw report is written to the response log before any check, so timed-out and
		// unmatched reports are also recorded.
		responseLog.write(mess.toString(1));
		try {
			//判断响应消息是否已经超时
			if (CacheContainer.getInstance().getTradeTable().containsKey(mess.getStringFieldValue("11"))) {
				//根据消息中的原始ClOrdID 在缓存中搜索相应的请求消息
				tradeRequest=(GwCpTradeRequestInfo)CacheContainer.getInstance().getTradeTable().get(mess.getStringFieldValue("11"));
				// 把相应的消息从缓存中删除
				CacheContainer.getInstance().getTradeTable().remove(mess.getStringFieldValue("11"));
				// 是否拒绝标识
				if(mess.getStringFieldValue("150").compareToIgnoreCase("2")==0){
					//return OK
					if(!fetchOKResponse(tradeRequest,mess)){
						//如果生成响应对象失败则抛出异常
						throw new MessageException("Generate trade response  error.");
					}
				}

				// A matched report with an ExecType other than 2 or 8 is still removed from the
				// table, but no response is sent.
				if(mess.getStringFieldValue("150").compareToIgnoreCase("8")==0){
					
					// OrdRejReason (tag 103) is turned into text. For example, 103=6 sends error
					// code "6" with "duplicate ClOrdID supplied", while 4, 7 or any other unlisted
					// value falls to the default text.
					int OrdRejReason = mess.getIntegerFieldValue("103");
					String errorMess = null;
					switch (OrdRejReason) {
						case 0:  errorMess = "NACK"; break;
				        case 1:  errorMess = "invalid message or tag value"; break;
						case 2:  errorMess = "server busy"; break;
						case 3:  errorMess = "trade or credit limit failure"; break;
						case 5:  errorMess = "unknown quote id supplied"; break;
						case 6:  errorMess = "duplicate ClOrdID supplied"; break;
						case 8:  errorMess = "supplied message was stale"; break;
						default: errorMess = "Unknowe errror";    break;
					}
					// The error code is the raw tag 103 string, not the parsed int, so the code is
					// passed on exactly as received.
					if(!fetchNGResponse(tradeRequest,mess.getStringFieldValue("103"),errorMess)){
						//如果生成响应对象失败则抛出异常
						throw new MessageException("Generate trade response  error.");
					}
				}
				
			}else{
				// No entry for this ClOrdID means the request has already left the cache, so the
				// late report gets no response.
				log.info("The ExecutionReport has timeout.:["+mess.toString(1)+"]");
			}
		} catch (MessageException e) {
			// This catches both field-access failures and the exceptions thrown above when a
			// response could not be built; either way the report is only logged.
			log.error("create response info error.",e);
		}
		
	}
	
	/**
	 * 成功的响应
	 * @param request
	 * @param mess
	 * @return
	 */
	private boolean fetchOKResponse(GwCpTradeRequestInfo request,Message mess){
		// Returns false instead of throwing when anything fails, including a missing field or a
		// null sender; dealItem turns that false into a logged MessageException.
		GwCpTradeResponseInfo response =  new GwCpTradeResponseInfo();
		boolean bool = true;
		String tradeDate = null;
		try {
			// A null or empty trade date on the request falls back to the core service's front
			// date.
			if(request.getTradeDate() == null || "".equals(request.getTradeDate())){
				// 获取前台时间
				tradeDate = ServiceFactory.getCoreService().getFrontDate();
			}else{
				tradeDate = request.getTradeDate();
			}
			
			response.setCpCoverId(request.getCpCoverId());
			response.setPriceId(request.getPriceId());
			response.setCounterpartyId(request.getCounterpartyId());
			response.setCpConfirmId(mess.getStringFieldValue("37"));   //bc return
			
			response.setCurrencyPair(request.getCurrencyPair());
			response.setSide(request.getSide());
			// Amounts pass through BigDecimal.toPlainString. For example, "1E+6" becomes
			// "1000000", while "1000000.00" keeps its scale. A missing field becomes the string
			// "null", which throws and makes this method return false.
			response.setAmount(new BigDecimal(String.valueOf(mess.getStringFieldValue("38"))).toPlainString());  //bc return
			// Field 6054 is read through the integer-tag overload, unlike the string tags used
			// elsewhere.
			response.setCounterAmount(new BigDecimal(String.valueOf(mess.getStringFieldValue(6054))).toPlainString());  //bc return
			response.setRate(mess.getStringFieldValue("44"));   //bc return
			response.setTradeDate(tradeDate);
			response.setCpTradeDate(null);
			response.setValueDate(mess.getStringFieldValue("64"));   //bc return
			response.setSuccessFlag(true);
			response.setResponseTime(DateHelper.getTodaysDate());
			
			FXTradeSender sender = BCService.getInstance().getTradeResponseSender();
			// Locks on the shared sender so that reports handled on different threads send one at
			// a time through it.
			synchronized(sender){
				sender.sendTrade(response);
			}
			
		} catch (Exception e) {
			log.error("create response info error.",e);
			bool = false; 
		}
		return bool;
	}
	
	/**
	 * 交易失败的响应
	 * @param request
	 * @param errorCode
	 * @param errorMsg
	 * @return
	 */
	private boolean fetchNGResponse(GwCpTradeRequestInfo request,String errorCode,String errorMsg){
		// Builds the failure response from the original request, since a reject carries no fill.
		// Trade date, value date and confirm ID stay unset.
		GwCpTradeResponseInfo response =  new GwCpTradeResponseInfo();
		boolean bool = true;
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
			FXTradeSender sender = BCService.getInstance().getTradeResponseSender();
			// Uses the same sender lock as fetchOKResponse, so success and failure sends never
			// interleave.
			synchronized(sender){
				sender.sendTrade(response);
			}
		} catch (Exception e) {
			log.error("create response info error.",e);
			bool = false; 
		}
		return bool;
	}

}
