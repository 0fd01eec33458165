/*
 * Handles CT execution reports, matched to requests by ClOrdID, which is the cover id. The shared
 * CTMessageKeeper holds the status cache and the request cache. FILLED builds a success response
 * from the report's fills and dates. EXPIRED, REJECTED and CANCELED build an error carrying the
 * report's Text. Any other non-pending status only clears the status cache and answers nothing.
 * Expiry timers run on this class's own single-thread scheduler, not on the worker thread, and
 * this class never shuts that scheduler down.
 */
package cn.mitavo.jhf.gws.ct.callback;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.ct.CTService;
import cn.mitavo.jhf.gws.ct.common.CTMessageKeeper;
import cn.mitavo.jhf.gws.ct.common.CTProperty;
import cn.mitavo.jhf.gws.ct.common.MailUtil;

import java.math.BigDecimal;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;

import quickfix.field.OrdStatus;
import quickfix.fix44.ExecutionReport;

/**
 * Turns the FIX 4.4 execution reports relayed over TCP into trade responses for FX. A report that
 * is still pending (new / pending new) is kept in the trade status cache, and the scheduler
 * answers it with an error when no final report follows within TradeExipriedTime seconds.
 */
public class CTTradeCallback extends AsynchCallback {

	private CTMessageKeeper messageKeeper = null;
	private FXTradeSender sender = null;
	/**
	 * One thread per callback instance, so expiry checks run one at a time, separate from
	 * dealItem.
	 */
	private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	private static Log log = LogUtil.getLog(CTTradeCallback.class);

	private GWDataLogger cpResposelog = GWDataLogger.getInstance("CpTradeResponse");

	public CTTradeCallback(int Number) {
		super(Number);
		messageKeeper = CTService.getInstance().getCTControl();
		sender = CTService.getInstance().getTradeResponseSender();
	}

	@Override
	public void dealItem(Object workItem) {
		log.debug("==CTTradeCallback#dealItem Begin...==");
		try {
			ExecutionReport msg = (ExecutionReport) workItem;
			cpResposelog.write(msg.toString());
			final String coverId = msg.getClOrdID().getValue();
			char status = msg.getOrdStatus().getValue();

			if (status == OrdStatus.NEW || status == OrdStatus.PENDING_NEW) {
				// Pending: wait for the final report, at most TradeExipriedTime seconds.
				if (messageKeeper.getTradeStatusCache().put(coverId, msg) == null) {
					scheduler.schedule(new Runnable() {
						public void run() {
							expire(coverId);
						}
					}, CTProperty.TradeExipriedTime, TimeUnit.SECONDS);
				}
				return;
			}
			// Removed for every non-pending status, even ones not handled below, so a later expiry
			// for this cover id does nothing.
			messageKeeper.getTradeStatusCache().remove(coverId);
			if (status == OrdStatus.FILLED) {
				handleTradeSuccess(msg);
			} else if (status == OrdStatus.EXPIRED || status == OrdStatus.REJECTED
					|| status == OrdStatus.CANCELED) {
				handleTradeError(msg);
			}
		} catch (Exception e) {
			log.error("Trade response error", e);
		}
		log.debug("==CTTradeCallback#dealItem End==");
	}

	/**
	 * Answers a trade that is still pending after TradeExipriedTime with an error.
	 */
	private void expire(String coverId) {
		// Acts only if the status entry is still present. A final report that removed it first
		// makes the timer a no-op, so the same trade is not answered twice.
		if (messageKeeper == null || messageKeeper.getTradeStatusCache().remove(coverId) == null) {
			return;
		}
		// If the request is gone, for example already taken by another path, no expiry response is
		// sent.
		GwCpTradeRequestInfo request = messageKeeper.getRequests(coverId);
		if (request != null) {
			log.warn("Trade expired without execution, COVERID: " + coverId);
			sendResponseInfo(generateErrorResponseInfo(request, "TradeError", "Trade expired"));
		}
	}

