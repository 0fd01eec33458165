/*
 * Turns queued cover-trade requests into single-leg SPOT deals on the AutoEx service, and answers
 * the rejections it detects with a failure response over the trade sender plus a system mail. A
 * worker of the AsynchCallback base calls dealItem, which first checks the DM connection and then
 * calls executeSpotDeal. That method picks a quoted band from the spot rate cache filled by
 * DKIBRateCallback, records the request in the data container's pending spot-deal map keyed by
 * cover id, and only then submits the deal. Account, user details, service and sender are taken
 * once from singletons in the constructor and shared by all later calls.
 */
package cn.mitavo.jhf.gws.dkib.callback;

import cn.mitavo.jhf.core.bo.enums.SideEnum;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.dkib.DKIBDataContainer;
import cn.mitavo.jhf.gws.dkib.DKIBProperty;
import cn.mitavo.jhf.gws.dkib.DKIBService;
import cn.mitavo.jhf.gws.dkib.cpop.DKIBServiceImplement;
import cn.mitavo.jhf.gws.dkib.util.InstrumentKey;

import com.fenvolio.dm.client.model.UserDetails;
import com.fenvolio.dm.fx.client.autoex.api.AutoExService;
import com.fenvolio.dm.fx.client.model.Account;
import com.fenvolio.dm.fx.client.model.Deal;
import com.fenvolio.dm.fx.client.model.Leg;
import com.fenvolio.dm.fx.client.model.ObjectFactory;
import com.fenvolio.dm.fx.client.model.Rate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * The Class DKIBFXTradeCallback.
 */
public class DKIBFXTradeCallback extends AsynchCallback {

    /** The LOG. */
    private static Log LOG = LogUtil.getLog(DKIBFXTradeCallback.class);

    /** The request log */
    private GWDataLogger requestLog = null;

    /** The account. */
    private Account account = null;

    /** The user details. */
    private UserDetails userDetails = null;

    /** The auto ex service. */
    private AutoExService autoExService = null;

    /** The data container. */
    private DKIBDataContainer dataContainer = null;

    /** The sender. */
    private FXTradeSender sender = null;

    /**
     * Constructor.
     *
     * @param threadCount
     *            the thread count
     */
    public DKIBFXTradeCallback(int threadCount) {
        super(threadCount);

        this.requestLog = GWDataLogger.getInstance("CpTradeRequest");

        // Account, user details and AutoEx service are fetched once here, so every deal built
        // later carries the same counterparty id and user id.
        DKIBServiceImplement drService = DKIBServiceImplement.getInstance();
        this.account = drService.getAccounts();
        this.userDetails = drService.getUserDetails();
        this.autoExService = drService.getAutoExService();

        this.dataContainer = DKIBDataContainer.getInstance();

        // Failure responses built in fetchFailureResponse go out through this sender, via
        // sendResponse.
        this.sender = DKIBService.getInstance().getTradeResponseSender();

        LOG.debug("DKIBFXTradeCallback Created Completed...");
    }

    /*
     * (non-Javadoc)
     *
     * @see cn.mitavo.jhf.gws.common.callback.AsynchCallback#dealItem()
     */
    @Override
    public void dealItem(Object workItem) {
        try {
            // A work item of any other type throws ClassCastException, which the RuntimeException
            // handler below only logs, so no response is sent for it.
            GwCpTradeRequestInfo tradeRequest = (GwCpTradeRequestInfo) workItem;

            // When the DM connection is down, checkMarketContext has already sent the 1001 failure
            // response, so the request is simply dropped here.
            if (!this.checkMarketContext(tradeRequest)) {
                LOG.error("Error checking market context, market closed.");
                return;
            }

            // A false result means the failure was already answered or logged inside
            // executeSpotDeal, so only a warning is added here.
            if (!this.executeSpotDeal(tradeRequest))
                LOG.warn("Error executing a spot deal. ");

        } catch (RuntimeException e) {
            LOG.error("Search a proper price error", e);
        }

    }

