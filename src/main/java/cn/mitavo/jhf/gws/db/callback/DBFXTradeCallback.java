/*
 * Turns each queued trade request into a trade against the newest cached quotes for its currency
 * pair, then sends the outcome back through DBService's trade response sender. dealItem casts the
 * work item, calls trade, and sends the result only when it is non-null. trade first checks the
 * connect flag in DBAPIControlData, which DBStatusCallback also toggles. It then picks the side,
 * fetches the newest Quotes through findNewTradeQuotes, checks the price and tradability, and
 * calls quote.trade. It maps the result status to a success reply from fetchOKResponse or a reject
 * reply from fetchNGResponse, and sendSysMail raises operator mails for connection loss,
 * exceptions and unknown outcomes.
 */
package cn.mitavo.jhf.gws.db.callback;

import cn.mitavo.jhf.core.bo.enums.SideEnum;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.Round;
import cn.mitavo.jhf.gws.db.DBAPIControlData;
import cn.mitavo.jhf.gws.db.DBService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;

public class DBFXTradeCallback extends AsynchCallback {

	/**
	 * Singleton state that supplies the connect flag read in trade and the per-pair rate map read
	 * in findNewTradeQuotes.
	 */
	private DBAPIControlData apiControlData = null;
	private static Log log = LogUtil.getLog(DBFXTradeCallback.class);

	/**
	 * The request log records the chosen quote just before trading, and the response log records
	 * the raw TradeResult.
	 */
	private GWDataLogger requestLog = GWDataLogger
			.getInstance("CpTradeRequest");
	private GWDataLogger responseLog = GWDataLogger
			.getInstance("CpTradeResponse");
	/**
	 * The count is passed unchanged to AsynchCallback.
	 */
	public DBFXTradeCallback(int count) {
		super(count);
		apiControlData = DBAPIControlData.getInstance();
	}

	/**
	 * A null result from trade means the outcome is unknown or no reply could be built, so nothing
	 * is sent. JMS and format errors are only logged; the request is not retried here.
	 */
	public void dealItem(Object workItem) {
		log.debug("==DBFXTradeCallback#dealItem Begin...==");
		GwCpTradeRequestInfo tradeRequest = (GwCpTradeRequestInfo)workItem;
		GwCpTradeResponseInfo tradeResponse = this.trade(tradeRequest);
		try {
			FXTradeSender sender = DBService.getInstance()
					.getTradeResponseSender();
			// Holding the sender's monitor serialises sendTrade calls from worker threads that
			// lock the same sender instance.
			synchronized (sender) {
				if (tradeResponse != null) {
					sender.sendTrade(tradeResponse);
				}
			}
		} catch (JMSException e) {
			log.error("JMS Message send Exception", e);
		} catch (FXMessageException e) {
			// File a log when Format error happens
			log.error("MessageFormat Error", e);
		}
		log.debug("==DBFXTradeCallback#dealItem End==");
	}
	
