/*
 * Answers swap quote requests from cached counterparty quotes and sends each answer back to the
 * requester over JMS. dealItem passes each request to SwapDo. SwapDo checks the API connection,
 * takes the newest cached Quotes for the request's currency pair and maps the side to a buy leg, a
 * sell leg or both. generateNormalResponseInfo then fills rates, amounts, points and dates from
 * that quote. Failure paths build an error reply through generateErrorResponseInfo, using a code
 * and a message looked up in GwCPErrorConstant, and mail it as GW-DB1107. The only shared state is
 * the DBAPIControlData singleton, which supplies the connection status and the per-pair quote
 * caches.
 */
package cn.mitavo.jhf.gws.db.callback;

import cn.mitavo.jhf.core.bo.enums.SideEnum;
import cn.mitavo.jhf.core.jms.bean.GwSwapRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwSwapResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXSwapTQSender;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;
import cn.mitavo.jhf.gws.common.util.Round;
import cn.mitavo.jhf.gws.db.DBAPIControlData;
import cn.mitavo.jhf.gws.db.DBService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;

/**
 * DB的远期掉期报价处理类
 * 
 *
 */
public class DBFXSwapQuoteCallback extends AsynchCallback {
	/**
	 * Source of the connection flag and of the per-currency-pair swap quote caches, fetched once
	 * from the DBAPIControlData singleton in the constructor.
	 */
	private DBAPIControlData apiControlData = null;
	private static Log log = LogUtil.getLog(DBFXSwapQuoteCallback.class);
	
	/**
	 * 构造函数
	 * @param count int 线程数
	 */
	public DBFXSwapQuoteCallback(int count) {
		super(count);
		apiControlData = DBAPIControlData.getInstance();
	}

	/**
	 * 具体操作方法
	 * @param workItem Object
	 */
	public void dealItem(Object workItem) {
		// SwapDo maps its failures to error responses, so a reply is sent for errors as well as
		// for quotes. JMS and message-format failures during the send are only logged, so in that
		// case the requester gets nothing and the worker moves on.
		log.debug("==DBFXRFQQuoteCallback#dealItem Begin...==");		
		//接收掉期询价请求，根据缓存的报价生成应答
		GwSwapRequestInfo quoteRequest = (GwSwapRequestInfo) workItem;
		//初始化报价应答对象
		GwSwapResponseInfo quoteResponse = SwapDo(quoteRequest);		
			try {	
				FXSwapTQSender sender = DBService.getInstance().getSwapQuoteResponseSender();
				// The sender comes from the DBService singleton; locking it keeps worker threads
				// from sending through it at the same time.
				synchronized (sender) 
				{
					//发送报价应答到用户界面
					sender.sendTQ(quoteResponse);
				}
			} catch (JMSException e) {
				log.error("JMS Message send Exception",e);
			} catch (FXMessageException e) {
				log.error("MessageFormat Error",e);
			}		
		
		log.debug("==DBFXRFQQuoteCallback#dealItem End==");		
	}
	 
