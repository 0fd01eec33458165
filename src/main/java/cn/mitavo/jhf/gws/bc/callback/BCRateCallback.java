/*
 * Routes incoming counterparty quote messages to one of two asynchronous queues and turns them
 * into outbound data. dealItem checks field "131" first: if it names a pending request in
 * CacheContainer, the message goes to RFQOperate, which answers that request through the quote
 * response sender. Otherwise a message for a subscribed pair goes to RateOperate, which caches it,
 * optionally throttles it, converts it to a CpSpotRateInfo and sends it through the rate sender. A
 * message for an unsubscribed pair that has a configured amount triggers a subscribe request
 * instead. CacheContainer holds the shared state: pending requests, the subscription table and the
 * per-pair rate caches.
 */
package cn.mitavo.jhf.gws.bc.callback;

import cn.mitavo.jhf.core.bo.enums.SideEnum;
import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.service.exception.CoreException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bc.BCService;
import cn.mitavo.jhf.gws.bc.common.BCProperty;
import cn.mitavo.jhf.gws.bc.common.CacheContainer;
import cn.mitavo.jhf.gws.bc.fxop.BCSubscribeTask;
import cn.mitavo.jhf.gws.bc.util.DateHelpers;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTQSender;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.IdGenerateFacade;
import cn.mitavo.jhf.gws.common.util.Round;

import com.melnebex.fix.exception.MessageException;
import com.melnebex.fix.message.Message;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;

/**
 * 对BC银行的报价进行处理类.
 * 将接收到的JMS报文根据交易对放入不同的缓存，然后执行队列后续操作.
 * 
 * 
 */
public class BCRateCallback extends AsynchCallback {
	private static Log log = LogUtil.getLog(BCRateCallback.class);

	/**
	 * Raw log of every streaming rate message that reaches RateOperate, written before any
	 * throttling or validation.
	 */
	private GWDataLogger logger = GWDataLogger.getInstance("CpRate");

	/**
	 * Raw log of answered request-for-quote messages, written only after the response was sent.
	 */
	private GWDataLogger responseLog = GWDataLogger.getInstance("CpTQResponse");

	private RateOperate reteOperate = new RateOperate();

	private RFQOperate rfqOperate = new RFQOperate();

	public BCRateCallback() {
		super(BCProperty.TRADE_COUNT);
	}

	@Override
	public void dealItem(Object workItem) {
		if (log.isDebugEnabled()) {
			log.debug("==BCRateCallback#dealItem Begin...==");
		}

		try {
			Message mess = ((Message) workItem);
			// The pending-request check comes first, so a reply to an outstanding request is never
			// treated as a streaming rate, even if its pair is subscribed.
			if (CacheContainer.getInstance().isContainsKey(
					mess.getStringFieldValue("131"))) {
				rfqOperate.enQueue(mess);
				return;
			}

			if (CacheContainer.getInstance().getSubcribeTable().containsKey(
					mess.getStringFieldValue("55"))) {
				if (((String) CacheContainer.getInstance().getSubcribeTable()
						.get(mess.getStringFieldValue("55")))
						.compareToIgnoreCase(mess.getStringFieldValue("131")) != 0) {
					// 报价的请求ID与订阅表中的不一致时，从缓存中移除该请求
					if (CacheContainer.getInstance().isContainsKey(
							mess.getStringFieldValue("131"))) {
						CacheContainer.getInstance().removeElement(
								mess.getStringFieldValue("131"));
					}
				}
				// Subscribed pairs always reach the rate queue, whether or not the request ID
				// matched the subscription table.
				reteOperate.enQueue(mess);
			} else {
				// For a pair with no subscription, a subscribe request is sent with the literal
				// "-1" and the configured amount; the current message itself is not queued.
				if (BCProperty.getFxPairAmount().containsKey(
						mess.getStringFieldValue("55"))) {
					BCSubscribeTask.getInstance().sendSubcribeMessage(
							mess.getStringFieldValue("55"),
							mess.getStringFieldValue("131"),
							"-1",
							(String) BCProperty.getFxPairAmount().get(
									mess.getStringFieldValue("55")));
				}
				log.warn("SERVER COULD NOT RECEIVE ENDSERVICE COMMOND - EXCEPTION THROWN DURING STARTUP");
			}

		} catch (Exception e) {
			// Any failure while routing is logged and the message is discarded.
			log.error("JMS Message send Exception", e);
		}
		if (log.isDebugEnabled()) {
			log.debug("==BCRateCallback#dealItem End==");
		}
	}

