/*
 * Handles gateway quote requests taken off an asynchronous queue. dealItem rejects a request with
 * error 1001 when the session manager is inactive; otherwise sendRFQ turns it into a FIX quote
 * request (35=R) on the price session. A request that is sent is cached under its time-quote id,
 * and an RFQTaskCheck is scheduled after TQ_TIMEOUT. RFQDo separately builds a quote response from
 * the newest cached rate message for the currency pair, filling the ask or bid leg by side.
 * Failures become error responses from generateErrorResponseInfo and are reported by a GW-BC1304
 * system mail.
 */
package cn.mitavo.jhf.gws.bc.callback;

import cn.mitavo.jhf.core.bo.enums.SideEnum;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bc.BCService;
import cn.mitavo.jhf.gws.bc.common.BCProperty;
import cn.mitavo.jhf.gws.bc.common.CacheContainer;
import cn.mitavo.jhf.gws.bc.common.TaskContainer;
import cn.mitavo.jhf.gws.bc.cpop.SessionManager;
import cn.mitavo.jhf.gws.bc.fxop.RFQTaskCheck;
import cn.mitavo.jhf.gws.bc.util.DateHelpers;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTQSender;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;

import com.melnebex.fix.message.Field;
import com.melnebex.fix.message.Message;
import com.melnebex.fix.message.MessageFields;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;


public class BCFXRFQQuoteCallback extends AsynchCallback {
	/**
	 * Singleton cache that RFQDo uses to read the per-currency-pair rate map; sendRFQ calls
	 * CacheContainer.getInstance directly instead of using this field.
	 */
	private CacheContainer cacheContainer_;

	private static Log log = LogUtil.getLog(BCFXRFQQuoteCallback.class);
	/**
	 * Data log named CpTQRequest; sendRFQ writes the text of every quote request it builds here,
	 * whether or not the session accepted the send.
	 */
	private GWDataLogger requestLog;

	public BCFXRFQQuoteCallback(int queueSize) {
		super(queueSize);

		cacheContainer_ = CacheContainer.getInstance();

		requestLog = GWDataLogger.getInstance("CpTQRequest");

	}

	/**
	 * Receives each queued item, which must be a GwQuoteRequestInfo or the cast throws. Only the
	 * inactive-session case answers here, with 1001 and a mail; on the normal path no response is
	 * sent from this method.
	 */
	public void dealItem(Object object) {
		log.debug("==BCFXRFQQuoteCallback#dealItem Begin...==");
		GwQuoteRequestInfo requestInfo = null;
		GwQuoteResponseInfo responseInfo = null;
		requestInfo = (GwQuoteRequestInfo) object;

		if ((SessionManager.getSessionStateInstance()).getSessionManagerActive() == false) {
			responseInfo = generateErrorResponseInfo(requestInfo, "1001",
					GwCPErrorConstant.getErrorMsg("1001"));
			sendSysMail("GW-BC1304", responseInfo);
			try {
				FXTQSender responseSender = BCService.getInstance().getQuoteResponseSender();
				// Locking on the sender object serialises sendTQ with any other code that locks
				// the same sender instance.
				synchronized (responseSender) {
					responseSender.sendTQ(responseInfo);
				}
			} catch (JMSException e) {
				log.error("JMS Message send Exception", e);
			} catch (FXMessageException e) {
				log.error("MessageFormat Error", e);
			}
			log.debug("==BCFXRFQQuoteCallback#dealItem End==");
			return;
		}


		
		sendRFQ(requestInfo);
		
	}