    /**
     * Execute spot deal.
     *
     * @param tradeRequest
     *            the trade request
     * @return true, if successful
     */
    private boolean executeSpotDeal(GwCpTradeRequestInfo tradeRequest) {

        // deal and clientRef are declared outside the first try so that the second phase can
        // submit the same deal and clean up the pending entry by the same key.
        Deal deal = null;
        String clientRef = null;

        try {
            deal = ObjectFactory.createDeal();

            deal.setCCYPair(tradeRequest.getCurrencyPair());
            deal.setType("SPOT");
            deal.setCounterpartyId(this.account.getId());
            deal.setNonDeliverableForward(false);

            // The rate is looked up before the leg is built; a null result means
            // searchProperSpotPrice has already sent a 1003 response, so returning without another
            // one avoids a duplicate.
            Rate lastRateForSize = this.searchProperSpotPrice(tradeRequest);

            if (lastRateForSize == null) {
                LOG.info("searchProperSpotPrice(tradeRequest) is  null. coverId:" + tradeRequest.getCpCoverId());
                return false;
            }

            Leg spotLeg = ObjectFactory.createLeg();

            String side = "";

            // Any side value other than buy or sell throws FXMessageException, which the catch
            // below turns into a 1003 failure response.
            if (tradeRequest.getSide() == SideEnum.SIDE_BUY.getValue()) {
                side = "BUY";
            } else if (tradeRequest.getSide() == SideEnum.SIDE_SELL.getValue()) {
                side = "SELL";
            } else {
                throw new FXMessageException("Side is Unknown!");
            }

            spotLeg.setSide(side);
            spotLeg.setAmount(tradeRequest.getAmount());
            spotLeg.setSpotRateId(lastRateForSize.getId());
            // A SELL uses the bid and a BUY uses the ask, matching the size side checked in
            // searchProperSpotPrice, e.g. bid 1.1048 / ask 1.1050 gives 1.1050 for a buy.
            spotLeg.setSpotRate("SELL".equals(side) ? lastRateForSize.getBid() : lastRateForSize.getAsk());
            // The amount is stated in the pair's base currency, e.g. EUR for EUR/USD.
            spotLeg.setCurrency(getBaseCcy(tradeRequest.getCurrencyPair()));
            spotLeg.setTenor("SP");

            deal.setLegs(new Leg[] { spotLeg });
            deal.setUserId(this.userDetails.getUserId());
            deal.setClientUserId(this.userDetails.getUserId());

            // The cover id is both the deal's client reference and the pending-map key, so the
            // same value identifies the request in both places.
            clientRef = tradeRequest.getCpCoverId();

            deal.setClientRef(clientRef);

            // The deal is logged before it is registered and submitted, so failed submissions
            // still appear in the request log.
            this.requestLog.write(deal.toString());

            // The request must be in the pending map before execute is called; with the XML
            // persist switch on, the container's put method is used instead of a direct map put.
            if (DKIBProperty.XMLLogPersistSwitchValue.equalsIgnoreCase("true"))
                dataContainer.putSpotDealRequestMapItem(clientRef, tradeRequest);
            else
                dataContainer.getSpotDealRequestMap().put(clientRef, tradeRequest);

        } catch (Exception e) {
            // Any exception while building or registering the deal is answered with error 1003,
            // and the deal is never submitted.
            String errorCode = "1003";
            String errorMessage = GwCPErrorConstant.getErrorMsg(errorCode);
            fetchFailureResponse(tradeRequest, errorCode, errorMessage);
            LOG.error("executeSpotDeal_SETP1 Err!", e);
            return false;
        }

        try {
            try {

                // Only a RuntimeException is handled here. It removes the pending entry through
                // the same path that added it, and the request is answered with 1005.
                this.autoExService.execute(deal);

            } catch (RuntimeException e) {

                if (DKIBProperty.XMLLogPersistSwitchValue.equalsIgnoreCase("true")) {
                    if (dataContainer.getSpotDealRequestMap().containsKey(clientRef))
                        dataContainer.removeSpotDealRequestMapItem(clientRef, tradeRequest);
                } else {
                    if (dataContainer.getSpotDealRequestMap().containsKey(clientRef))
                        dataContainer.getSpotDealRequestMap().remove(clientRef);
                }
                fetchFailureResponse(tradeRequest, "1005", GwCPErrorConstant.getErrorMsg("1005"));
                LOG.error("execute deal error", e);
                return false;
            }

            // If the entry is already gone when execute returns, it was removed elsewhere before
            // this check; only a warning is logged and the deal still counts as executed.
            if (!this.dataContainer.getSpotDealRequestMap().containsKey(clientRef)) {
                StringBuilder sb = new StringBuilder();
                sb.append("Executed trade request lagging.").append(" [Request Transaction ID: ").append(clientRef)
                        .append(" ]");
                LOG.warn(sb.toString());
            }

            return true;
        } catch (Exception e) {
            // Exceptions other than RuntimeException in this phase are only logged: no failure
            // response is sent and the pending entry stays in the map.
            LOG.error("executeSpotDeal_SETP2 Err!", e);
            return false;
        }
    }