	private void handleTradeError(ExecutionReport msg) {
		GwCpTradeRequestInfo tradeRequestInfo = null;
		GwCpTradeResponseInfo tradeResponse = new GwCpTradeResponseInfo();
		try {
			tradeRequestInfo = messageKeeper.getRequests(msg.getClOrdID().getValue());
			if (tradeRequestInfo == null) {
				log.warn("No TradeRequestInfo Matched for the COVERID: " + msg.getClOrdID().getValue());
				MailUtil.sendTradeResponseSysMail("GW-CT1403", msg);
				return;
			}
			// The error message is the report's Text field. If Text is absent, quickfix throws
			// FieldNotFound, and the catch answers with 1005 and sends a mail.
			tradeResponse = generateErrorResponseInfo(tradeRequestInfo, "TradeError", msg.getText().getValue());
			log.info("Rejected message[trade Rejected]=" + msg.toString());
		} catch (Exception e) {
			tradeResponse = generateErrorResponseInfo(tradeRequestInfo, "1005",
					GwCPErrorConstant.getErrorMsg("1005"));
			log.error("Trade response error", e);
			MailUtil.sendTradeResponseSysMail("GW-CT1402", tradeResponse);
		}
		sendResponseInfo(tradeResponse);
	}

	/**
	 * Answers a FILLED report. An unknown cover id gets no response, only a warning and a mail.
	 */
	private void handleTradeSuccess(ExecutionReport msg) {
		GwCpTradeRequestInfo tradeRequestInfo = null;
		GwCpTradeResponseInfo tradeResponse = null;
		try {
			tradeRequestInfo = messageKeeper.getRequests(msg.getClOrdID().getValue());
			if (tradeRequestInfo == null) {
				log.warn("No TradeRequestInfo Matched for the COVERID: " + msg.getClOrdID().getValue());
				MailUtil.sendTradeResponseSysMail("GW-CT1403", msg);
				return;
			}
			tradeResponse = generateNormalResponseInfo(tradeRequestInfo, msg);
		} catch (Exception e) {
			tradeResponse = generateErrorResponseInfo(tradeRequestInfo, "1005",
					GwCPErrorConstant.getErrorMsg("1005"));
			log.error("Trade response error", e);
			MailUtil.sendTradeResponseSysMail("GW-CT1402", tradeResponse);
		}
		sendResponseInfo(tradeResponse);
	}

	private void sendResponseInfo(GwCpTradeResponseInfo tradeResponse) {
		try {
			synchronized (sender) {
				sender.sendTrade(tradeResponse);
			}
		} catch (JMSException e) {
			log.error("JMS Message send Exception", e);
		} catch (FXMessageException e) {
			log.error("JMS Message send Exception", e);
		}
	}

	/**
	 * A missing field of the report throws, which the caller answers with error 1005.
	 */
	private GwCpTradeResponseInfo generateNormalResponseInfo(GwCpTradeRequestInfo request, ExecutionReport msg)
			throws Exception {
		GwCpTradeResponseInfo response = new GwCpTradeResponseInfo();
		// The cover id comes from the report's ClOrdID, while the price id, counterparty, pair and
		// side come from the cached request.
		response.setCpCoverId(msg.getClOrdID().getValue());
		response.setPriceId(request.getPriceId());
		response.setCounterpartyId(request.getCounterpartyId());
		response.setCpConfirmId(msg.getOrderID().getValue());
		response.setCurrencyPair(request.getCurrencyPair());
		response.setSide(request.getSide());

		// Going through String.valueOf keeps the printed decimal. For example, CumQty 1000000.0
		// and LastPx 7.1234 give a counter amount of 7123400.00000, whose scale of 5 is the sum of
		// the two scales.
		BigDecimal amount = new BigDecimal(String.valueOf(msg.getCumQty().getValue()));
		BigDecimal rate = new BigDecimal(String.valueOf(msg.getLastPx().getValue()));
		response.setAmount(amount);
		response.setCounterAmount(amount.multiply(rate));
		response.setRate(rate);
		// The trade date, value date and response time all come from the report, not from the
		// request.
		response.setTradeDate(msg.getTradeDate().getValue());
		response.setValueDate(msg.getSettlDate().getValue());
		response.setSuccessFlag(true);
		response.setResponseTime(msg.getTransactTime().getValue());
		return response;
	}

	private GwCpTradeResponseInfo generateErrorResponseInfo(GwCpTradeRequestInfo request, String errorCode,
			String errorMsg) {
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
	 * Exposes the expiry scheduler, which this class never stops itself.
	 */
	public ScheduledExecutorService getScheduler() {
		return scheduler;
	}
}
