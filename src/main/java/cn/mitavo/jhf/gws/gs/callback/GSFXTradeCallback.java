/*
 * Forwards a counterparty trade request to the price provider once the connection is confirmed,
 * and answers failed sends with an error trade response. dealItem first calls check, which returns
 * the connection state. When the connection is down, check itself sends a 1001 response and a
 * GW-GS1202 mail. When connected, the request is converted to a TradeRequest, written to the
 * CpTradeRequest data log, stored in GSMessageKeeper under its sequence number, and only then
 * sent. A JMSException or CPMessageException on that path leads to sendErrorResponse with code
 * 1005.
 */
package cn.mitavo.jhf.gws.gs.callback;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.CPMessageException;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.IDataLogger;
import cn.mitavo.jhf.gws.gs.GSService;
import cn.mitavo.jhf.gws.gs.common.GSMessageKeeper;
import cn.mitavo.jhf.gws.gs.common.GSProperty;

import com.gs.ficc.ete.exchange.generic.datatypes.TradeRequest;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

public class GSFXTradeCallback extends AsynchCallback{
    /**
     * Keeper from GSService.getGSControl. It supplies the connection flag and stores sent requests
     * keyed by sequence number.
     */
    private GSMessageKeeper messageKeeper = null;
    private static Log log = LogUtil.getLog(GSFXTradeCallback.class);
    /**
     * Each request that passes the connection check is written here in its TradeRequest toString
     * form before it is sent.
     */
    private IDataLogger cpRequestLog = GWDataLogger.getInstance("CpTradeRequest");
    public GSFXTradeCallback(int count) {
        super(count);
        messageKeeper = GSService.getInstance().getGSControl();
    }
    /**
     * Only JMSException and CPMessageException are caught. Other exceptions, for example from
     * turnToTradeRequest, leave this method.
     */
    @Override
    public void dealItem(Object workItem) {
        log.debug("==GSFXTradeCallback#dealItem Begin...==");
        GwCpTradeRequestInfo tradeRequest = (GwCpTradeRequestInfo) workItem;
        try{
            if(check(tradeRequest)){
            	TradeRequest trade =turnToTradeRequest(tradeRequest);
            	cpRequestLog.write(trade.toString());
            	// The key is the same sequence-number string used as the trade ID, so the stored
            	// request can be found from the trade ID.
            	messageKeeper.putRequests(tradeRequest.getSeqNo().toString(), tradeRequest);
            	GSService.getInstance().getMsgSender().sendTradeMessage(trade);
            }
        } catch (JMSException e) {
            log.error("JMS Message send Exception",e);
            sendErrorResponse(tradeRequest);
        } catch (CPMessageException e) {
            log.error("Message from CP error",e);
            sendErrorResponse(tradeRequest);
        }
        log.debug("==GSFXTradeCallback#dealItem End==");
    }

    /**
     * The trade request did not go out: it is dropped from the cache and answered with 1005.
     */
    private void sendErrorResponse(GwCpTradeRequestInfo tradeRequest) {
        // The returned request is discarded. The error response is built from the argument
        // instead.
        messageKeeper.getRequests(tradeRequest.getSeqNo().toString());
        try {
            GSService.getInstance().getTradeResponseSender().sendTrade(
                    generateErrorResponseInfo(tradeRequest, "1005", GwCPErrorConstant.getErrorMsg("1005")));
        } catch (Exception e) {
            log.error("Unknown Exception", e);
        }
    }

    /**
     * The return value is the connection state tested above. If
     * a non-JMS exception occurs, only the 1005 mail goes out and no error response is sent.
     */
    private boolean check(GwCpTradeRequestInfo tradeRequest) {
    	// The flag is read once before the try, so the returned value is the state that was acted
    	// on even if the flag changes meanwhile.
    	boolean connected = messageKeeper.isConnectOn();
    	try{
    		
    		//state
	    	if(!connected){
	    		GwCpTradeResponseInfo tradeResponse = generateErrorResponseInfo(tradeRequest,"1001", GwCPErrorConstant.getErrorMsg("1001"));
	    		log.info("[Trade Request Error]="+tradeResponse.toString());
	    		sendSysMail("GW-GS1202", tradeResponse);
	    		GSService.getInstance().getTradeResponseSender().sendTrade(tradeResponse);
	    	}
    	}catch (JMSException e) {
    		// The mail is sent before the response, so a failed send of the 1001 answer still
    		// leaves the mail sent. The failure is only logged.
    		log.error("JMS Message send Exception",e);
        }catch(Exception e){
    		GwCpTradeResponseInfo tradeResponse = generateErrorResponseInfo(tradeRequest,"1005", GwCPErrorConstant.getErrorMsg("1005"));
    		log.error("Unknown Exception",e);
    		sendSysMail("GW-GS1202", tradeResponse);
    	}
        return connected;
    }


	private TradeRequest turnToTradeRequest(GwCpTradeRequestInfo tradeRequest) {
		TradeRequest trade = new TradeRequest();
		trade.setTimestamp(DateHelper.getTodaysDate().getTime());
		// Precondition: the price ID must be a decimal long. Otherwise Long.valueOf throws
		// NumberFormatException, which is not among the exceptions dealItem catches.
		trade.setPriceID(Long.valueOf(tradeRequest.getPriceId()));
		trade.setTradeID(tradeRequest.getSeqNo().toString());
		trade.setLayerID(tradeRequest.getLayerId());
		// Amount and rate become doubles here, so digits beyond double precision are lost.
		trade.setQuantity(tradeRequest.getAmount().doubleValue());
		trade.setPrice(tradeRequest.getRate().doubleValue());
		// Side -1 maps to BUY; every other value maps to SELL.
		trade.setSide(tradeRequest.getSide()==-1?"BUY":"SELL");
		trade.setProductCode(GSProperty.getProductCode(tradeRequest.getCurrencyPair()));
		return trade;
	}

    /**
     * Copies the request's cover id, price id, counterparty, pair, side, amount and rate so the
     * error can be matched to its request. Returns null if filling fails.
     */
    private GwCpTradeResponseInfo generateErrorResponseInfo(GwCpTradeRequestInfo request,String errorCode,String errorMsg){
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
    
    /**
     * Parameters are filled only for GW-GS1202, but sendMail is called for any ID, so another ID
     * goes out with an empty parameter map. TradeTime is the time the mail is built.
     */
    private void sendSysMail(String mailID, GwCpTradeResponseInfo info) {
        String messageTime = DateHelper.formatYmdHms(DateHelper
                .getTodaysDate());
        Map<String, String> paramters = new HashMap<String, String>();
        if (mailID.equals("GW-GS1202")) {
            paramters.put("Reason", info.getErrorMsg());
            paramters.put("CoverId", info.getCpCoverId());
            paramters.put("CurrencyPair", info.getCurrencyPair());
            paramters.put("QuotesId", info.getPriceId());
            paramters.put("TradeTime", messageTime);
        }
        SysMailService.sendMail(mailID, paramters);
    }
}
