/*
 * Processes queued counterparty trade requests against the newest cached rate for their currency
 * pair. dealItem rejects with 1001 when the session manager is inactive. Otherwise it checks the
 * request against the cached quote id and rates with CheckPrice, rejecting with 1006 on a
 * mismatch, and passes an accepted request to sendTradeMessage. That method sends a FIX new order
 * single (35=D) on the trade session and, on success, stores the request in the trade table and
 * schedules a TradeTaskCheck after TRADE_TIMEOUT. Rejections are answered through BCService's
 * trade response sender, and 1001 rejections also raise a GW-BC1303 mail.
 */
package cn.mitavo.jhf.gws.bc.callback;

import cn.mitavo.jhf.core.bo.enums.SideEnum;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bc.BCService;
import cn.mitavo.jhf.gws.bc.common.BCProperty;
import cn.mitavo.jhf.gws.bc.common.CacheContainer;
import cn.mitavo.jhf.gws.bc.common.TaskContainer;
import cn.mitavo.jhf.gws.bc.cpop.SessionManager;
import cn.mitavo.jhf.gws.bc.fxop.TradeTaskCheck;
import cn.mitavo.jhf.gws.bc.util.DateHelpers;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;

import com.melnebex.fix.message.Field;
import com.melnebex.fix.message.Message;
import com.melnebex.fix.message.MessageFields;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;


public class BCFXTradeCallback extends AsynchCallback 
{

    private static Log log = LogUtil.getLog(BCFXTradeCallback.class);
    /**
     * Data log named CpTradeRequest, which receives the text of each order built by
     * sendTradeMessage, sent or not.
     */
    private GWDataLogger requestLog = GWDataLogger.getInstance("CpTradeRequest");

    public BCFXTradeCallback(int queueSize)
    {
        super(queueSize);
        log.info("Creating BCFXTradeCallback...");
    }

    /**
     * A response is sent back only when errorId is set, that is, on rejection. An exception inside
     * the try, such as no cached rate for the pair, is logged and, if errorId is still null,
     * answered with 1005.
     */
    public void dealItem(Object object)
    {
    	log.debug("==BCFXTradeCallback#dealItem Begin...==");
        GwCpTradeRequestInfo tradeRequest = null;
        GwCpTradeResponseInfo tradeResponse = new GwCpTradeResponseInfo();

        String errorId = null;
        tradeRequest =  (GwCpTradeRequestInfo) object;

        if ((SessionManager.getSessionStateInstance()).getSessionManagerActive() == false)
        {
            errorId = "1001";
            tradeResponse = fetchNGResponse(tradeRequest, errorId,GwCPErrorConstant.getErrorMsg(errorId));            
            sendSysMail("GW-BC1303", tradeResponse);
        }        	
        else
        {
	        try {
	
	        	  String currencyPair = tradeRequest.getCurrencyPair();
	        	  CountLimitCache map = (CountLimitCache)CacheContainer.getInstance().getRateMap().get(currencyPair);
	        	  Message mess = null;
	        	  mess = (Message)map.getNew();
	        	  
	        	  // Tag 117 is the current quote id, and tags 133 and 132 are the ask and bid
	        	  // rates; CheckPrice compares these with the request to reject trades on an old
	        	  // price.
	        	  String priceId = mess.getStringFieldValue("117");
	        	  double askRate = mess.getDoubleFieldValue("133");
	        	  double bidRate = mess.getDoubleFieldValue("132");
	        	  
	            
	            if (!CheckPrice.check(tradeRequest, askRate, bidRate, priceId)) 
	            {
	                errorId = "1006";
	                tradeResponse = fetchNGResponse(tradeRequest, errorId,GwCPErrorConstant.getErrorMsg(errorId));
	                // The 1006 rejection is logged and answered but, unlike 1001, raises no mail.
	                log.info("[Trade Request Error-----Price is old]="+ tradeResponse.toString());
	            }
	            else
	            {
	            	// A false result covers a failed session send, an unknown side and any
	            	// exception inside sendTradeMessage; all three are answered as 1001 with a
	            	// mail.
	            	if(!sendTradeMessage(tradeRequest))
		            {
		            	errorId = "1001";
		                tradeResponse = fetchNGResponse(tradeRequest, errorId,GwCPErrorConstant.getErrorMsg(errorId));
		                sendSysMail("GW-BC1303", tradeResponse);
		            }
	            }
	
	        } catch (Exception e) {
	        	log.info(e);
	        	// The null check keeps a rejection already chosen, e.g. 1001 when the mail after a
	        	// failed send throws, instead of overwriting it with 1005.
	        	if (errorId == null)
	        	{
	        		errorId = "1005";
	        		tradeResponse = fetchNGResponse(tradeRequest, errorId,GwCPErrorConstant.getErrorMsg(errorId));
	        	}
	        }
        }

        if(errorId!=null)
        {
            try {
            	FXTradeSender sender = BCService.getInstance().getTradeResponseSender();
                // Locking on the sender object serialises sendTrade with any other code that locks
                // the same instance.
                synchronized(sender)
	            {
                	sender.sendTrade(tradeResponse);
	            }
            	
            } catch (JMSException e) {
                // Send failures are only logged; the rejection does not reach the requester and is
                // not retried.
                log.error("JMS Message send Exception",e);
            } catch (FXMessageException e) {
                log.error("MessageFormat Error",e);
            } 
        }
        
        log.debug("==BCFXTradeCallback#dealItem End==");
        
    }

    
    /**
     * Returns true only when the session accepted the message. The buy and sell codes map to FIX
     * tag 54 values 1 and 2; any other side is logged and returns false before any message is
     * built.
     */
    public boolean sendTradeMessage(GwCpTradeRequestInfo tradeRequest )
    {
    	boolean bResult = false;
    	try {
	    	String tradeID = tradeRequest.getCpCoverId();
	    	Message request = new Message();
	        MessageFields fields = new MessageFields();
	        String side=null;
	        if(tradeRequest.getSide()==SideEnum.SIDE_BUY.getValue())
	        {
	            side="1";
	        }
	        else if (tradeRequest.getSide()==SideEnum.SIDE_SELL.getValue())
	        {
	        	side="2";
	        }
	        else
	        {
	            try {
					throw new FXMessageException("Side is Unknown!");
				} catch (FXMessageException e) {
					log.info(e);
					return bResult;
				}
	        }
	
	        // FIX new order single (35=D) against the quoted price
	        fields.add(new Field("35", "D"));
	        // In FIX, tag 40 value D is the previously-quoted order type; tags 117 and 44 carry
	        // the request's quote id and rate so the order is tied to that quote.
	        fields.add(new Field("40", "D"));
	        fields.add(new Field("167", "FOR"));
	        fields.add(new Field("21", "2"));
	        fields.add(new Field("55", tradeRequest.getCurrencyPair()));
	        fields.add(new Field("15", (tradeRequest.getCurrencyPair()).substring(0, 3)));

	        fields.add(new Field("54", side));
	        fields.add(new Field("64", "SP"));
	        fields.add(new Field("11", tradeID));
	        fields.add(new Field("117", tradeRequest.getPriceId()));
	        fields.add(new Field("38", tradeRequest.getAmount().toString()));
	        fields.add(new Field("44", tradeRequest.getRate().toString()));
	        fields.add(new Field("60", DateHelpers.getUTCTime()));
	        fields.add(new Field("49", BCProperty.TRADE_SenderCompID));
	        fields.add(new Field("56", BCProperty.TRADE_TargetCompID));

	        request.setFieldObjects(fields);
	        // The session key is the trade session's sender~target; the cover id sent as tag 11 is
	        // also the trade table key and the TradeTaskCheck id.
	        bResult = SessionManager.getSessionStateInstance().sendMessage(
	        			BCProperty.TRADE_SenderCompID + "~" + BCProperty.TRADE_TargetCompID, request);
	        if (bResult)
			{
            	CacheContainer.getInstance().getTradeTable().put
            						(tradeID, tradeRequest);
	            TaskContainer.getInstance().addTask(new TradeTaskCheck(tradeID), 
	            								new Long(BCProperty.TRADE_TIMEOUT).longValue());
	        }
	        requestLog.write(request.toString(1));
	    } 
        catch(Exception e)
        {
        	// Exceptions leave bResult false, so dealItem answers them as a 1001 rejection.
        	log.info(e);
        }

        return bResult;
	}