    /**
     * Send response.
     *
     * @param response
     *            the info
     * @throws FXMessageException
     *             the GwCP message exception
     * @throws JMSException
     *             the JMS exception
     */
    private void sendResponse(GwCpTradeResponseInfo response) throws FXMessageException, JMSException {
        // FXMessageException and JMSException propagate to fetchFailureResponse, which logs them
        // and returns false.
        sender.sendTrade(response);
    }

    /**
     * Takes the first three characters of a pair written as two three-letter codes with one
     * separator, e.g. EUR/USD gives EUR; a string shorter than three characters throws
     * StringIndexOutOfBoundsException.
     */
    public static String getBaseCcy(String ccyPair) {
        return ccyPair.substring(0, 3);
    }

    /**
     * Takes characters 4 to 6 and skips the separator at index 3, e.g. EUR/USD gives USD; the pair
     * needs at least seven characters.
     */
    public static String getTermsCcy(String ccyPair) {
        return ccyPair.substring(4, 7);
    }

    /**
     * Search a proper ask or bid price for a trade request.
     *
     */
    private Rate searchProperSpotPrice(GwCpTradeRequestInfo tradeRequest) {
        Rate rate = null;

        try {
            String currencyPair = tradeRequest.getCurrencyPair();
            // The key uses the SP tenor, so only quotes that DKIBRateCallback cached under that
            // tenor are found.
            InstrumentKey instrumentKey = new InstrumentKey(getBaseCcy(currencyPair), getTermsCcy(currencyPair), "SP");
            CountLimitCache rateList = (CountLimitCache) this.dataContainer.getSpotRateMap().get(instrumentKey);

            // No cache for this pair is answered with error 1003.
            if (rateList == null) {
                fetchFailureResponse(tradeRequest, "1003", GwCPErrorConstant.getErrorMsg("1003"));
                return null;
            }

            List rates = (List) rateList.getNew();

            Iterator rateIterator = rates.listIterator();

            // The first band whose size on the request's side covers the amount wins, and an
            // inactive band ends the search with no rate. E.g. sizes 1M and 5M with a 3M request:
            // band 0 is rejected and band 1 is chosen. If no band covers the amount, the last pass
            // leaves rate null, and an empty list also leaves it null.
            while (rateIterator.hasNext()) {
                rate = (Rate) rateIterator.next();
                if (!rate.isActive()) {
                    rate = null;
                    break;
                }

                BigDecimal rateSize = tradeRequest.getSide() == SideEnum.SIDE_SELL.getValue() ? rate.getBidSize()
                        : rate.getAskSize();

                // Compare request's amount with rate size.
                if ((tradeRequest.getAmount() == null && rateSize == null)) {
                    break;
                } else if (rateSize.compareTo(tradeRequest.getAmount()) >= 0) {
                    break;
                } else {
                    rate = null;
                }
            }
            // Even a band whose size matches must pass CheckPrice.check against its ask, bid and
            // id before it is used.
            if (rate != null && CheckPrice.check(tradeRequest, rate.getAsk().doubleValue(), rate.getBid().doubleValue(), rate.getId())) {
                return rate;
            }

            // Each path here that returns null first attempts a 1003 response, which is why
            // executeSpotDeal adds none of its own.
            String errorCode = "1003";
            String errorMessage = GwCPErrorConstant.getErrorMsg(errorCode);
            fetchFailureResponse(tradeRequest, errorCode, errorMessage);
            LOG.warn(new StringBuilder("Got unavailable rate, Cancel send message - [ ").append(tradeRequest.toString()).append(" ]").toString());

            rate = null;

            return rate;
        } catch (RuntimeException e) {
            String errorCode = "1003";
            String errorMessage = GwCPErrorConstant.getErrorMsg(errorCode);
            fetchFailureResponse(tradeRequest, errorCode, errorMessage);
            LOG.error("Search a proper price error", e);
            return null;
        }
    }

