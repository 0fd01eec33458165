/*
 * Answers queued trade requests with an immediate mock confirmation and sends it through the mock
 * service's trade response sender. The confirmation echoes the request's identifiers, rate and
 * amount, takes trade and value dates from a CoreService made in the constructor, and is marked
 * failed when its pair is one of MockProperty's test pairs. Any exception while building or
 * sending is logged and that item gets no response.
 */
package cn.mitavo.jhf.gws.mock.callback;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.service.CoreService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.util.Round;
import cn.mitavo.jhf.gws.mock.MockProperty;
import cn.mitavo.jhf.gws.mock.MockService;

import java.math.BigDecimal;
import java.util.Iterator;

import org.apache.commons.logging.Log;

public class MockFXTradeCallback extends AsynchCallback {
	private static Log log = LogUtil.getLog(MockFXTradeCallback.class);
	private CoreService coreService;

	public MockFXTradeCallback(int queueSize) {
		super(queueSize);

		log.info("create MockFXASynchTradeCallback.");
		coreService = new CoreService();
	}

	@Override
	public void dealItem(Object item) {
		try {
			GwCpTradeRequestInfo tradeRequest = (GwCpTradeRequestInfo) item;

			GwCpTradeResponseInfo tradeResponse = new GwCpTradeResponseInfo();

			String tradeDate = coreService.getFrontDate();
			// The value date is derived from the pair and the front date just read, so both dates
			// refer to the same trading day.
			String valueDate = coreService.getCpSettleDate(tradeRequest
					.getCurrencyPair(), tradeDate);

			BigDecimal amount = tradeRequest.getAmount();
			BigDecimal rate = tradeRequest.getRate();
			// The counter amount is rate times amount passed to Round.floor with zero decimal
			// places, not the unrounded product.
			BigDecimal counterAmount = Round.floor(rate.multiply(amount), 0);

			tradeResponse.setCpCoverId(tradeRequest.getCpCoverId());
			tradeResponse.setPriceId(tradeRequest.getPriceId());
			tradeResponse.setCounterpartyId(tradeRequest.getCounterpartyId());

			// The confirm id reuses the cover id, so the confirmation carries the same id the
			// request sent.
			tradeResponse.setCpConfirmId(tradeRequest.getCpCoverId());
			tradeResponse.setCurrencyPair(tradeRequest.getCurrencyPair());
			tradeResponse.setSide(tradeRequest.getSide());
			tradeResponse.setRate(rate);
			tradeResponse.setAmount(amount);
			tradeResponse.setCounterAmount(counterAmount);
			tradeResponse.setTradeDate(tradeDate);
			tradeResponse.setValueDate(valueDate);

			// 测试货币对模拟交易失败
			tradeResponse.setSuccessFlag(true);
			Iterator<String> itr = MockProperty.getTestCurrencyPairs()
					.iterator();

			while (itr.hasNext()) {
				if (tradeResponse.getCurrencyPair().compareToIgnoreCase(
						itr.next().trim()) == 0) {
					tradeResponse.setSuccessFlag(false);
				}
			}

			tradeResponse.setResponseTime(DateHelper.getTodaysDate());
			FXTradeSender sender = MockService.getInstance()
					.getTradeResponseSender();
			// Locking the shared sender keeps this send from interleaving with other callers that
			// lock the same object.
			synchronized (sender) {
				sender.sendTrade(tradeResponse);
			}
		} catch (FXMessageException e) {
			log.error("Message Error", e);
		} catch (JMSException e) {
			log.error("Message send error.", e);
		} catch (Exception e) {
			log.error("Unknown Exception, please check the Trade Message", e);
		}

	}

}