	private class RateOperate extends AsynchCallback {
		public RateOperate() {
			super(BCProperty.TRADE_COUNT);
		}

		/**
		 * Builds two bands from one message: fields "132"/"134"/"647" give the band stored with
		 * setBidBandInfoList, and fields "133"/"135"/"648" give the band stored with
		 * setAskBandInfoList. Both bands share price ID "117" and value date "64". Returns null
		 * when either amount pair is missing or any step throws, including on an unparseable
		 * number or date.
		 */
		private CpSpotRateInfo turnToCpSpotRateInfo(Message mess) {
			CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();
			try {
				// A new formatter is created on each call; parsing and then formatting rewrites
				// field "64" as yyyyMMdd, and a value that fails to parse throws, so the method
				// returns null.
				SimpleDateFormat result = new SimpleDateFormat("yyyyMMdd");
				RateBandInfo askRateBandInfo = new RateBandInfo();
				RateBandInfo bidRateBandInfo = new RateBandInfo();
				cpSpotRate.setCounterPartyId(BCProperty.COUNTERPARTY_ID);
				cpSpotRate.setUsualable(true);
				String currencyPair = (String) mess.getStringFieldValue("55");
				cpSpotRate.setCurrencyPair(currencyPair);
				cpSpotRate.setMessageTime(DateHelper.getTodaysDate());
				String price = mess.getStringFieldValue("132");
				String tempUpperAmount = mess.getStringFieldValue("134");
				String tempLowerAmount = mess.getStringFieldValue("647");
				// If the first amount pair is incomplete, the second set of fields is never read.
				if (tempLowerAmount != null && tempUpperAmount != null) {
					// Counter amounts are price times contract amount passed to Round.floor at
					// scale 0; e.g. price 1.2345 with upper amount 1000000 gives 1234500, and
					// lower amount 1000 gives 1234.5 before rounding.
					BigDecimal counterAmount = Round.floor(new BigDecimal(price)
							.multiply(new BigDecimal(tempUpperAmount)), 0);
					// The pair string needs at least 7 characters; "EUR/USD" yields EUR and USD,
					// while a shorter string throws and the method returns null.
					askRateBandInfo.setContractCurrency(currencyPair.substring(
							0, 3));
					askRateBandInfo
							.setContractLowerAmount(tempLowerAmount);
					askRateBandInfo
							.setContractUpperAmount(new BigDecimal(
									tempUpperAmount));

					askRateBandInfo.setCounterCurrency(currencyPair.substring(
							4, 7));
					askRateBandInfo.setCounterLowerAmount(Round.floor(
							new BigDecimal(price).multiply(new BigDecimal(
									tempLowerAmount)), 0).toPlainString());
					askRateBandInfo.setCounterUpperAmount(counterAmount);
					askRateBandInfo.setPriceId(mess.getStringFieldValue("117"));
					askRateBandInfo.setRate(price);
					askRateBandInfo.setTradable(true);
					askRateBandInfo.setValueDate(result.format(result
							.parse(mess.getStringFieldValue("64"))));
					cpSpotRate.setBidBandInfoList(askRateBandInfo);
					price = mess.getStringFieldValue("133");
					String tempUpperAmount1 = mess.getStringFieldValue("135");
					String tempLowerAmount1 = mess.getStringFieldValue("648");
					if (tempLowerAmount1 != null && tempUpperAmount1 != null) {
						counterAmount = Round.floor(new BigDecimal(price)
								.multiply(new BigDecimal(tempUpperAmount1)), 0);
						bidRateBandInfo.setContractCurrency(currencyPair
								.substring(0, 3));
						bidRateBandInfo
								.setContractLowerAmount(tempLowerAmount1);
						bidRateBandInfo.setContractUpperAmount(new BigDecimal(
								tempUpperAmount1));

						bidRateBandInfo.setCounterCurrency(currencyPair
								.substring(4, 7));
						bidRateBandInfo.setCounterLowerAmount(Round.floor(
								new BigDecimal(price).multiply(new BigDecimal(
										tempLowerAmount1)), 0));
						bidRateBandInfo.setCounterUpperAmount(counterAmount);
						bidRateBandInfo.setPriceId(mess
								.getStringFieldValue("117"));
						bidRateBandInfo.setRate(new BigDecimal(price));
						bidRateBandInfo.setTradable(true);
						bidRateBandInfo.setValueDate(result.format(result
								.parse(mess.getStringFieldValue("64"))));
						cpSpotRate.setAskBandInfoList(bidRateBandInfo);

						// The price ID is generated only after both bands are complete, so a
						// rejected message consumes no ID.
						cpSpotRate.setFxPriceId(IdGenerateFacade
								.getFxPriceIdForBC());
						return cpSpotRate;
					} else {
						log.debug("The rate exception:" + mess.toString(1));
						return null;
					}
				} else {
					log.debug("The rate exception--" + mess.toString(1));
					return null;
				}
			} catch (IdGenerateException e) {
				log.error("Shut down Barclays Capital Service error", e);
			} catch (Exception e) {
				log.error("Unknown Exception", e);
			}
			return null;
		}

