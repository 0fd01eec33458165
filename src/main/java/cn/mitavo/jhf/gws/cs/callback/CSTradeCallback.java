/*
 * Handles each FIX 4.2 ExecutionReport from the CS trade session on the AsynchCallback worker. It
 * logs every report to CpTradeResponse, and only final statuses continue. The request that
 * CSFXTradeCallback stored in CSMessageKeeper is fetched by ClOrdID and answered with a
 * GwCpTradeResponseInfo built from the report on FILLED and from the request otherwise. The answer
 * goes out through CSService's trade response sender.
 */
package cn.mitavo.jhf.gws.cs.callback;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.cs.CSService;
import cn.mitavo.jhf.gws.cs.common.CSMessageKeeper;
import cn.mitavo.jhf.gws.cs.common.MailUtil;

import java.math.BigDecimal;

import org.apache.commons.logging.Log;

import quickfix.field.OrdStatus;
import quickfix.fix42.ExecutionReport;

/**
 * Turns the bank's FIX 4.2 execution reports into trade responses for the request kept under the
 * report's ClOrdID, and sends them through CSService's trade response sender.
 */
public class CSTradeCallback extends AsynchCallback {

	private CSMessageKeeper messageKeeper = null;
	private FXTradeSender sender = null;
	private static Log log = LogUtil.getLog(CSTradeCallback.class);
	private GWDataLogger cpResposelog = GWDataLogger.getInstance("CpTradeResponse");

	public CSTradeCallback(int Number) {
		super(Number);
		messageKeeper = CSService.getInstance().getCSControl();
		sender = CSService.getInstance().getTradeResponseSender();
	}

	@Override
	public void dealItem(Object workItem) {
		log.debug("==CSTradeCallback#dealItem Begin...==");
		try {
			// A non-ExecutionReport item or a report missing a required field throws FieldNotFound
			// or ClassCastException and is only logged by the catch below.
			ExecutionReport msg = (ExecutionReport) workItem;
			cpResposelog.write(msg.toString());

			// Only FILLED, EXPIRED and REJECTED answer the request; other statuses are only logged.
			char status = msg.getOrdStatus().getValue();
			if (status != OrdStatus.FILLED && status != OrdStatus.EXPIRED && status != OrdStatus.REJECTED) {
				log.info("order Status " + status);
				return;
			}
			GwCpTradeRequestInfo request = messageKeeper.getRequests(msg.getClOrdID().getValue());
			// An unmatched ClOrdID triggers system mail GW-CS1503 and no response to the FX
			// system.
			if (request == null) {
				log.warn("No TradeRequestInfo Matched for the COVERID: " + msg.getClOrdID().getValue());
				MailUtil.sendTradeResponseSysMail("GW-CS1503", msg);
				return;
			}

			GwCpTradeResponseInfo response = new GwCpTradeResponseInfo();
			response.setCpCoverId(request.getCpCoverId());
			response.setPriceId(request.getPriceId());
			response.setCounterpartyId(request.getCounterpartyId());
			response.setCurrencyPair(request.getCurrencyPair());
			response.setSide(request.getSide());
			if (status == OrdStatus.FILLED) {
				// String.valueOf keeps the doubles' short decimal text; CumQty 250000.0 and LastPx
				// 1.0850 give counterAmount 271250.000, scale 1 + 3.
				BigDecimal amount = new BigDecimal(String.valueOf(msg.getCumQty().getValue()));
				BigDecimal rate = new BigDecimal(String.valueOf(msg.getLastPx().getValue()));
				// OrderID becomes the confirm id and the filled CumQty is reported as the amount.
				response.setCpConfirmId(msg.getOrderID().getValue());
				response.setAmount(amount);
				response.setCounterAmount(amount.multiply(rate));
				response.setRate(rate);
				// TradeDate and FutSettDate fall back to the request's dates when absent,
				// TransactTime to the current time.
				response.setTradeDate(msg.isSetTradeDate() ? msg.getTradeDate().getValue() : request.getTradeDate());
				response.setValueDate(msg.isSetFutSettDate() ? msg.getFutSettDate().getValue() : request.getValueDate());
				response.setSuccessFlag(true);
				response.setResponseTime(msg.isSetTransactTime() ? msg.getTransactTime().getValue() : DateHelper.getTodaysDate());
			} else {
				// The bank's Text becomes the error message.
				log.info("Rejected message[trade Rejected]=" + msg.toString());
				// EXPIRED and REJECTED share code TradeError and echo the request's amount and
				// rate; without Text the message is null.
				response.setAmount(request.getAmount());
				response.setRate(request.getRate());
				response.setSuccessFlag(false);
				response.setErrorCode("TradeError");
				response.setErrorMsg(msg.isSetText() ? msg.getText().getValue() : null);
				response.setResponseTime(DateHelper.getTodaysDate());
			}
			// Takes the same sender lock as CSFXTradeCallback's error responses.
			synchronized (sender) {
				sender.sendTrade(response);
			}
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
		log.debug("==CSTradeCallback#dealItem End==");
	}
}
