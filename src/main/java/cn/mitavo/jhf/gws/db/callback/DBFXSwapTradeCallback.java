/*
 * Executes swap trades against the counterparty's cached swap quotes and sends the outcome back
 * over JMS. dealItem hands each request to trade. trade checks the API connection, finds the
 * Quotes the request names by price id in the pair's cache, takes the swap quote for the requested
 * side and trades it with the request's cover id. A filled result becomes an OK reply and is
 * acknowledged. Rejections and errors become NG replies built by fetchNGResponse, and an unknown
 * result is mailed and not sent back. Quotes traded and results returned are written to the
 * CpSwapTradeRequest and CpSwapTradeResponse data logs, and failures are mailed as GW-DB1102 or
 * GW-DB1103.
 */
package cn.mitavo.jhf.gws.db.callback;

import cn.mitavo.jhf.core.bo.enums.SideEnum;
import cn.mitavo.jhf.core.jms.bean.GwSwapTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwSwapTradeResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXSwapTradeSender;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.Round;
import cn.mitavo.jhf.gws.db.DBAPIControlData;
import cn.mitavo.jhf.gws.db.DBService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;

/**
 * DB的远期掉期交易处理类
 * 
 *
 */
public class DBFXSwapTradeCallback extends AsynchCallback {

	private DBAPIControlData apiControlData = null;
	private static Log log = LogUtil.getLog(DBFXSwapTradeCallback.class);
	/**
	 * Data log of each quote about to be traded; responseLog next to it records each TradeResult
	 * that comes back.
	 */
	private GWDataLogger requestLog = GWDataLogger.getInstance("CpSwapTradeRequest");
	private GWDataLogger responseLog = GWDataLogger.getInstance("CpSwapTradeResponse");
	
	/**
	 * 构造函数
	 * @param count int 线程数
	 */
	public DBFXSwapTradeCallback(int count) {
		super(count);
		apiControlData = DBAPIControlData.getInstance();
	}