	/**
	 * Executes the trade request against the latest quotes and builds the response.
	 * 
	 * @param tradeRequest
	 */
	private GwCpTradeResponseInfo trade(GwCpTradeRequestInfo tradeRequest) {
		Quote quote = null;
		GwCpTradeResponseInfo tradeResponse = null;
		String side = null;
		Quotes tradeQuotes = null;
		try {
			// While the connect flag is off, the request is rejected with 1001 and mailed before
			// any quote is touched.
			if (!apiControlData.isConnectOn()) {
				String errorCode = "1001";
				tradeResponse = this.fetchNGResponse(tradeRequest, errorCode,
						GwCPErrorConstant.getErrorMsg(errorCode));
				sendSysMail("GW-DB1102", tradeResponse);
				return tradeResponse;
			}
		
			// Converts the request's side enum value into the "B"/"S" letter that getQuote
			// expects. Any other value throws, and the catch below reports it as 1005.
			if (tradeRequest.getSide() == SideEnum.SIDE_BUY.getValue()) {
				side = "B";
			} else if (tradeRequest.getSide() == SideEnum.SIDE_SELL.getValue()) {
				side = "S";
			} else {
				throw new FXMessageException("Side is Unknown!");
			}
			// findNewTradeQuotes returns null when the pair has no cache or an error occurs. getId
			// then throws, which also ends in 1005.
			tradeQuotes = this.findNewTradeQuotes(tradeRequest);
			String priceID = tradeQuotes.getId();
			// The contract currency is the first three characters of the pair, so "USDJPY" quotes
			// in "USD". The request amount is passed as a double.
			quote = tradeQuotes.getQuote(side, "SPOT", tradeRequest
					.getCurrencyPair().substring(0, 3), tradeRequest.getAmount()
					.doubleValue());
			
			// The spot rate is rounded to the quote set's own spot decimals before the freshness
			// check.
			double price = Round.round(quote.getSpotRate(), tradeQuotes.getSpotPriceDecimals());
				
			// The rounded price is passed as both price arguments together with the quote id. A
			// failed check is rejected as 1006 without a mail.
			if(!CheckPrice.check(tradeRequest, price, price, priceID)){
				tradeResponse = this.fetchNGResponse(tradeRequest,
						"1006", GwCPErrorConstant.getErrorMsg("1006"));
				log.info("[Trade Request Error-----Price is old]="
						+ tradeResponse.toString());
				return tradeResponse;
			}
			
				
			// Reached only after the price check passes, so the request log holds only quotes that
			// went on to the tradability test.
			requestLog.write(quote.toString());
			
			// A quote that is not tradable or not valid is rejected with the same 1006 code, also
			// without a mail.
			if (!quote.isTradable() || !quote.isValid()) {
				String errorCode = "1006";
				tradeResponse = this.fetchNGResponse(tradeRequest, errorCode,
						GwCPErrorConstant.getErrorMsg(errorCode));
				log.info("Rejected message[trade Rejected]="
						+ tradeResponse.toString());
				return tradeResponse;
			}
		} catch (Exception e) {
			// Any exception before the trade call, including an unknown side or missing quotes,
			// becomes a 1005 reply that is both returned and mailed.
			String errorCode = "1005";
			tradeResponse = this.fetchNGResponse(tradeRequest, errorCode,
					GwCPErrorConstant.getErrorMsg(errorCode));
			log.error("Unknown Exception", e);
			sendSysMail("GW-DB1102", tradeResponse);
			return tradeResponse;
		}
		
		try{
			// The request's cover id is handed to the counterparty as the trade reference.
			TradeResult tradeResult = quote.trade(tradeRequest.getCpCoverId());
			
			responseLog.write(tradeResult.toString());
			
			// Status 1 is a fill. acknowledge runs even when the reply could not be built, because
			// fetchOKResponse catches its own errors and returns null.
			if (tradeResult.getStatus() == 1) {
				tradeResponse = this.fetchOKResponse(tradeRequest, tradeResult);
				tradeResult.acknowledge();
				if (tradeResponse == null) {
					// The trade is filled but no reply could be built, so it is mailed like an
					// unknown outcome and nothing goes back to the requester.
					String errorCode = "1005";
					sendSysMail("GW-DB1103", this.fetchNGResponse(tradeRequest, errorCode,
							GwCPErrorConstant.getErrorMsg(errorCode)));
				}
				return tradeResponse;
			} else if (tradeResult.getStatus() == 2) {
				tradeResponse = this.fetchNGResponse(tradeRequest, tradeResult
						.getErrorCode(), tradeResult.getErrorMessage());
				log.info("Rejected message[trade Rejected]="
						+ tradeResponse.toString());
				return tradeResponse;
			} else if (tradeResult.getStatus() == 3) {
				tradeResponse = this.fetchNGResponse(tradeRequest, tradeResult
						.getErrorCode(), tradeResult.getErrorMessage());
				log.info("Unknown message returned[trade Unknown]"
						+ tradeResponse.toString());
				sendSysMail("GW-DB1103", tradeResponse);
				// Unknown can not response
				return null;
			} else {
				// Any other status is only logged, and no reply or mail is produced.
				log.error("UNKONW tradeResult.getStatus(): "
						+ tradeResult.getStatus());
				return null;
			}
		} catch (Exception e) {
			// An exception during or after the trade call is mailed as 1005, but null is returned
			// because the fill state cannot be known.
			String errorCode = "1005";
			tradeResponse = this.fetchNGResponse(tradeRequest, errorCode,
					GwCPErrorConstant.getErrorMsg(errorCode));
			log.error("Unknown Exception", e);
			sendSysMail("GW-DB1102", tradeResponse);
			return null;
		}
	}

	/**
	 * Looks up the CountLimitCache for the request's pair and takes its newest entry. If the pair
	 * has no entry, the null cache throws, which is logged and turned into null.
	 */
	private Quotes findNewTradeQuotes(GwCpTradeRequestInfo tradeRequest) {
		try {
			String currencyPair = null;
			Quotes tradeQuotes = null;
			currencyPair = tradeRequest.getCurrencyPair();
			CountLimitCache quotesList = (CountLimitCache) apiControlData
					.getRateMap().get(currencyPair);
			Quotes quotes = (Quotes) quotesList.getNew();
			if (quotes != null) {
				tradeQuotes = quotes;
			}
			return tradeQuotes;
		} catch (Exception e) {
			log.error("findTradeQuotes error.", e);
			return null;
		}
	}
	