	/**
	 * Any exception while building, sending or logging is logged at info level and swallowed, so
	 * no error response or mail follows a failure here.
	 */
	private void sendRFQ(GwQuoteRequestInfo requestInfo)  
	{
		try {
			// FIX quote request (35=R) for a spot FX quote
			Message request = new Message();
			MessageFields fields = new MessageFields();
			fields.add(new Field("35", "R"));
			fields.add(new Field("167", "FOR"));
			fields.add(new Field("40", "C"));
			fields.add(new Field("131", requestInfo.getTimeQuoteId()));
			fields.add(new Field("146", "1"));
			fields.add(new Field("55", requestInfo.getCurrencyPair()));
			// Tag 15 is the first three characters of the pair, e.g. USDJPY gives USD; a pair
			// shorter than three characters throws and ends in the catch below.
			fields.add(new Field("15", (requestInfo.getCurrencyPair()
					.substring(0, 3))));
			fields.add(new Field("38", requestInfo.getAmount().toString()));
			fields.add(new Field("64", "SP"));
			fields.add(new Field("60", DateHelpers.getUTCTime()));
			fields.add(new Field("56", BCProperty.PRICE_TargetCompID));
			fields.add(new Field("49", BCProperty.PRICE_SenderCompID));

			request.setFieldObjects(fields);
			// The session key is the price session's sender~target. Only when sendMessage reports
			// success is the request cached and the timeout task scheduled, so a failed send
			// leaves no cache entry and no task.
			if (SessionManager.getSessionStateInstance().sendMessage(
					BCProperty.PRICE_SenderCompID + "~"
							+ BCProperty.PRICE_TargetCompID,
					request)) {
				CacheContainer.getInstance().putElement(
						requestInfo.getTimeQuoteId(), requestInfo);
				TaskContainer.getInstance().addTask(
						new RFQTaskCheck(requestInfo.getTimeQuoteId()),
						new Long(BCProperty.TQ_TIMEOUT).longValue());
			}
			requestLog.write(request.toString(1));
		} catch (Exception ee) {
			log.info(ee);
		}

	}
	/**
	 * Errors 1007 (nothing cached yet, or no rate cache for the pair), 1002 (the response could not
	 * be built) and 1005 (anything else) each return an error response and send a mail.
	 */
	public GwQuoteResponseInfo RFQDo(GwQuoteRequestInfo requestInfo) 
	{
		GwQuoteResponseInfo responseInfo =new GwQuoteResponseInfo();
        try
        {
                // The rate map holds one CountLimitCache per currency pair; getNew supplies its
                // newest entry, which must be a FIX Message or the cast below throws into the 1005
                // branch.
                CountLimitCache map = (CountLimitCache) cacheContainer_
                                .getRateMap().get(requestInfo.getCurrencyPair());

                Object ob = map == null ? null : map.getNew();
                if (ob == null) {
                        responseInfo = generateErrorResponseInfo(requestInfo, "1007",
                                        GwCPErrorConstant.getErrorMsg("1007"));
                        log.warn("cancel return price[no quotes]="
                                        + responseInfo.toString());
                        
                        sendSysMail("GW-BC1304", responseInfo);
                        return responseInfo; 
                }

                Message mess = null;
                mess = (Message) ob;
                String side=null;
                // Any side value other than the buy or sell codes leaves side null;
                // generateNormalResponseInfo then fails on it and returns null, so the request is
                // answered with 1002.
                if (requestInfo.getSide() == SideEnum.SIDE_BUY.getValue()) {
                        side = "BUY";
                } else if (requestInfo.getSide()==SideEnum.SIDE_SELL.getValue()) 
                {
                        side = "SELL";
                }
                responseInfo = generateNormalResponseInfo(requestInfo, mess, side);
                // Turning a null result into FXMessageException sends it through the same 1002
                // path as a message-format error.
                if (responseInfo == null) {
                        throw new FXMessageException(
                                        "Generate Normal ResponseInfo Error");
                }
        } catch (FXMessageException fe) {
                responseInfo = generateErrorResponseInfo(requestInfo, "1002",
                                GwCPErrorConstant.getErrorMsg("1002"));
                log.error("MessageFormat Error", fe);
                sendSysMail("GW-BC1304", responseInfo);
        } catch (Exception e) {
                responseInfo = generateErrorResponseInfo(requestInfo, "1005",
                                GwCPErrorConstant.getErrorMsg("1005"));
                log.error("Unknown Exception", e);
                sendSysMail("GW-BC1304", responseInfo);
        }

        return responseInfo ;
}

