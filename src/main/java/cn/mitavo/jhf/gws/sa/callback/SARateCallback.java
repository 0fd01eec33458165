/*
 * Handles every Quote from the counterparty. A quote whose QuoteReqID matches a pending RFQ
 * request becomes a GwQuoteResponseInfo, which goes to core through the shared quote response
 * sender. Any other quote is treated as a streaming rate: its symbol is mapped to the internal
 * currency pair and converted into a CpSpotRateInfo with one ask band and one bid band, and the
 * result goes to the rate sender only if CheckPrice.bugRateCheck accepts it. On the RFQ path, a
 * missing field or a core error produces a 1013 error response; other failures are only logged.
 */
package cn.mitavo.jhf.gws.sa.callback;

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
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTQSender;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.IdGenerateFacade;
import cn.mitavo.jhf.gws.common.util.Round;
import cn.mitavo.jhf.gws.sa.SAService;
import cn.mitavo.jhf.gws.sa.common.MailUtil;
import cn.mitavo.jhf.gws.sa.common.SAMessageKeeper;
import cn.mitavo.jhf.gws.sa.common.SAProperty;

import java.math.BigDecimal;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.fix43.Quote;

/**
 * 描述：SAXO 行情回调处理类
 */
public class SARateCallback extends AsynchCallback {

	private SAMessageKeeper messageKeeper = null;

	private static final Log log = LogUtil.getLog(SARateCallback.class);
	
	private GWDataLogger logger = null;
	
	public SARateCallback(int threads) {
		super(threads);
		
		// The CpRate log records every incoming quote before it is classified. The FxCpRate and
		// CpTQResponse instances fetched below are not kept.
		logger = GWDataLogger.getInstance("CpRate");

		GWDataLogger.getInstance("FxCpRate");
		GWDataLogger.getInstance("CpTQResponse");

		messageKeeper = SAService.getInstance().getSAControl();
	}

	/**
	 * 行情处理
	 */
	public void dealItem(Object workItem) {

		log.debug("==SARateCallback#dealItem Begin...==");
		try {
			// Any work item that is not a Quote fails this cast and is handled by the final catch.
			Quote quote = (Quote) workItem;

			logger.write(quote.toString());

			// RFQ 的回应: a quote answering a pending RFQ request is answered by handleRFQResponse
			if (quote.isSetQuoteReqID() && messageKeeper.hasRFQRequests(quote.getQuoteReqID().getValue())) {
				// Returning here keeps an RFQ reply from also being published as a streaming rate.
				handleRFQResponse(quote);
				return;
			}

			/* 交易对手的货币对（USD/CNY） */
			String CPCurrencyPair = quote.getSymbol().getValue();
			/* 外汇的货币对（USD.CNY） */
			String FXCurrencyPair = (String) SAProperty
					.getCpCurrencyPairs().get(CPCurrencyPair);

			// A null mapping means the counterparty symbol, for example USD/CNY, has no configured
			// internal pair such as USD.CNY, so the quote is dropped.
			if (FXCurrencyPair == null) {
				log.warn("Unknown Currency Pair Quotes Received! <===> " + CPCurrencyPair);
				return;
			}

			// The result is null when a price is missing or the conversion throws, and then
			// nothing is sent.
			CpSpotRateInfo rateInfo = turnToCpSpotRateInfo(quote, FXCurrencyPair);

			if (rateInfo != null) {
				// For each band index, the ask and bid must both be above zero and the ask must
				// not be below the bid. For example, ask 6.80 with bid 6.81 is flagged. A
				// violation only logs a warning and does not stop the publish check below.
				for (int i = 0; i < rateInfo.getAskBandInfoList().size(); i++) {
					if (rateInfo.getAskBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1 
							|| rateInfo.getBidBandInfo(i).getRate().compareTo(new BigDecimal(0))!= 1
							|| rateInfo.getAskBandInfo(i).getRate().compareTo(
							rateInfo.getBidBandInfo(i).getRate()) ==-1) {
						log.warn("Invalid Rate Price Value( "
								+ rateInfo.toGrossString() + " )");
					}
				}

				// 报价异常检查
				if (CheckPrice.bugRateCheck(rateInfo)) {
					// The rate is published only when bugRateCheck returns true; otherwise it is
					// dropped without a log entry here.
					SAService.getInstance().getRateSender().sendRate(rateInfo);
				}
			}
		} catch (JMSException e) {
			log.error("JMS Message send Exception", e);
		} catch (FXMessageException e) {
			log.error("MessageFormat Error", e);
		} catch (Exception e) {
			log.error("JMS Message send Exception", e);
		}
		log.debug("==SARateCallback#dealItem End==");
	}

