package cn.mitavo.jhf.gws.lb.callback;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.lb.LBService;
import cn.mitavo.jhf.gws.lb.common.FixUtil;
import cn.mitavo.jhf.gws.lb.common.GwErrorCodeHelper;
import cn.mitavo.jhf.gws.lb.common.LBMessageKeeper;
import cn.mitavo.jhf.gws.lb.common.MailUtil;

import org.apache.commons.logging.Log;

import quickfix.fix44.Quote;
import quickfix.fix44.QuoteResponse;

/**
 * LBFXTradeCallback
 */
public class LBFXTradeCallback extends AsynchCallback {

	private LBMessageKeeper messageKeeper = null;
	private FXTradeSender sender = null;
	private static Log log = LogUtil.getLog(LBFXTradeCallback.class);
	/**
	 * Records the outgoing FIX text of each trade before it is sent.
	 */
	private GWDataLogger cpRequestLog = GWDataLogger.getInstance("CpTradeRequest");

	public LBFXTradeCallback(int n) {
		super(n);
		messageKeeper = LBService.getInstance().getLBControl();
		sender = LBService.getInstance().getTradeResponseSender();
	}

	/**
	 * 处理 tibco 消息
	 * 
	 * @param o
	 *            GwCpTradeRequestInfo
	 */
	@Override
	public void dealItem(Object o) {

		log.debug("==GSFXTradeCallback#dealItem Begin...==");

		GwCpTradeRequestInfo tradeRequest = (GwCpTradeRequestInfo) o;
		// check has already sent any error response, so a false result needs no further action
		// here.
		if (check(tradeRequest)) {
			try {
				// If no quote is cached for the pair, the resulting exception is caught below and
				// answered with error 1005.
				Quote quote = (Quote) messageKeeper.getQuoteMap().get(
						tradeRequest.getCurrencyPair());
				String priceID = quote.getQuoteID().getValue();
				double askPrice = quote.getOfferPx().getValue();
				double bidPrice = quote.getBidPx().getValue();
				boolean priceOK = CheckPrice.check(tradeRequest, askPrice, bidPrice, priceID);

				if (priceOK) {
					QuoteResponse trade = FixUtil.genQuoteResponse(tradeRequest);
					cpRequestLog.write(trade.toString());
					// The request is recorded under its cover id before the send is attempted.
					messageKeeper.putRequests(tradeRequest.getCpCoverId(), tradeRequest);

					// A false result is turned into an exception so that the catch block below
					// answers the requester with 1005.
					if (!FixUtil.sendMessage(trade)) {
						throw new IllegalStateException("The session did not send the order");
					}
				} else {

					GwCpTradeResponseInfo tradeResponse = new GwCpTradeResponseInfo();

					tradeResponse = generateErrorResponseInfo(tradeRequest,
							"1006",
							GwCPErrorConstant.getErrorMsg("1006"));
					log.info("[Trade Request Error-----Price is old]="
							+ tradeResponse.toString());
					sendResponseInfo(tradeResponse);
				}
			} catch (Exception e) {

				log.error(GwErrorCodeHelper.getMessage("GAL0002"), e);
				// The keeper is consulted only when the request carries a cover id, since that id
				// is the key.
				if (tradeRequest.getCpCoverId() != null) {
					messageKeeper.getRequests(tradeRequest.getCpCoverId());
				}
				sendResponseInfo(generateErrorResponseInfo(tradeRequest,
						"1005",
						GwCPErrorConstant.getErrorMsg("1005")));

			}
		}
		log.debug("==GSFXTradeCallback#dealItem End==");

	}

	private boolean check(GwCpTradeRequestInfo tradeRequest) {
		GwCpTradeResponseInfo tradeResponse = new GwCpTradeResponseInfo();
		boolean connected = false;

		try {
			// If reading the connection state throws, connected stays false. The request is then
			// answered with 1005, and dealItem does nothing more.
			connected = messageKeeper.isConnectOn();
			if (!connected) {

				tradeResponse = generateErrorResponseInfo(tradeRequest,
						"1001",
						GwCPErrorConstant.getErrorMsg("1001"));
				log.info("[Trade Request Error]=" + tradeResponse.toString());
				MailUtil.sendTradeResponseSysMail("GW-LB1402", tradeResponse);
				sendResponseInfo(tradeResponse);
			}
		} catch (Exception e) {
			tradeResponse = generateErrorResponseInfo(tradeRequest,
					"1005",
					GwCPErrorConstant.getErrorMsg("1005"));

			log.error(GwErrorCodeHelper.getMessage("GAL0002"), e);

			sendResponseInfo(tradeResponse);
			MailUtil.sendTradeResponseSysMail("GW-LB1402", tradeResponse);
		}

		// The connection state returned is the value tested above.
		return connected;
	}

	/**
	 * Echoes the request's cover id, price id, pair, side, amount and rate into a failed response
	 * with the given code. If a getter throws, it logs GAL0015 and returns null.
	 */
	private GwCpTradeResponseInfo generateErrorResponseInfo(GwCpTradeRequestInfo request,
			String errorCode, String errorMsg) {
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
			log.error(GwErrorCodeHelper.getMessage("GAL0015"), e);
			response = null;
		}
		return response;
	}

	/**
	 * Sends are serialized on the shared sender, and send failures are logged under GAL0013
	 * without retry.
	 */
	private void sendResponseInfo(GwCpTradeResponseInfo tradeResponse) {
		try {
			synchronized (sender) {
				sender.sendTrade(tradeResponse);
			}
		} catch (JMSException e) {
			log.error(GwErrorCodeHelper.getMessage("GAL0013"), e);
		} catch (FXMessageException e) {
			log.error(GwErrorCodeHelper.getMessage("GAL0013"), e);
		}
	}
}
