package cn.mitavo.jhf.gws.lb.callback;

import cn.mitavo.jhf.core.bo.enums.SideEnum;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.service.exception.CoreException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTQSender;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.lb.LBService;
import cn.mitavo.jhf.gws.lb.common.GwErrorCodeHelper;
import cn.mitavo.jhf.gws.lb.common.LBMessageKeeper;
import cn.mitavo.jhf.gws.lb.common.MailUtil;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.fix44.Quote;

/**
 * LBFXRFQQuoteCallback
 */
public class LBFXRFQQuoteCallback extends AsynchCallback {

	/**
	 * Shared gateway state taken from LBService, holding the connection flag, the latest quote per
	 * pair and the RFQ quote map.
	 */
	private LBMessageKeeper messageKeeper = null;
	private static Log log = LogUtil.getLog(LBFXRFQQuoteCallback.class);
	private GWDataLogger requestLog;
	private GWDataLogger responseLog;

	public LBFXRFQQuoteCallback(int n) {
		super(n);
		messageKeeper = LBService.getInstance().getLBControl();
		requestLog = GWDataLogger.getInstance("CpTQRequest");
		responseLog = GWDataLogger.getInstance("CpTQResponse");
	}

	/**
	 * 处理tibco消息
	 * 
	 * @param o
	 *            GwQuoteRequestInfo
	 */
	@Override
	public void dealItem(Object o) {
		log.debug("==GSFXRFQQuoteCallback#dealItem Begin...==");

		try {

			GwQuoteRequestInfo quoteRequest = (GwQuoteRequestInfo) o;
			GwQuoteResponseInfo quoteResponse = null;

			// When the FIX link is down, no quote lookup is made, and the requester gets error
			// 1001 along with a system mail.
			if (!messageKeeper.isConnectOn()) {
				quoteResponse = generateErrorResponseInfo(quoteRequest,
						"1001",
						GwCPErrorConstant.getErrorMsg("1001"));
				MailUtil.sendRFQResponseSysMail("GW-LB1407", quoteResponse);
			} else {

				// A pair with no cached quote yields null here, which genQuoteResponse turns into
				// error 1003.
				quoteResponse = genQuoteResponse((Quote) messageKeeper.getQuoteMap()
						.get(quoteRequest.getCurrencyPair()), quoteRequest);
			}
			FXTQSender sender = LBService.getInstance().getQuoteResponseSender();
			// The sender comes from the shared service, so concurrent callers send one at a time.
			synchronized (sender) {
				sender.sendTQ(quoteResponse);
			}

		} catch (FieldNotFound e) {
			log.error(GwErrorCodeHelper.getMessage("GAL0011"), e);
		} catch (CoreException e) {
			log.error(GwErrorCodeHelper.getMessage("GAL0005"), e);
		} catch (FXMessageException e) {
			log.error(GwErrorCodeHelper.getMessage("GAL0005"), e);
		} catch (JMSException e) {
			log.error(GwErrorCodeHelper.getMessage("GAL0005"), e);
		}

		log.debug("==LBFXRFQQuoteCallback#dealItem End==");

	}