	/**
	 * Copies the request's quote id, counterparty, pair, side and amount into a failed response
	 * with the given code and message. If any of these calls throws, it logs the error and returns
	 * null.
	 */
	private GwQuoteResponseInfo generateErrorResponseInfo(GwQuoteRequestInfo request,
					String errorId, String errorDscr) {
		GwQuoteResponseInfo responseInfo = new GwQuoteResponseInfo();
		try 
		{
			responseInfo.setTimeQuoteId(request.getTimeQuoteId());
			responseInfo.setCounterpartyId(request.getCounterpartyId());
			responseInfo.setCurrencyPair(request.getCurrencyPair());
			responseInfo.setSide(request.getSide());
			responseInfo.setAmount(request.getAmount());
			responseInfo.setSuccessFlag(false);
			responseInfo.setErrorCode(errorId);
			responseInfo.setErrorMsg(errorDscr);
			responseInfo.setMessageTime(DateHelper.getTodaysDate());
		} 
		catch (Exception e) 
		{
			log.error("create response info error.", e);
			responseInfo = null;
		}
		return responseInfo;
	}

	/**
	 * Fills the ask leg from tags 117 and 133 unless side is SELL, and the bid leg from 117 and
	 * 132 unless side is BUY, so BUY yields only ask data and SELL only bid data. The counter
	 * amount is rate times requested amount, e.g. ask 1.2345 and amount 1000 give 1234.5000. A
	 * missing or non-numeric tag, or a null side, is logged and gives null.
	 */
	private GwQuoteResponseInfo generateNormalResponseInfo(
					GwQuoteRequestInfo request,
					Message mess, String side)
	 {



		GwQuoteResponseInfo responseInfo = new GwQuoteResponseInfo();

		try 
		{
			
			if (!side.equalsIgnoreCase("SELL"))
			{
				BigDecimal tempPrice;
				responseInfo.setAskPriceId(mess.getStringFieldValue("117"));
				tempPrice = new BigDecimal(mess.getStringFieldValue("133"));
				responseInfo.setAskRate(tempPrice);
				responseInfo.setCounterAmountAsk(tempPrice.multiply(request.getAmount()));
				responseInfo.setAskTradable(true);
				
				// The value date is taken from tag 64 of the cached quote message, not from the
				// request.
				responseInfo.setValueDate_(mess.getStringFieldValue("64"));
				
			}

			if (!side.equalsIgnoreCase("BUY"))
			{



				BigDecimal tempPrice;
				responseInfo.setBidPriceId(mess.getStringFieldValue("117"));
				tempPrice = new BigDecimal(mess.getStringFieldValue("132"));
				responseInfo.setBidRate(tempPrice);
				responseInfo.setCounterAmountBid(tempPrice.multiply(request.getAmount()));
				responseInfo.setBidTradable(true);

				responseInfo.setValueDate_(mess.getStringFieldValue("64"));

			}

			responseInfo.setTimeQuoteId(request.getTimeQuoteId());
			responseInfo.setCounterpartyId(request.getCounterpartyId());
			responseInfo.setCurrencyPair(request.getCurrencyPair());
			responseInfo.setSide(request.getSide());
			responseInfo.setAmount(request.getAmount());

			responseInfo.setSuccessFlag(true);

			// Trade date is the core service's front date, while message time is the current date
			// and time.
			responseInfo.setTradeDate((ServiceFactory.getCoreService()).getFrontDate());
			responseInfo.setMessageTime(DateHelper.getTodaysDate());

		} catch (Exception e) {
			log.error("create response info error.", e);
			responseInfo = null;
		}

		return responseInfo;
	}
	
	
	/**
	 * Only mail ID GW-BC1304 is handled; any other ID sends nothing. info and its amount must be
	 * non-null, since both are dereferenced.
	 */
	private void sendSysMail(String mailID, GwQuoteResponseInfo info) {
		String messageTime = DateHelper.formatYmdHms(DateHelper
				.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();
		if (mailID.equals("GW-BC1304")) {
			paramters.put("Reason", info.getErrorMsg());
			paramters.put("TimeQuoteId", info.getTimeQuoteId());
			paramters.put("CurrencyPair", info.getCurrencyPair());
			paramters.put("TradeAmount", info.getAmount().toString());
			paramters.put("TradeTime", messageTime);
			SysMailService.sendMail(mailID, paramters);
		}
	}
}