	/**
	 * 处理RFQ_QUOTE的回应
	 */
	public void handleRFQResponse(Quote quote) {
		
		// This starts as an empty bean, and genQuoteResponse returns either a filled success bean
		// or a new 1013 error bean in its place.
		GwQuoteResponseInfo response = new GwQuoteResponseInfo();
		
		GwQuoteRequestInfo request = null;
		try {

			request = this.messageKeeper
					.getRFQRequests(quote.getQuoteReqID().getValue());

			// When no pending request is found for the QuoteReqID, nothing is sent to core.
			if (request == null) {
				return;
			}

			response = genQuoteResponse(quote,
					response, request);
			/*
			 * 把Response的JMSTextMessage发出来
			 */
			FXTQSender sender = SAService.getInstance().getQuoteResponseSender();
			synchronized (sender) {
				sender.sendTQ(response);
			}

		} catch (FieldNotFound e) {
			log.error("Message from CP error", e);
			// Missing quote fields and core-service failures are answered with a 1013 error. Send
			// failures (FXMessageException, JMSException) are only logged, and nothing is resent.
			sendErrorResponse(request);
		} catch (CoreException e) {
			log.error("JMS Message send Exception", e);
			sendErrorResponse(request);
		} catch (FXMessageException e) {
			log.error("JMS Message send Exception", e);
		} catch (JMSException e) {
			log.error("JMS Message send Exception", e);
		}
	}

	/**
	 * 把错误的Response发给CORE
	 */
	private void sendErrorResponse(GwQuoteRequestInfo request) {
		// The request is null when the lookup itself threw. In that case there is no id to answer,
		// so nothing is sent.
		if (request == null) {
			return;
		}
		GwQuoteResponseInfo error = generateErrorResponseInfo(request, "1013", GwCPErrorConstant.getErrorMsg("1013"));
		if (error == null) {
			return;
		}
		try {
			FXTQSender sender = SAService.getInstance().getQuoteResponseSender();
			synchronized (sender) {
				sender.sendTQ(error);
			}
		} catch (Exception e) {
			log.error("JMS Message send Exception", e);
		}
	}

	/**
	 * 生成发给CORE的Response INFO BEAN（报价信息）
	 * 
	 * @param quote
	 * @param response
	 * @param request
	 * @return
	 * @throws FieldNotFound
	 * @throws CoreException
	 */
	private GwQuoteResponseInfo genQuoteResponse(
			Quote quote, GwQuoteResponseInfo response, GwQuoteRequestInfo request)
			throws FieldNotFound, CoreException {

		/* 如果请求的Side设为了Offer（卖），那么就根据返回消息设置Bid，如果无法设置就报价错误 */
		String side = null;
		// The side mapping is: a buy request gives "BUY", a sell request gives "SELL", and
		// anything else gives "BS", which fills both sides below.
		if (request.getSide() == SideEnum.SIDE_BUY.getValue()) {
			side = "BUY";
		} else if (request.getSide() == SideEnum.SIDE_SELL.getValue()) {
			side = "SELL";
		} else {
			side = "BS";
		}

		// The ask side is filled for BUY and BS. A zero OfferSize or a missing OfferPx returns a
		// 1013 error bean and mails an alert, and handleRFQResponse then sends that bean to core.
		if (!side.equalsIgnoreCase("SELL")){
			if (quote.getOfferSize().getValue() == 0
					|| !quote.isSetOfferPx()) {
				
				response = generateErrorResponseInfo(request, "1013", GwCPErrorConstant.getErrorMsg("1013"));
				MailUtil.sendRFQResponseSysMail("GW-LB1407", response);
				return response;
				}
			
			response.setAskPriceId(quote.getQuoteID().getValue());
			// Going through String.valueOf keeps the decimal as printed, so 6.8 stays 6.8. The
			// counter amount is price × amount; for example, 6.8 × 10000 gives 68000.0.
			BigDecimal price = new BigDecimal(String.valueOf(quote.getOfferPx().getValue()));
			response.setAskRate(price);
			response.setCounterAmountAsk(price.multiply(request.getAmount()));
			response.setAskTradable(true);
			response.setValueDate(quote.getFutSettDate().getValue());
		}
		// The bid side is filled for SELL and BS. For BS both blocks run, and the value date is
		// written twice from the same field.
		if (!side.equalsIgnoreCase("BUY")) {
			if (quote.getBidSize().getValue() == 0 || !quote.isSetBidPx()) {
				
				response = generateErrorResponseInfo(request, "1013", GwCPErrorConstant.getErrorMsg("1013"));
				MailUtil.sendRFQResponseSysMail("GW-LB1407", response);
				return response;
			}

			response.setBidPriceId(quote.getQuoteID().getValue());
			BigDecimal price = new BigDecimal(String.valueOf(quote.getBidPx().getValue()));
			response.setBidRate(price);
			response.setCounterAmountBid(price.multiply(request.getAmount()));
			response.setBidTradable(true);
			response.setValueDate(quote.getFutSettDate().getValue());
		}

		// The identifying fields and the success flag are set only on this success path. The error
		// returns above rely on generateErrorResponseInfo instead.
		response.setTimeQuoteId(request.getTimeQuoteId());
		response.setCounterpartyId(request.getCounterpartyId());
		response.setCurrencyPair(request.getCurrencyPair());
		response.setSide(request.getSide());
		response.setAmount(request.getAmount());
		response.setSuccessFlag(true);
		// The trade date comes from the core service's front date. A CoreException from it reaches
		// handleRFQResponse, which sends a 1013 error.
		response.setTradeDate(ServiceFactory.getCoreService().getFrontDate());
		response.setMessageTime(DateHelper.getTodaysDate());

		return response;
	}