	private GwQuoteResponseInfo genQuoteResponse(Quote quote, GwQuoteRequestInfo request)
			throws FieldNotFound, CoreException {

		GwQuoteResponseInfo response = new GwQuoteResponseInfo();
		if (quote == null) {
			response = generateErrorResponseInfo(request, "1003",
					GwCPErrorConstant.getErrorMsg("1003"));
			MailUtil.sendRFQResponseSysMail("GW-LB1407", response);
			return response;
		}

		// A quote whose ValidUntilTime is not strictly later than now is treated as expired. Equal
		// times also count, and both give error 1003.
		Date d1 = quote.getValidUntilTime().getValue();
		Date d2 = new Date();
		if (!d1.after(d2)) {

			response = generateErrorResponseInfo(request, "1003",
					GwCPErrorConstant.getErrorMsg("1003"));
			MailUtil.sendRFQResponseSysMail("GW-LB1407", response);
			return response;
		}

		// Take Argument to get side
		String side = null;
		// Side values other than buy or sell fall to BS, which fills both the ask and the bid leg
		// below.
		if (request.getSide() == SideEnum.SIDE_BUY.getValue()) {
			side = "BUY";
		} else if (request.getSide() == SideEnum.SIDE_SELL.getValue()) {
			side = "SELL";
		} else {
			side = "BS";
		}

		// bs or buy
		if (!side.equalsIgnoreCase("SELL")) {

			double askSize = quote.isSetOfferSize() ? quote.getOfferSize().getValue() : 0.0;
			// A missing size is read as 0.0, so either no offer size or no offer price rejects the
			// request with 1013.
			if ((askSize == 0.0) || !quote.isSetOfferPx()) {

				response = generateErrorResponseInfo(request,
						"1013",
						GwCPErrorConstant.getErrorMsg("1013"));
				MailUtil.sendRFQResponseSysMail("GW-LB1407", response);
				return response;
			}

			response.setAskPriceId(quote.getQuoteID().getValue());
			// Going through String.valueOf keeps the printed decimal of the double, e.g. 1.2345
			// rather than its binary expansion. With an amount of 1000000, the counter amount is
			// 1.2345 × 1000000 = 1234500.0000.
			BigDecimal p1 = new BigDecimal(String.valueOf(quote.getOfferPx().getValue()));
			response.setAskRate(p1);
			response.setCounterAmountAsk(p1.multiply(request.getAmount()));

			response.setAskTradable(true);

			response.setValueDate(quote.getSettlDate().getValue());
		}

		// bs or sell
		if (!side.equalsIgnoreCase("BUY")) {

			double bidSize = quote.isSetBidSize() ? quote.getBidSize().getValue() : 0.0;
			// For BS the ask leg may already be filled here. Failing now replaces the whole
			// response with the 1013 error, so that ask data is dropped.
			if ((bidSize == 0.0) || !quote.isSetBidPx()) {

				response = generateErrorResponseInfo(request,
						"1013",
						GwCPErrorConstant.getErrorMsg("1013"));
				MailUtil.sendRFQResponseSysMail("GW-LB1407", response);
				return response;
			}

			response.setBidPriceId(quote.getQuoteID().getValue());
			BigDecimal p1 = new BigDecimal(String.valueOf(quote.getBidPx().getValue()));
			response.setBidRate(p1);
			response.setCounterAmountBid(p1.multiply(request.getAmount()));
			response.setBidTradable(true);
			// Both legs write the same SettlDate, so for BS the value date is set twice to one
			// value.
			response.setValueDate(quote.getSettlDate().getValue());
		}

		response.setTimeQuoteId(request.getTimeQuoteId());
		response.setCounterpartyId(request.getCounterpartyId());
		response.setCurrencyPair(request.getCurrencyPair());
		response.setSide(request.getSide());
		response.setAmount(request.getAmount());

		// Success is flagged only after every check above has passed. The quote is then stored in
		// the RFQ map under its quote id.
		response.setSuccessFlag(true);

		// The trade date comes from the core service's front date, not from the quote.
		response.setTradeDate(ServiceFactory.getCoreService().getFrontDate());
		response.setMessageTime(DateHelper.getTodaysDate());

		// 更新缓存信息

		messageKeeper.getQuoteRFQMap().put(quote.getQuoteID().getValue(), quote);

		return response;
	}

	/**
	 * Copies the request's ids, pair, side and amount into a failed response with the given code
	 * and message. If copying throws, it logs GAL0015 and returns null.
	 */
	private GwQuoteResponseInfo generateErrorResponseInfo(GwQuoteRequestInfo request,
			String errorCode, String errorMsg) {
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
			log.error(GwErrorCodeHelper.getMessage("GAL0015"), e);
			response = null;
		}
		return response;
	}
}
