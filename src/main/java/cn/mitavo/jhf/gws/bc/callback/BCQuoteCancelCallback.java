/*
 * Handles a FIX message logged as a quote cancel, keyed by its field 131. If that value is a
 * subscription id in CacheContainer's subscribe table, it logs the pair and, while BCService's
 * subscribe flag is set, schedules a QuoteCancleCheck for the message; the subscription itself is
 * left in place. Otherwise the quote request cached under that id is answered with an unsuccessful
 * response carrying error 1011. That response is mailed, sent through the shared quote response
 * sender, and only then removed from the cache.
 */
package cn.mitavo.jhf.gws.bc.callback;

import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bc.BCService;
import cn.mitavo.jhf.gws.bc.common.BCProperty;
import cn.mitavo.jhf.gws.bc.common.CacheContainer;
import cn.mitavo.jhf.gws.bc.common.TaskContainer;
import cn.mitavo.jhf.gws.bc.fxop.QuoteCancleCheck;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTQSender;

import com.melnebex.fix.exception.MessageException;
import com.melnebex.fix.message.Message;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

public class BCQuoteCancelCallback extends AsynchCallback {
	
	private static Log log = LogUtil.getLog(BCQuoteCancelCallback.class);

	public BCQuoteCancelCallback() {
		super(BCProperty.TRADE_COUNT);
		log.info("Creating BCQuoteCancelCallback ...");
	}

	/**
	 * workItem must be a FIX Message; another type fails the cast before the try block and is not
	 * caught here.
	 */
	public void dealItem(Object workItem) {

		Message mess = (Message) workItem;

		try {
			
			/**
			 * check the fx pair subscribe
			 */

			if(CacheContainer.getInstance().getSubcribeTable().containsValue(mess.getStringFieldValue("131")))
			{
				// Keys are pair names and values are subscription ids; containsValue matched
				// exactly, while this scan compares ignoring case.
				Enumeration<String> keys = CacheContainer.getInstance().getSubcribeTable().keys();
				
				synchronized (this) {
					
					while(keys.hasMoreElements()){
					
						String key = keys.nextElement();
						String id = (String)CacheContainer.getInstance().getSubcribeTable().get(key);
						if(id.compareToIgnoreCase(mess.getStringFieldValue("131"))==0)
						{
							log.info("QuoteCancel :" + key +"--"+id);
							
							// Without the subscribe flag the cancel is only logged; with it,
							// TaskContainer runs a QuoteCancleCheck on this message after
							// BCProperty.QUOTECANCEL_DELAY_TIME.
							if(BCService.getInstance().isSubscribeFlag())
								TaskContainer.getInstance().addTask(new QuoteCancleCheck(mess), BCProperty.QUOTECANCEL_DELAY_TIME);
							
							// Only the first matching pair schedules a check.
							break;
						}
					
					}
					return;
			}
			}
			else
			{

				// This path takes no callback lock, so the check, lookup and removal below are
				// separate cache calls.
				if(!CacheContainer.getInstance().isContainsKey(mess.getStringFieldValue("131")))
				{
					log.info("Quote cancle :" + mess.getStringFieldValue("131"));
					return;
				}
							
				
				// The cached element must be a GwQuoteRequestInfo; generateErrorResponseInfo
				// returns null if copying its fields throws.
				GwQuoteResponseInfo quoteResponse = generateErrorResponseInfo((GwQuoteRequestInfo)CacheContainer
						.getInstance().getElement(mess.getStringFieldValue("131")), "1011",
						GwCPErrorConstant.getErrorMsg("1011"));
				
				log.warn("cancel return price[no quotes]=" + quoteResponse.toString());

				// The mail is sent before the response, so it goes out even if sendTQ then throws.
				sendSysMail("GW-BC1304", quoteResponse);
									
				FXTQSender sender = BCService.getInstance().getQuoteResponseSender();
				// The acknowledgment callback locks this same shared sender, so their sends never
				// interleave.
				synchronized (sender) {
					sender.sendTQ(quoteResponse);
				}

				// The entry is removed once the response has been sent, so a later cancel or reject
				// for the same id takes the early return.
				CacheContainer.getInstance().removeElement(mess.getStringFieldValue("131"));
			}

		} catch (MessageException e) {
			// A failed send skips the removal above, leaving the request cached; the error is only
			// logged.
			log.error(e);
		} catch (FXMessageException e) {
			log.error(e);
		} catch (JMSException e) {
			log.error(e);
		}
	}

	private GwQuoteResponseInfo generateErrorResponseInfo(GwQuoteRequestInfo request, String errorCode, String errorMsg) {
		// Copies quote id, counterparty, pair, side and amount and marks the response
		// unsuccessful; any exception is logged and yields null.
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
	
	/**
	 * send system mail
	 * 
	 * @param mailID
	 * @param errorObject
	 */
	private void sendSysMail(String mailID, Object errorObject) {

		String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
		Map<String, String> paramters = new HashMap<String, String>();

		/**
		 * GW-BC1304 mail parameters
		 */
		if (mailID.equals("GW-BC1304")) {
			// The amount must be non-null, since toString is called on it.
			GwQuoteResponseInfo info = (GwQuoteResponseInfo) errorObject;
			paramters.put("Reason", info.getErrorMsg());
			paramters.put("TimeQuoteId", info.getTimeQuoteId());
			paramters.put("CurrencyPair", info.getCurrencyPair());
			paramters.put("TradeAmount", info.getAmount().toString());
			paramters.put("TradeTime", messageTime);
		}

		/**
		 * GW-BC1305 mail parameters
		 */
		if (mailID.equals("GW-BC1305")) {
			// This class never sends GW-BC1305; the branch expects a plain string.
			paramters.put("CurrencyPair", (String) errorObject);
			paramters.put("ErrorReason", "CurrencyPair Error");
			paramters.put("TradeTime", messageTime);
		}
		// Other ids reach SysMailService with an empty map.
		SysMailService.sendMail(mailID, paramters);
	}

}