	/**
	 * 具体操作方法
	 * @param workItem Object
	 */
	@Override
	public void dealItem(Object workItem) {
		// When trade returns null, nothing is sent; this is how an unknown outcome (status 3) is
		// kept from the requester. The null test sits inside the lock on the shared sender, which
		// keeps worker threads from sending through it at the same time. Send failures are only
		// logged.
		log.debug("==DBFXSwapTradeCallback#dealItem Begin...==");
			GwSwapTradeRequestInfo tradeRequest = (GwSwapTradeRequestInfo) workItem;
			GwSwapTradeResponseInfo tradeResponse = trade(tradeRequest);
			try {
				FXSwapTradeSender sender = DBService.getInstance().getSwapTradeResponseSender();
				synchronized (sender) {
					if(tradeResponse != null){
						//发送交易结果到用户界面
						sender.sendTrade(tradeResponse);
					}
				}
			} catch (JMSException e) {
				log.error("JMS Message send Exception", e);
			} catch (FXMessageException e) {
				log.error("MessageFormat Error", e);
			}
			log.debug("==DBFXSwapTradeCallback#dealItem End==");
	}

	
	/**
	 * 交易处理业务逻辑
	 * @param tradeRequest 远期掉期交易请求对象
	 * @return GwSwapTradeResponseInfo 远期掉期交易响应对象
	 */
	private GwSwapTradeResponseInfo trade(GwSwapTradeRequestInfo tradeRequest) {
		GwSwapTradeResponseInfo tradeResponse = new GwSwapTradeResponseInfo();
		try {
			//判断api连接状态
			if (!apiControlData.isConnectOn()) 
			{
				// Code 1001: the connection is down, so no quote is looked up, and the failure is
				// mailed as GW-DB1102.
				String errorCode = "1001";			
				tradeResponse = fetchNGResponse(tradeRequest, errorCode,
						GwCPErrorConstant.getErrorMsg(errorCode));
				sendSysMail("GW-DB1102", tradeResponse);
				return tradeResponse;			
			}
			
			//根据报价标识查询报价
			 Quotes tradeQuotes = findTradeQuotes(tradeRequest);						 
			 // Null covers both a price id missing from the cache and any exception in the lookup.
			 // Code 1003 is only logged, not mailed.
			 if(tradeQuotes == null)
			 {
				String errorCode = "1003";						
				tradeResponse = fetchNGResponse(tradeRequest, errorCode,
					GwCPErrorConstant.getErrorMsg(errorCode));			
				log.warn("cancel send message[not found quotes]=" + tradeResponse.toString());
				return tradeResponse;		
			 }		
			 
			 String side = null;
			 // Unlike the quote path, only buy or sell is accepted here. Any other side throws and
			 // reaches the FXMessageException catch with code 1002.
			 if (tradeRequest.getSide() == SideEnum.SIDE_BUY.getValue()) {
						side = "B";
			 } 
			 else if (tradeRequest.getSide() == SideEnum.SIDE_SELL.getValue()) {
						side = "S";
			 }
			 else{
				 throw new FXMessageException("Side is Unknown!");
			 }
			// 执行交易
			double amount = tradeRequest.getAmount().doubleValue();
			// Same arguments as when quoting: the base currency from the first three characters of
			// the pair, and the requested amount for both near and far.
			Quote quote = tradeQuotes.getSwapQuote(side, "T", "SPOT",
					tradeRequest.getCurrencyPair().substring(0, 3), amount, amount);
			requestLog.write(quote.toString());

			// Code 1006 when the leg in that Quotes snapshot is no longer tradable or valid; it is
			// logged but not mailed.
			if(!quote.isTradable() || !quote.isValid())
			{
				String errorCode = "1006";			
				tradeResponse = fetchNGResponse(tradeRequest, errorCode,
						GwCPErrorConstant.getErrorMsg(errorCode));			
				log.info("Rejected message[swap trade Rejected]=" + tradeResponse.toString());				
				return tradeResponse;
			}
			
			// Status 1 is a fill, 2 a rejection carrying the counterparty's own error code and
			// message, and 3 an unknown outcome.
			TradeResult tradeResult = quote.trade(tradeRequest.getCp_cover_id());
			responseLog.write(tradeResult.toString());
			// On a fill, the OK reply is built first and acknowledge follows, even when building
			// the reply failed and returned null.
			if (tradeResult.getStatus() == 1) {
				tradeResponse = fetchOKResponse(tradeRequest, tradeResult, tradeQuotes);
				// 确认本次交易
				tradeResult.acknowledge();
				if (tradeResponse == null) {
					// The trade is filled but no reply could be built, so it is mailed like an
					// unknown outcome and nothing goes back to the requester.
					String errorCode = "1005";
					log.error("Filled trade without reply, cover id=" + tradeRequest.getCp_cover_id());
					sendSysMail("GW-DB1103", fetchNGResponse(tradeRequest, errorCode,
							GwCPErrorConstant.getErrorMsg(errorCode)));
				}
				
			} else if (tradeResult.getStatus() == 2) {
				tradeResponse = fetchNGResponse(tradeRequest, tradeResult
						.getErrorCode(), tradeResult.getErrorMessage());			
				log.info("Rejected message[trade Rejected]=" + tradeResponse.toString());				
			} 
			// 交易结果未知
			else if (tradeResult.getStatus() == 3) {
				// An unknown outcome is mailed as GW-DB1103 with the request details. The response
				// is then set to null so dealItem sends nothing.
				tradeResponse = fetchNGResponse(tradeRequest, tradeResult
						.getErrorCode(), tradeResult.getErrorMessage());	
				log.info("Unknown message returned[trade Unknown]" + tradeResponse.toString());				
				sendSysMail("GW-DB1103", tradeResponse);
				tradeResponse = null;	
			}
		} 
		catch(FxApiException e)
		{
			// FxApiException maps to 1004, FXMessageException to 1002 and anything else to 1005,
			// and each is mailed as GW-DB1102. The narrower catches must stay ahead of the
			// Exception catch, or Java rejects them as unreachable.
			String errorCode = "1004";			
			tradeResponse = fetchNGResponse(tradeRequest, errorCode,
					GwCPErrorConstant.getErrorMsg(errorCode));
			log.error("MessageFormat Error", e);
			sendSysMail("GW-DB1102", tradeResponse);
		}
		catch(FXMessageException e)
		{
			String errorCode = "1002";			
			tradeResponse = fetchNGResponse(tradeRequest, errorCode,
					GwCPErrorConstant.getErrorMsg(errorCode));
			log.error("MessageFormat Error", e);
			sendSysMail("GW-DB1102", tradeResponse);
		}
		catch (Exception e) {
			String errorCode = "1005";			
			tradeResponse = fetchNGResponse(tradeRequest, errorCode,
					GwCPErrorConstant.getErrorMsg(errorCode));
			log.error("Unknown Exception", e);
			sendSysMail("GW-DB1102", tradeResponse);
		}
		return tradeResponse;
	}

	
	/**
	 * 根据货币对和quotesId，查询相应的quotes
	 * @param tradeRequest 交易请求对象
	 * @return Quotes 返回查询到的quotes
	 */
	private Quotes findTradeQuotes(GwSwapTradeRequestInfo tradeRequest){
		// Looks up the pair's CountLimitCache and then the Quotes stored under the request's price
		// id, rather than the newest entry used when quoting. Any exception, such as a failed
		// cast, is logged and turned into null.
		try
		{
			String currencyPair = null;			
			Quotes tradeQuotes = null;
			
			currencyPair = tradeRequest.getCurrencyPair();									

			CountLimitCache quotesList = (CountLimitCache) apiControlData
					.getRateSwapMap().get(currencyPair);						
										
			Quotes quotes = (Quotes)quotesList.get(tradeRequest.getPriceId());
			if(quotes != null ){
				tradeQuotes = quotes;
			}
			return tradeQuotes;
		}
		catch (Exception e) {
			log.error("findTradeQuotes error.", e);
			return null;
		}		
	}
	