	/**
	 *处理掉期询价请求
	 * @param quoteRequest 报价询价请求对象
	 * @return GwSwapResponseInfo 返回报价响应消息对象
	 */
	private GwSwapResponseInfo SwapDo(GwSwapRequestInfo quoteRequest)
	{
		// Placeholder only; every path below replaces it with a built reply.
		GwSwapResponseInfo quoteResponse = new GwSwapResponseInfo();		
		try
		{
			//判断api连接状态
			if(!apiControlData.isConnectOn())
			{
				// Code 1001 when the API connection is down: no cache is read, and the error reply
				// is also mailed.
				quoteResponse = generateErrorResponseInfo(quoteRequest, "1001", GwCPErrorConstant.getErrorMsg("1001"));
				sendSysMail("GW-DB1107", quoteResponse);
				return quoteResponse;								
			}
			// The cache is keyed by the request's currency pair exactly as given, for example
			// "USDJPY".
			CountLimitCache quotesList = (CountLimitCache) apiControlData.getRateSwapMap().get(quoteRequest.getCurrencyPair());
			
			// getNew yields the newest cached entry for the pair; null means nothing is cached
			// yet, which is answered with code 1007 and mailed.
			Object ob = quotesList.getNew();					
			 if(ob == null){	
				 //如果没有报价信息，则直接报异常信息
				 quoteResponse = generateErrorResponseInfo(quoteRequest, "1007", GwCPErrorConstant.getErrorMsg("1007"));						
				 log.warn("cancel return price[no swap quotes]=" + quoteResponse.toString());
				 sendSysMail("GW-DB1107", quoteResponse);
				 return quoteResponse;
			 }							
			 Quotes quotes = (Quotes) ob;					 
			 String side = null;
			 // Buy maps to the "B" leg and sell to "S". Any other side value maps to "BS", which
			 // prices both legs.
			 if (quoteRequest.getSide() == SideEnum.SIDE_BUY.getValue()) {
					side = "B";
			 } else if (quoteRequest.getSide() == SideEnum.SIDE_SELL.getValue()) {
					side = "S";
			 }
			 else{
				side = "BS";
			}
			// A null here means generateNormalResponseInfo caught an exception. It is rethrown as
			// FXMessageException so the catch below answers with code 1002. For example, a pair
			// shorter than three characters fails in substring and ends here.
			quoteResponse =  generateNormalResponseInfo(quoteRequest, quotes, side);
			if(quoteResponse == null){
				throw new FXMessageException("Generate Normal ResponseInfo Error");
			}
		}
		catch(FXMessageException e)
		{
			quoteResponse = generateErrorResponseInfo(quoteRequest, "1002", GwCPErrorConstant.getErrorMsg("1002"));
			log.error("MessageFormat Error",e);
			sendSysMail("GW-DB1107", quoteResponse);		
		}
		catch (Exception e) {
			// Other failures, such as a cached item that is not a Quotes, answer with code 1005
			// and are mailed.
			quoteResponse = generateErrorResponseInfo(quoteRequest, "1005", GwCPErrorConstant.getErrorMsg("1005"));
			log.error("Unknown Exception",e);
			sendSysMail("GW-DB1107", quoteResponse);
		}
		return quoteResponse;
	}
	
	
	/**
	 *设置错误应答消息
	 * @param request 掉期询价请求消息
	 * @param errorCode 错误码	
	 * @param errorMsg 错误信息
	 * @return 掉期询价响应对象
	 */
	private GwSwapResponseInfo generateErrorResponseInfo (GwSwapRequestInfo request, 
			String errorCode, String errorMsg)
	{
		// Copies the request's identity into a failed reply. Both near and far amounts take the
		// requested amount because no quote was made. If any getter or setter throws, null is
		// returned.
		GwSwapResponseInfo response = new GwSwapResponseInfo();
		try{		
			response.setTimequoteId(request.getTimequoteId());
			response.setCounterpartyId(request.getCounterpartyId());
			response.setCurrencyPair(request.getCurrencyPair());
			response.setSide(request.getSide());
			
			response.setNearAmount(request.getAmount());
			response.setFarAmount(request.getAmount());
			response.setSuccessflag(false);
			response.setErrorcode(errorCode);
			response.setErrormsg(errorMsg);
			response.setMessageTime(DateHelper.getTodaysDate());
		}catch (Exception ex) {
			log.error("create response info error.", ex);
			response = null;
		}
		return response;		
	}
	
