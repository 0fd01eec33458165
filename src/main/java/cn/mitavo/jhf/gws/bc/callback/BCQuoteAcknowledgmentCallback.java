/*
 * Handles a FIX message taken from an asynchronous work queue and logged as a quote reject, keyed
 * by its field 131. If that value is a subscription id in CacheContainer's subscribe table, it
 * mails a GW-BC1305 alert, drops the pair's subscription and subscribes the pair again under a
 * freshly generated id. Otherwise it removes the quote request cached under that id and answers it
 * with an unsuccessful GwQuoteResponseInfo carrying error 1011. That response is mailed as
 * GW-BC1304 and sent through BCService's quote response sender.
 */
package cn.mitavo.jhf.gws.bc.callback;

import cn.mitavo.jhf.core.idgenerate.IdGenerateFacade;
import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bc.BCService;
import cn.mitavo.jhf.gws.bc.common.BCProperty;
import cn.mitavo.jhf.gws.bc.common.CacheContainer;
import cn.mitavo.jhf.gws.bc.fxop.BCSubscribeTask;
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

public class BCQuoteAcknowledgmentCallback extends AsynchCallback {

	private static Log log = LogUtil.getLog(BCQuoteAcknowledgmentCallback.class);

	public BCQuoteAcknowledgmentCallback() {
		super(BCProperty.TRADE_COUNT);
		log.info("Creating BCQuoteCancelCallback ...");
	}

	/**
	 * workItem must be a FIX Message; any other type fails the cast outside the try block and is
	 * not caught here.
	 */
	public void dealItem(Object workItem) {

		Message mess = (Message) workItem;
		try {
			/**
			 * check the FX pair subscribe reject
			 */
			if (CacheContainer.getInstance().getSubcribeTable().containsValue(mess.getStringFieldValue("131"))) {

				this.sendSysMail("GW-BC1305", mess.getStringFieldValue("131"));

				// The table maps pair names to subscription ids, so the pair is found by scanning
				// keys; containsValue matched exactly, while this scan compares ignoring case.
				Enumeration<String> pair = CacheContainer.getInstance().getSubcribeTable().keys();
				synchronized (this) {
					while (pair.hasMoreElements()) {
						String pairName = pair.nextElement();
						String id = (String) CacheContainer.getInstance().getSubcribeTable().get(pairName);
						if (id.compareToIgnoreCase(mess.getStringFieldValue("131")) == 0) {

							// The old entry is removed before resubscribing, so if
							// sendSubcribeMessage returns false the pair is left with no entry in
							// the table.
							CacheContainer.getInstance().getSubcribeTable().remove(pairName);

							id = IdGenerateFacade.getFxSubcribeIdForBC();

							// The pair is subscribed again with the new id, "0" and the amount
							// configured for that pair in BCProperty.getFxPairAmount().
							if (BCSubscribeTask.getInstance().sendSubcribeMessage(pairName, id, "0", (String) BCProperty.getFxPairAmount().get(pairName))) {
								CacheContainer.getInstance().getSubcribeTable().put(pairName, id);
							}
							log.info("QuoteReject :" + pairName + "--Reason :" + mess.getStringFieldValue("300"));

							// Only the first matching pair is resubscribed.
							break;
						}

					}
					return;
				}
			}
			/**
			 * reply cp the quote reject info
			 */
			else {
				if (!CacheContainer.getInstance().isContainsKey(mess.getStringFieldValue("131"))) {

					log.info("Quote Reject :" + mess.getStringFieldValue("131"));
					return;
				}

				GwQuoteResponseInfo quoteResponse = null;

				synchronized (this) {
					GwQuoteRequestInfo request = (GwQuoteRequestInfo) CacheContainer.getInstance().getElement(mess.getStringFieldValue("131"));
					// isContainsKey ran outside this lock, so another worker may have removed the
					// request in between; null then means nothing is sent.
					if (request == null) {
						log.info("Quote Reject :" + mess.getStringFieldValue("131"));
						return;
					}
					quoteResponse = generateErrorResponseInfo(request, "1011",
							GwCPErrorConstant.getErrorMsg("1011"));

					// Removal happens inside the lock and before sending, so a later send failure
					// does not leave the request cached.
					CacheContainer.getInstance().removeElement(mess.getStringFieldValue("131"));
				}

				log.warn("Reject return price[no quotes]=" + quoteResponse.toString());

				// The mail goes out before the send, so it is sent even when sendTQ then throws.
				this.sendSysMail("GW-BC1304", quoteResponse);

				FXTQSender sender = BCService.getInstance().getQuoteResponseSender();
				// Sends are serialized on the shared sender object, not on this callback.
				synchronized (sender) {
					sender.sendTQ(quoteResponse);
				}
			}
		} catch (MessageException e) {
			// Each failure is logged at info level and the item ends without a reply.
			log.info(e);
		} catch (FXMessageException e) {
			log.info(e);
		} catch (JMSException e) {
			log.info(e);
		} catch (IdGenerateException e) {
			log.info(e);
		}

	}

	/**
	 * generate error response info
	 * 
	 * @param request
	 * @param errorCode
	 * @param errorMsg
	 * @return
	 */
	private GwQuoteResponseInfo generateErrorResponseInfo(GwQuoteRequestInfo request, String errorCode, String errorMsg) {
		// Any exception while copying, such as from a null request, is logged and yields null
		// instead of a partly filled response.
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
			// GW-BC1304 needs a GwQuoteResponseInfo with a non-null amount, since toString is
			// called on it.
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
			// GW-BC1305 takes a plain string, here the id from field 131, under the CurrencyPair
			// key.
			paramters.put("CurrencyPair", (String) errorObject);
			paramters.put("ErrorReason", "CurrencyPair Error");
			paramters.put("TradeTime", messageTime);
		}
		// An id matching neither branch is still mailed, with an empty parameter map.
		SysMailService.sendMail(mailID, paramters);
	}
}