	/**
	 * 设置交易应答错误消息
	 * @param request GwSwapTradeRequestInfo 掉期交易请求对象
	 * @param errorCode String 错误码	
	 * @param errorMsg String 错误信息
	 * @return GwSwapTradeResponseInfo 掉期交易响应消息
	 */
	private GwSwapTradeResponseInfo fetchNGResponse(GwSwapTradeRequestInfo request, String errorCode,
			String errorMsg) {
		// The failed reply echoes the request: the requested amount becomes the near left amount
		// and the requested rate the near rate. responsetime is stamped here, and GW-DB1103 mails
		// read it together with side and amount.
		GwSwapTradeResponseInfo response = new GwSwapTradeResponseInfo();
		try
		{
			response.setCp_cover_id(request.getCp_cover_id());
			response.setPriceId(request.getPriceId());
			response.setCounterpartyId(request.getCounterpartyId());
			response.setCurrencyPair(request.getCurrencyPair());
			response.setSide(request.getSide());
			response.setNearLeftAmount(request.getAmount());
			response.setNearRate(request.getRate());
			response.setSuccessflag(false);
			response.setErrorcode(errorCode);
			response.setErrormsg(errorMsg);
			response.setResponsetime(DateHelper.getTodaysDate());
		}catch (Exception ex) {
			log.error("create response info error.", ex);
			response = null;
		}
		return response;
	}