    /**
     * Builds a failed trade response that copies the request's identifying and pricing fields and
     * adds the given code, message and the current time. Returns null if any of these calls
     * throws.
     */
    private GwCpTradeResponseInfo fetchNGResponse(GwCpTradeRequestInfo request, String errorId, String errorDscr) 
    {
    	GwCpTradeResponseInfo responseInfo = new GwCpTradeResponseInfo();
        
        try {
            responseInfo.setCpCoverId(request.getCpCoverId());
            responseInfo.setPriceId(request.getPriceId());
            responseInfo.setCounterpartyId(request.getCounterpartyId());
            responseInfo.setCurrencyPair(request.getCurrencyPair());
            responseInfo.setSide(request.getSide());
            responseInfo.setAmount(request.getAmount());
            responseInfo.setRate(request.getRate());
            responseInfo.setSuccessFlag(false);
            responseInfo.setErrorCode(errorId);
            responseInfo.setErrorMsg(errorDscr);
            responseInfo.setResponseTime(DateHelper.getTodaysDate());
        } 
        catch (Exception e) 
        {
            log.error("create response info error.", e);
            responseInfo = null;
        }
        return responseInfo;
    }

    
    /**
     * Parameters are filled only for GW-BC1303, but sendMail runs for every ID, so any other ID is
     * mailed with an empty parameter map.
     */
    private void sendSysMail(String mailID, GwCpTradeResponseInfo info) {
        String messageTime = DateHelper.formatYmdHms(DateHelper
                        .getTodaysDate());
        Map<String, String> paramters = new HashMap<String, String>();
        if (mailID.equals("GW-BC1303")) {
                paramters.put("Reason", info.getErrorMsg());
                paramters.put("CoverId", info.getCpCoverId());
                paramters.put("CurrencyPair", info.getCurrencyPair());
                paramters.put("QuotesId", info.getPriceId());
                paramters.put("TradeTime", messageTime);
        }
        SysMailService.sendMail(mailID, paramters);
    }
}