		/**
		 * Returns true when the rate should be dropped. The field 52 time is parsed as UTC and
		 * moved back by RATESEND_DELAY_TIME, then compared with the time of the message that
		 * getNew returns from the pair's send cache. If the shifted time is earlier, the rate is
		 * dropped; otherwise the message is recorded and the rate is sent. E.g. with a 500 ms
		 * delay and a last time of 10:00:00.000, a message at 10:00:00.300 shifts to 09:59:59.800
		 * and is dropped, while one at 10:00:00.600 is recorded. The first message for a pair is
		 * always sent, and any exception drops the rate.
		 */
		public boolean sendCondition(Message mess) {
			try {
				Date date = new Date();
				Calendar standardTime = Calendar.getInstance();
				Calendar compareTime = Calendar.getInstance();
				date.setTime(DateHelpers.getUTCTime(
						mess.getStringFieldValue(52)).getTime()
						- BCProperty.RATESEND_DELAY_TIME);
				standardTime.setTime(date);
				CountLimitCache cache = (CountLimitCache) CacheContainer
						.getInstance().getRateSendedMap().get(
								mess.getStringFieldValue("55"));
				if (cache == null) {
					cache = new CountLimitCache(1);
					CacheContainer.getInstance().getRateSendedMap().put(
							mess.getStringFieldValue("55"), cache);
					cache.put(mess.getStringFieldValue("117"), mess);
					return false;
				} else {
					Message oldMess = (Message) cache.getNew();
					compareTime.setTime(DateHelpers.getUTCTime(oldMess
							.getStringFieldValue(52)));

					if (standardTime.compareTo(compareTime) < 0) {
						return true;
					} else {
						cache.put(mess.getStringFieldValue("117"), mess);
						return false;
					}
				}
			} catch (Exception e) {
				return true;
			}
		}

		/**
		 * Every message is logged and stored in the pair's rate cache under field "117" before
		 * throttling, so dropped rates still appear there. The cache is created with
		 * QUOTESLIST_LIMIT on first use, and only pairs listed in getFxPairFilt are throttled.
		 */
		public void dealItem(Object workItem) {
			try {
				Message mess = ((Message) workItem);
				logger.write(mess.toString(1));
				String CPCurrencyPair;

				CPCurrencyPair = (String) mess.getStringFieldValue("55");
				CountLimitCache cache = (CountLimitCache) CacheContainer
						.getInstance().getRateMap().get(CPCurrencyPair);
				if (cache == null) {
					cache = new CountLimitCache(BCProperty.QUOTESLIST_LIMIT);
					CacheContainer.getInstance().getRateMap().put(
							CPCurrencyPair, cache);
				}
				cache.put(mess.getStringFieldValue("117"), mess);
				if (BCProperty.getFxPairFilt().containsKey(CPCurrencyPair)
						&& sendCondition(mess)) {
					return;
				}
				CpSpotRateInfo rateInfo = turnToCpSpotRateInfo(mess);
				if (rateInfo != null) {
					// This loop only logs a warning for a non-positive rate or an ask below the
					// bid; whether to send is decided by CheckPrice.bugRateCheck. It indexes the
					// bid list with the ask list's positions.
					for (int i = 0; i < rateInfo.getAskBandInfoList().size(); i++) {
						if (rateInfo.getAskBandInfo(i).getRate().compareTo(
								new BigDecimal(0)) != 1
								|| rateInfo.getBidBandInfo(i).getRate()
										.compareTo(new BigDecimal(0)) != 1
								|| rateInfo
										.getAskBandInfo(i)
										.getRate()
										.compareTo(
												rateInfo.getBidBandInfo(i)
														.getRate()) == -1) {
							log.warn("Invalid Rate Price Value( "
									+ rateInfo.toGrossString() + " )");
						}
					}
					// A rate that fails bugRateCheck is dropped without a log entry.
					if (CheckPrice.bugRateCheck(rateInfo)) {
						BCService.getInstance().getRateSender().sendRate(
								rateInfo);
					}
				}
			} catch (JMSException e) {
				log.error("JMS Message send Exception", e);
			} catch (FXMessageException e) {
				log.error("MessageFormat Error", e);
			} catch (Exception e) {
				log.error("JMS Message send Exception", e);
			}
		}

	}