	/**
	 * 设置正常应答消息
	 * @param request 掉期询价请求消息
	 * @param quotes 报价response消息
	 * @param side 买卖方向标准
	 * @return GwSwapResponseInfo 掉期询价响应对象
	 */
	private GwSwapResponseInfo generateNormalResponseInfo(GwSwapRequestInfo request, Quotes quotes, String side){
	    
		// Each requested leg is priced by quotes.getSwapQuote with the same amount for near and
		// far, and with the base currency, the first three characters of the pair ("USDJPY" gives
		// "USD"). A leg that is not tradable or not valid abandons the whole reply with code 1007,
		// even if the other leg was already priced. Any exception returns null.
		GwSwapResponseInfo response = new GwSwapResponseInfo();
		try{
			//买卖方向
			if (!side.equalsIgnoreCase("S")) 
			{
				// The "B" leg fills the ask side of the reply: the ask price id, taken from the
				// Quotes id, and the ask tradable flag.
				double amount = request.getAmount().doubleValue();
				Quote quote = quotes.getSwapQuote("B", "T", "SPOT", request.getCurrencyPair().substring(0,3), amount,amount);
										
				 if (!quote.isTradable() || !quote.isValid()){
						//如果没有报价信息，则直接报异常信息
					 response = generateErrorResponseInfo(request, "1007", GwCPErrorConstant.getErrorMsg("1007"));					 					 						
						
					 log.warn("cancel return price[no swap quotes]=" + response.toString());
					 sendSysMail("GW-DB1107", response);
						
					return response;
				}								
				response.setAskPriceId(quotes.getId());
				
				// String.valueOf hands BigDecimal the double's short decimal form, so 0.1 stays
				// 0.1 instead of its full binary expansion. The value is then rounded to the
				// Quotes' outright price decimals.
				BigDecimal nearPrice = Round.round(
						new BigDecimal(String.valueOf(quote.getNearRate())),quotes.getOutrightPriceDecimals());
				BigDecimal farPrice = Round.round(
						new BigDecimal(String.valueOf(quote.getFarRate())),quotes.getOutrightPriceDecimals());
				
				response.setNearRate(nearPrice);
				response.setFarRate(farPrice);
				
				response.setNearAmount(new BigDecimal(String.valueOf(quote.getNearAmount())));
				response.setFarAmount(new BigDecimal(String.valueOf(quote.getFarAmount())));
				response.setNearForwardPoints(new BigDecimal(String.valueOf(quote.getNearForwardPoints())));
				response.setFarForwardPoints(new BigDecimal(String.valueOf(quote.getFarForwardPoints())));
				response.setSwapPoints(new BigDecimal(String.valueOf(quote.getSwapPoints())));
				response.setNearDate(quote.getNearDate());
				response.setFarrDate(quote.getFarDate());
				response.setAskTradable(true);
			}
			
			// The "S" leg fills the bid side. On "BS" it runs second, so the shared near and far
			// rate, amount, point and date fields end up holding the sell leg's values, while both
			// price ids and both tradable flags stay set.
			if (!side.equalsIgnoreCase("B")) {
				
				double amount = request.getAmount().doubleValue();
				Quote quote = quotes.getSwapQuote("S", "T", "SPOT", request.getCurrencyPair().substring(0,3), amount,amount);
										
				 if (!quote.isTradable() || !quote.isValid()){
						//如果没有报价信息，则直接报异常信息
					 response = generateErrorResponseInfo(request, "1007", GwCPErrorConstant.getErrorMsg("1007"));					 					 						
						
					 log.warn("cancel return price[no swap quotes]=" + response.toString());
					 sendSysMail("GW-DB1107", response);
						
					return response;
				}								
				response.setBidPriceId(quotes.getId());
				
				BigDecimal nearPrice = Round.round(
						new BigDecimal(String.valueOf(quote.getNearRate())),quotes.getOutrightPriceDecimals());
				BigDecimal farPrice = Round.round(
						new BigDecimal(String.valueOf(quote.getFarRate())),quotes.getOutrightPriceDecimals());
				
				response.setNearRate(nearPrice);
				response.setFarRate(farPrice);
				
				response.setNearAmount(new BigDecimal(String.valueOf(quote.getNearAmount())));
				response.setFarAmount(new BigDecimal(String.valueOf(quote.getFarAmount())));
				response.setNearForwardPoints(new BigDecimal(String.valueOf(quote.getNearForwardPoints())));
				response.setFarForwardPoints(new BigDecimal(String.valueOf(quote.getFarForwardPoints())));
				response.setSwapPoints(new BigDecimal(String.valueOf(quote.getSwapPoints())));
				response.setNearDate(quote.getNearDate());
				response.setFarrDate(quote.getFarDate());
				response.setBidTradable(true);
			}					
			
				
											
			// Identity fields, the success flag and the trade date (the core service's front date)
			// are set only after every requested leg has been priced.
			response.setTimequoteId(request.getTimequoteId());
			response.setCounterpartyId(request.getCounterpartyId());
			response.setCurrencyPair(request.getCurrencyPair());
			response.setSide(request.getSide());

			response.setSuccessflag(true);
			response.setTradedate(ServiceFactory.getCoreService().getFrontDate());
			response.setMessageTime(DateHelper.getTodaysDate());
		
		}catch (Exception ex) {
			log.error("create response info error.", ex);
			response = null;
		}
		return response;		
	}
	
	/**
	 * 发送系统邮件
	 * @param mailID 邮件ID
	 * @param info 掉期交易询价响应
	 */	
	private void sendSysMail(String mailID,GwSwapResponseInfo info) {
		// Only GW-DB1107 has a parameter set, and only that id sends a mail; other ids send
		// nothing. TradeAmount comes from the near amount, which in error replies is the requested
		// amount.
		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();
		if(mailID.equals("GW-DB1107")){
			paramters.put("Reason", info.getErrormsg());
			paramters.put("TimeQuoteId", info.getTimequoteId());
			paramters.put("CurrencyPair", info.getCurrencyPair());
			paramters.put("TradeAmount", String.valueOf(info.getNearAmount()));
			paramters.put("TradeTime", messageTime);
			SysMailService.sendMail(mailID,paramters);
		}		
	}
	
	
}