	/**
	 * 生成发给CORE的Response INFO BEAN（错误信息）
	 * 
	 * @param request
	 * @param errorCode
	 * @param errorMsg
	 * @return
	 */
	private GwQuoteResponseInfo generateErrorResponseInfo(
			GwQuoteRequestInfo request, String errorCode, String errorMsg) {
		
		// Copies the request's identifying fields and sets the success flag to false. Any
		// exception while filling the bean makes the method return null.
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
	 * 将Quote转换为CpSpotRateInfo（含ASK和BID的RateBandInfo）
	 * @param quote
	 * @param fxCurrencyPair
	 * @return
	 */
	private CpSpotRateInfo turnToCpSpotRateInfo(Quote quote,
			String fxCurrencyPair) {
		
		CpSpotRateInfo cpSpotRate;
		
		try {
		
			cpSpotRate = new CpSpotRateInfo();
			boolean bidTradeble = true ;
			boolean askTradeble = true ;
			
            RateBandInfo askRateBandInfo = new RateBandInfo();
            RateBandInfo bidRateBandInfo = new RateBandInfo();
            
            cpSpotRate.setCounterPartyId(SAProperty.COUNTERPARTY_ID);
			cpSpotRate.setUsualable(true);
			cpSpotRate.setCurrencyPair(fxCurrencyPair);
			cpSpotRate.setMessageTime(DateHelper.getTodaysDate());
			
			// The internal pair is expected in the form "XXX.YYY". For example, "USD.CNY" splits
			// into USD and CNY. A shorter string throws, which is caught below and yields null.
			String ContractCurrency = fxCurrencyPair.substring(0, 3);
			String CounterCurrency = fxCurrencyPair.substring(4, 7);

			/** 设置SELL的范围 */
			if (quote.getOfferPx() != null && quote.getBidPx() != null) {
				
				// The ask band covers contract amounts from 0 to OfferSize (passed through
				// Round.floor with scale 0) and counter amounts from 0 to that quantity × OfferPx.
				// For example, size 1000000 at 6.8 gives a counter upper amount of 6800000.0.
				BigDecimal price = new BigDecimal(String.valueOf(quote.getOfferPx()
						.getValue()));
				BigDecimal quantity =Round.floor (new BigDecimal(String.valueOf(quote.getOfferSize()
								.getValue())),0);
				
				askRateBandInfo.setContractCurrency(ContractCurrency);
				askRateBandInfo.setContractLowerAmount("0");
				askRateBandInfo.setContractUpperAmount(quantity);
				askRateBandInfo.setCounterCurrency(CounterCurrency);
				askRateBandInfo.setCounterLowerAmount("0");
				askRateBandInfo.setCounterUpperAmount(quantity.multiply(price));
				askRateBandInfo.setPriceId(quote.getQuoteID().getValue());
				askRateBandInfo.setRate(price);
				// A zero size keeps the band but marks it not tradable, so the rate is still
				// published.
				if (quote.getOfferSize().getValue() == 0) {
					askTradeble = false;
				}
				askRateBandInfo.setTradable(askTradeble);
				askRateBandInfo.setValueDate(quote.getFutSettDate().getValue());

				cpSpotRate.setAskBandInfoList(askRateBandInfo);
								

				/** 设置BUY的范围 */
				BigDecimal price1 = new BigDecimal(String.valueOf(quote.getBidPx()
						.getValue()));
				// The bid band is built the same way from BidSize and BidPx. Both bands carry the
				// same QuoteID as their price id.
				BigDecimal quantity1 = Round.floor(new BigDecimal(String.valueOf(quote.getBidSize()
								.getValue())),0);
				
				bidRateBandInfo.setContractCurrency(ContractCurrency);
				bidRateBandInfo.setContractLowerAmount("0");
				bidRateBandInfo.setContractUpperAmount(quantity1);
				bidRateBandInfo.setCounterCurrency(CounterCurrency);
				bidRateBandInfo.setCounterLowerAmount("0");
				bidRateBandInfo.setCounterUpperAmount(quantity1.multiply(price1));
				bidRateBandInfo.setPriceId(quote.getQuoteID().getValue());
				bidRateBandInfo.setRate(price1);
				if (quote.getBidSize().getValue() == 0) {
					bidTradeble = false;
				}
				
				bidRateBandInfo.setTradable(bidTradeble);
				bidRateBandInfo.setValueDate(quote.getFutSettDate().getValue());
				
				cpSpotRate.setBidBandInfoList(bidRateBandInfo);
                
				/**
				 * 生成FX全局报价ID
				 */
				
				cpSpotRate.setFxPriceId(IdGenerateFacade
						.getFxPriceIdForSAXO());

				return cpSpotRate;
			
			} else
				log.warn("Quote Price is null!");

			} catch (IdGenerateException e) {
				log.error("Quote turn to cpSpotRateInfo faild.",e);
			} catch (Exception e) {
				log.error("Unknown Exception",e);
			}
		// Null is returned when a price is missing or any exception occurred.
		return null;
	}
}