    /**
     * Check market context.
     */
    private boolean checkMarketContext(GwCpTradeRequestInfo request) {

        // Only the DM connection flag is checked; when it is false, a 1001 failure response is
        // sent here, so callers must not send another.
        boolean result = true;

        /** Check DMConnect state. */
        if (!this.dataContainer.isDmConnected()) {

            String errorCode = "1001";
            String errorMessage = GwCPErrorConstant.getErrorMsg(errorCode);
            this.fetchFailureResponse(request, errorCode, errorMessage);

            result = false;
        }

        return result;
    }

    /**
     * Send a failure response for the request and notify by system mail.
     *
     * @param request
     *            the trade request
     * @param errorCode
     *            the error code
     * @param errorMsg
     *            the error message
     * @return true, if the response was sent
     */
    private boolean fetchFailureResponse(GwCpTradeRequestInfo request, String errorCode, String errorMsg) {
        // The response echoes the request's identifying fields, including the cover id, with the
        // success flag off.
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

            // The response is sent before the mail; if sending throws, no mail goes out and false
            // is returned, though the callers in this class ignore the result.
            this.sendResponse(response);

            this.sendSysMail("GW-DKIB1907", response);
        } catch (FXMessageException e) {
            LOG.error("JMS Message send Exception", e);
            return false;
        } catch (JMSException e) {
            LOG.error("JMS Message send Exception", e);
            return false;
        } catch (Exception e) {
            LOG.error("create response info error.", e);
            return false;
        }
        return true;
    }

    /**
     * Send a system mail about a failed trade request.
     *
     * @param mailID
     *            the mailID string
     * @param info
     *            the failure response
     */
    private void sendSysMail(String mailID, GwCpTradeResponseInfo info) {

        String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
        Map<String, String> paramters = new HashMap<String, String>();

        // Only GW-DKIB1907 fills in parameters; any other id is mailed with an empty map.
        if (mailID.equals("GW-DKIB1907")) {
            paramters.put("Reason", info.getErrorMsg());
            paramters.put("CoverId", info.getCpCoverId());
            paramters.put("CurrencyPair", info.getCurrencyPair());
            paramters.put("QuotesId", info.getPriceId());
            paramters.put("TradeTime", messageTime);
        }

        // Mail failures are logged and swallowed, so they never reach the trade handling that
        // called this method.
        try {
            SysMailService.sendMail(mailID, paramters);
        } catch (RuntimeException e) {
            LOG.error("Send Mail to FX Error", e);
        }
    }

}