	/**
	 * 设置交易应答正常消息
	 * @param request GwSwapTradeRequestInfo 掉期交易请求对象
	 * @param tradeResult 掉期交易结果
	 * @param quotes 成交所用的报价
	 * @return GwSwapTradeResponseInfo
	 */
	private GwSwapTradeResponseInfo fetchOKResponse(GwSwapTradeRequestInfo request, TradeResult tradeResult,Quotes quotes) {
		// Amounts, swap points and value dates come from the counterparty's TradeResult, not from
		// the request. Rates are converted through String.valueOf and rounded to the outright
		// decimals of the Quotes that were traded. The trade date is the core service's front
		// date, and any exception returns null.
		GwSwapTradeResponseInfo response = new GwSwapTradeResponseInfo();
		try
		{
			String tradeDate = ServiceFactory.getCoreService().getFrontDate();
		
			response.setCp_cover_id(request.getCp_cover_id());
			response.setPriceId(request.getPriceId());
			response.setCounterpartyId(request.getCounterpartyId());
			response.setCpConfirmId(tradeResult.getTradeId());
			response.setCurrencyPair(request.getCurrencyPair());
			response.setSide(request.getSide());
			
			BigDecimal nearPrice = Round.round(
					new BigDecimal(String.valueOf(tradeResult.getNearRate())),quotes.getOutrightPriceDecimals());
			BigDecimal farPrice = Round.round(
					new BigDecimal(String.valueOf(tradeResult.getFarRate())),quotes.getOutrightPriceDecimals());
			
			response.setNearRate(nearPrice);
			response.setFarRate(farPrice);
			response.setNearLeftAmount(new BigDecimal(String.valueOf(tradeResult.getNearLeftAmount())));
			response.setNearRightAmount(new BigDecimal(String.valueOf(tradeResult.getNearRightAmount())));
			response.setFarLeftAmount(new BigDecimal(String.valueOf(tradeResult.getFarLeftAmount())));
			response.setFarRightAmount(new BigDecimal(String.valueOf(tradeResult.getFarRightAmount())));
			response.setSwapPoints(new BigDecimal(String.valueOf(tradeResult.getSwapPoints())));			
			response.setNearDate(tradeResult.getNearValueDate());
			response.setFarrDate(tradeResult.getFarValueDate());
			response.setTradeDate(tradeDate);
			response.setSuccessflag(true);
			response.setResponsetime(DateHelper.getTodaysDate());
		}catch (Exception ex) {
			log.error("create response info error.", ex);
			response = null;
		}
		return response;
	}
	
	/**
	 * 发送系统邮件
	 * @param mailID 邮件ID
	 * @param info 掉期交易响应
	 */	
	private void sendSysMail(String mailID,GwSwapTradeResponseInfo info) {
		// Each mail id selects its own parameter set, and an id outside the listed ones still
		// sends with an empty map. This class calls it only with GW-DB1102 and GW-DB1103.
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();
		if(mailID.equals("GW-DB1101") || mailID.equals("GW-DB1106")){
			paramters.put("Reason", info.getErrormsg());
			paramters.put("MessageTime", messageTime);
		}
		else if(mailID.equals("GW-DB1102")){
			paramters.put("Reason", info.getErrormsg());
			paramters.put("CoverId", info.getCp_cover_id());
			paramters.put("CurrencyPair", info.getCurrencyPair());
			paramters.put("QuotesId", info.getPriceId());
			paramters.put("TradeTime", messageTime);
		}
		else if(mailID.equals("GW-DB1104")){
			paramters.put("CurrencyPair", info.getCurrencyPair());
			paramters.put("PriceID", info.getPriceId());
			paramters.put("ReceivedTime", messageTime);
		}
		else if(mailID.equals("GW-DB1105")){			
			paramters.put("CurrencyPair", info.getCurrencyPair());
			paramters.put("ErrorReason", info.getErrormsg());
			paramters.put("TradeTime", messageTime);
		}
		else if(mailID.equals("GW-DB1108")){			
			paramters.put("reason", info.toString());
		}
		else if(mailID.equals("GW-DB1103")){
			paramters.put("CurrencyPair", info.getCurrencyPair());
			paramters.put("Side", SideEnum.getEnum(info.getSide()).getName());
			paramters.put("Amount", info.getNearLeftAmount().toPlainString());
			paramters.put("requestTime", DateHelper.formatYmdHms(info.getResponsetime()));
			paramters.put("cpCoverId", info.getCp_cover_id());
		}
		SysMailService.sendMail(mailID,paramters);		
	}
}