	private class RFQOperate extends AsynchCallback {

		public RFQOperate() {
			super(BCProperty.TRADE_COUNT);
		}

		/**
		 * Answers one pending request. The request stored under field "131" is fetched and
		 * removed, so a later message with the same ID no longer takes this path. A buy request
		 * gets only ask data from field "133", and a sell request only bid data from "132".
		 * Counter amounts are price times the request amount, unrounded; e.g. 1.2345 × 100000
		 * gives 123450.
		 */
		public void RFQResponse(Message mess) {
			GwQuoteResponseInfo response = new GwQuoteResponseInfo();
			try {
				GwQuoteRequestInfo request = (GwQuoteRequestInfo) CacheContainer
						.getInstance().getElement(
								mess.getStringFieldValue("131"));
				CacheContainer.getInstance().removeElement(
						mess.getStringFieldValue("131"));
				String side = null;
				if (request.getSide() == SideEnum.SIDE_BUY.getValue()) {
					side = "BUY";
				} else if (request.getSide() == SideEnum.SIDE_SELL.getValue()) {
					side = "SELL";
				}

				if (!side.equalsIgnoreCase("SELL")) {
					response.setAskPriceId(mess.getStringFieldValue("117"));
					BigDecimal price = new BigDecimal(mess
							.getStringFieldValue("133"));
					response.setAskRate(price);
					response.setCounterAmountAsk(price.multiply(request
							.getAmount()));
					response.setAskTradable(true);
					response.setValueDate(mess.getStringFieldValue("64"));
				}

				if (!side.equalsIgnoreCase("BUY")) {
					response.setBidPriceId((mess.getStringFieldValue("117")));
					BigDecimal price = new BigDecimal(mess
							.getStringFieldValue("132"));
					response.setBidRate(price);
					response.setCounterAmountBid(price
							.multiply(request.getAmount()));
					response.setBidTradable(true);
					response.setValueDate(mess.getStringFieldValue("64"));
				}

				response.setTimeQuoteId(request.getTimeQuoteId());
				response.setCounterpartyId(request.getCounterpartyId());
				response.setCurrencyPair(request.getCurrencyPair());
				response.setSide(request.getSide());
				response.setAmount(request.getAmount());
				response.setSuccessFlag(true);
				response.setTradeDate(ServiceFactory.getCoreService()
						.getFrontDate());
				response.setMessageTime(DateHelper.getTodaysDate());
				FXTQSender sender = BCService.getInstance()
						.getQuoteResponseSender();
				// Locking on the shared sender keeps concurrent callers that hold the same sender
				// from interleaving their sends.
				synchronized (sender) {
					sender.sendTQ(response);
				}
				responseLog.write(mess.toString(1));
			} catch (MessageException e) {
				log.error("JMS Message send Exception", e);
			} catch (CoreException e) {
				log.error("JMS Message send Exception", e);
			} catch (FXMessageException e) {
				log.error("JMS Message send Exception", e);
			} catch (JMSException e) {
				log.error("JMS Message send Exception", e);
			}
		}

		@Override
		public void dealItem(Object workItem) {
			Message mess = (Message) workItem;
			RFQResponse(mess);
		}

	}

}