    /**
     * Builds a reject reply that echoes the request's identifiers, side, amount and rate, with
     * successFlag false. It returns null if any copy step throws.
     */
    private GwCpTradeResponseInfo fetchNGResponse(GwCpTradeRequestInfo request,
                                       String errorCode,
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
     * Builds a fill reply from the counterparty's figures: the near left amount rounded to 0
     * decimals, the right amount to 2 and the rate to 6. toPlainString drops exponent form, so a
     * value printed as "1.0E7" becomes "10000000".
     */
    private GwCpTradeResponseInfo fetchOKResponse(GwCpTradeRequestInfo request,
                                       TradeResult tradeResult) {

        GwCpTradeResponseInfo response = new GwCpTradeResponseInfo();

        String tradeDate = null;
        try {
        	
        	// A non-empty trade date on the request wins. Otherwise the core service's front date
        	// is used.
        	if (request.getTradeDate() != null && !"".equals(request.getTradeDate())) {
        		tradeDate = request.getTradeDate();
        	} else {
                tradeDate = ServiceFactory.getCoreService()
                .getFrontDate();        		
        	}

            response.setCpCoverId(request.getCpCoverId());
            response.setPriceId(request.getPriceId());
            response.setCounterpartyId(request.getCounterpartyId());

            response.setCpConfirmId(tradeResult.getTradeId());
            
            
            response.setCurrencyPair(request.getCurrencyPair());

            response.setSide(request.getSide());

            response.setAmount(new BigDecimal(String.valueOf(Round.round(tradeResult.getNearLeftAmount(),0))).toPlainString());
            response.setCounterAmount(new BigDecimal(String.valueOf(Round.round(tradeResult.getNearRightAmount(),2))).toPlainString());
            response.setRate(new BigDecimal(String.valueOf(Round.round(tradeResult.getNearRate(),6))).toPlainString());

            response.setTradeDate(tradeDate);
            response.setCpTradeDate(null);
            // The counterparty's near value date is preferred and stored through setValueDate_.
            // Otherwise the request's value date is copied.
            if (tradeResult.getNearValueDate() != null) {
                response.setValueDate_(tradeResult.getNearValueDate());            	
            } else {
                response.setValueDate(request.getValueDate());            	
            }
            response.setSuccessFlag(true);
            response.setResponseTime(DateHelper.getTodaysDate());

        } catch (Exception e) {

            log.error("create response info error.", e);

            response = null;

        }

        return response;

    }

    /**
     * Fills the template parameters each mail ID needs from the reply, using the current time as
     * the message or trade time. An ID with no branch sends an empty map.
     */
    private void sendSysMail(String mailID, GwCpTradeResponseInfo info) {
        String messageTime = DateHelper.formatYmdHms(DateHelper
                .getTodaysDate());
        Map<String, String> paramters = new HashMap<String, String>();
        if (mailID.equals("GW-DB1101") || mailID.equals("GW-DB1106")) {
            paramters.put("Reason", info.getErrorMsg());
            paramters.put("MessageTime", messageTime);
        } else if (mailID.equals("GW-DB1102")) {
            paramters.put("Reason", info.getErrorMsg());
            paramters.put("CoverId", info.getCpCoverId());
            paramters.put("CurrencyPair", info.getCurrencyPair());
            paramters.put("QuotesId", info.getPriceId());
            paramters.put("TradeTime", messageTime);
        } else if (mailID.equals("GW-DB1104")) {
            paramters.put("CurrencyPair", info.getCurrencyPair());
            paramters.put("PriceID", info.getPriceId());
            paramters.put("ReceivedTime", messageTime);
        } else if (mailID.equals("GW-DB1105")) {
            paramters.put("CurrencyPair", info.getCurrencyPair());
            paramters.put("ErrorReason", info.getErrorMsg());
            paramters.put("TradeTime", messageTime);
        } else if (mailID.equals("GW-DB1108")) {
            paramters.put("reason", info.toString());
        } else if (mailID.equals("GW-DB1103")) {
            paramters.put("CurrencyPair", info.getCurrencyPair());
            // Converts the numeric side back to its enum name, and uses the reply's creation time
            // as the request time.
            paramters.put("Side", SideEnum.getEnum(info.getSide()).getName());
            paramters.put("Amount", info.getAmount().toPlainString());
            paramters.put("requestTime", DateHelper.formatYmdHms(info
                    .getResponseTime()));
            paramters.put("cpCoverId", info.getCpCoverId());
        }

        SysMailService.sendMail(mailID, paramters);
    }

}
