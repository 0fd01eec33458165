/*
 * Receives deal results from the AutoEx client, matches each one to its pending trade request by
 * client reference, and sends a trade response through the FXTradeSender. The constructor
 * registers this object as a deal listener; onDeal only passes the deal to enQueue, and dealItem
 * takes a work item, casts it to Deal and does the processing. dealItem logs the raw deal, removes
 * the matching request from the shared request map, and replyTradeResponse turns the deal status
 * into either one success response per leg or a failure response followed by alert mail
 * GW-DKIB1907. Deals whose reference has no pending request are logged and dropped without a
 * response.
 */
package cn.mitavo.jhf.gws.dkib.callback;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.dkib.DKIBDataContainer;
import cn.mitavo.jhf.gws.dkib.DKIBProperty;
import cn.mitavo.jhf.gws.dkib.DKIBService;
import cn.mitavo.jhf.gws.dkib.cpop.DKIBServiceImplement;
import cn.mitavo.jhf.gws.dkib.util.DealStatusesEnum;

import com.fenvolio.dm.fx.client.autoex.api.AutoExService;
import com.fenvolio.dm.fx.client.autoex.api.DealListener;
import com.fenvolio.dm.fx.client.model.Deal;
import com.fenvolio.dm.fx.client.model.Leg;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Deal消息回传服务类
 * 
 */
public class DKIBCPDealCallback extends AsynchCallback implements DealListener {

  private static Log LOG = LogUtil.getLog(DKIBCPDealCallback.class);
  /**
   * Raw log of every deal received, written before any matching is done.
   */
  private GWDataLogger responseLog;
  
  /**
   * Obtained from the DKIBService singleton; every success and failure response goes through it.
   */
  private FXTradeSender sender = null;

  private AutoExService autoExService; // AutoEx
                                       // API客户端类
  private DKIBDataContainer dataContainer; // 数据缓存类，保存交易数据及看板数据

  /**
   * 实例创建方法
   */
  public DKIBCPDealCallback(int threadCount) {
    // threadCount is handed to AsynchCallback unchanged.
    super(threadCount);
    DKIBServiceImplement drService = DKIBServiceImplement.getInstance();
    autoExService = drService.getAutoExService();
    autoExService.addDealListener(this);
    dataContainer = DKIBDataContainer.getInstance();
    responseLog = GWDataLogger.getInstance("CpTradeResponse");
    sender = DKIBService.getInstance().getTradeResponseSender();
    LOG.debug("DKIBCPDealCallback Created Completed...");
  }

  /**
   * Deal回传
   * 
   * @param deal
   *          Deal交易数据
   */
  public void onDeal(Deal deal) {
    // Returns right after queueing, so no matching or response sending happens on the caller's
    // thread.
    enQueue(deal);
  }

  /**
   * 应答交易信息
   */
  private void sendResponse(GwCpTradeResponseInfo response)
      throws FXMessageException, JMSException {
    // Send exceptions propagate to the fetch methods, which turn them into a false result.
    sender.sendTrade(response);
  }
  /**
   * 处理Deal交易主方法
   * 
   * @param workItem
   *          交易信息
   */
  public void dealItem(Object workItem) {
    try {
      // A work item that is not a Deal throws ClassCastException, which is caught at the bottom
      // and logged.
      Deal deal = (Deal) workItem;      
      responseLog.write(deal.toString());
      String clientRef = deal.getClientRef();
      // The client reference is the key of the stored request; an unknown reference, or one
      // already consumed by an earlier deal, is logged and gets no response.
      if (!dataContainer.getSpotDealRequestMap().containsKey(clientRef)) {
        StringBuilder sb = new StringBuilder();
        sb.append("Trade incompleted.").append(" [Request Transaction ID: ")
            .append(clientRef).append(" ]");
        LOG.error(sb.toString());
        return;
      }
      GwCpTradeRequestInfo request = (GwCpTradeRequestInfo)dataContainer.getSpotDealRequestMap().get(clientRef);
      // The switch value is compared ignoring case, so "TRUE" also selects the container method
      // that is given the request as well; otherwise the entry is removed straight from the map.
      if(DKIBProperty.XMLLogPersistSwitchValue.equalsIgnoreCase("true")){
        dataContainer.removeSpotDealRequestMapItem(clientRef,request);
      }else{
        dataContainer.getSpotDealRequestMap().remove(clientRef);
      }

      // response
      replyTradeResponse(deal, request);
    } catch (RuntimeException e) {
      LOG.error("Unknown Error", e);
    }
  }
  
  /**
   * 交易后响应处理的方法
   * @param deal Deal
   * @param request GwCpTradeRequestInfo 交易数据
   */
  private void replyTradeResponse(Deal deal,
      GwCpTradeRequestInfo request) {
    boolean result;
    // getEnum yields null for an unknown status, which is mapped to 0 and so reaches the default
    // branch.
    DealStatusesEnum status = DealStatusesEnum.getEnum(deal.getStatus());
    // Value 1 is success; values 2 to 5 are distinct failure reasons, and every failure, including
    // the default, uses error code 1003.
    switch (status == null ? 0 : status.getValue()) {
      case (1) :
        result = fetchSuccessResponse(request, deal);
        break;
      case (2) : {
        String errorCode = "1003";// 错误码
        String errorMessage = "Submitted the trade with a rate that has expired.";// 错误信息
        result = fetchFailureResponse(request, errorCode,
            errorMessage);
        break;
      }
      case (3) : {
        String errorCode = "1003";// 错误码
        String errorMessage = "The trade request was incorrect.";// 错误信息
        result = fetchFailureResponse(request, errorCode,
            errorMessage);
        break;
      }
      case (4) : {
        String errorCode = "1003";// 错误码
        String errorMessage = "The trade could not be executed, due to an unavailable system.";// 错误信息
        result = fetchFailureResponse(request, errorCode,
            errorMessage);
        break;
      }
      case (5) : {
        String errorCode = "1003";// 错误码
        String errorMessage = "The trade could not be executed due to failed credit check.";// 错误信息
        result = fetchFailureResponse(request, errorCode,
            errorMessage);
        break;
      }
      default : {
        String errorCode = "1003";// 错误码
        String errorMessage = "Unknowe errror";// 错误信息
        result = fetchFailureResponse(request, errorCode,
            errorMessage);
        break;
      }
    }
    // False only when building or sending a response threw; it is logged as a warning and not
    // retried.
    if (!result) {
      StringBuilder sb = new StringBuilder();
      sb.append("Replied the trade response error.")
          .append(" [Request Transaction ID: ")
          .append(deal.getClientRef())
          .append(" ]");
      LOG.warn(sb.toString());
    }
  }
  
  /**
   * 交易成功创建响应信息
   * 
   * @param request
   *          交易数据
   * @param deal
   *          Deal交易数据
   * @return boolean 是否成功
   */
  private boolean fetchSuccessResponse(GwCpTradeRequestInfo request,Deal deal) {
    try {
      GwCpTradeResponseInfo response = new GwCpTradeResponseInfo();
      
      // The request's trade date is used unless it is null or empty, in which case the front date
      // from the core service is used.
      String tradeDate = null;
      if(request.getTradeDate()!=null && !"".equals(request.getTradeDate())){
        tradeDate = request.getTradeDate();
      }else{
        tradeDate = ServiceFactory.getCoreService().getFrontDate();
      }
           
      Leg[] spotLegs = deal.getLegs();
      // One response is sent per leg, and the same response object is reused and overwritten each
      // time; a deal with two legs sends two responses with the request fields repeated and the
      // amounts and rate taken from each leg. With zero legs nothing is sent and true is returned.
      for(int i =0;i<spotLegs.length;i++){
        Leg spotLeg = spotLegs[i];
        response.setCpCoverId(request.getCpCoverId());
        response.setPriceId(request.getPriceId());
        response.setCounterpartyId(request.getCounterpartyId());
        response.setCpConfirmId(deal.getId());
        response.setCurrencyPair(request.getCurrencyPair());
        response.setSide(request.getSide());
        response.setAmount(spotLeg.getAmount().toPlainString());
        response.setCounterAmount(spotLeg.getContraAmount().toPlainString());
        response.setRate(spotLeg.getSpotRate().toPlainString());
        response.setTradeDate(tradeDate);
        // Always cleared, so the response carries only the gateway trade date.
        response.setCpTradeDate(null);
        // The leg's value date is used unless its string form is null or empty, in which case the
        // request's value date is used; a null value date object throws and is caught as a general
        // error.
        if(spotLeg.getValueDate().getAsString()!=null&&!"".equals(spotLeg.getValueDate().getAsString())){
          response.setValueDate(spotLeg.getValueDate().getAsString());
        }else{
          response.setValueDate(request.getValueDate());
        }
        response.setSuccessFlag(true);
        response.setResponseTime(DateHelper.getTodaysDate());
        // If a send for a later leg throws, responses for the earlier legs have already gone out,
        // the remaining legs are skipped, and the method returns false.
        sendResponse(response);
      }
    } catch (FXMessageException e) {
      LOG.error("JMS Message send Exception", e);
      return false;
    } catch (JMSException e) {
      LOG.error("JMS Message send Exception", e);
      return false;
    } catch (Exception e) {
      // Also covers null fields in the deal or legs and failures from getFrontDate.
      LOG.error("create response info error.", e);
      return false;
    }
    return true;
  }

  /**
   * 交易失败创建响应信息
   * 
   * @param request
   *          交易数据
   * @param errorCode
   *          错误码
   * @param errorMsg
   *          错误信息
   * @return boolean 是否成功
   */
  private boolean fetchFailureResponse(GwCpTradeRequestInfo request,String errorCode,String errorMsg) {
    GwCpTradeResponseInfo response = new GwCpTradeResponseInfo();

    try {
      response.setCpCoverId(request.getCpCoverId());
      response.setPriceId(request.getPriceId());
      response.setCounterpartyId(request.getCounterpartyId());
      response.setCurrencyPair(request.getCurrencyPair());
      response.setSide(request.getSide());
      // Unlike success, amount and rate come from the request, and no confirm id, counter amount,
      // trade date or value date is set.
      response.setAmount(request.getAmount());
      response.setRate(request.getRate());
      response.setSuccessFlag(false);
      response.setErrorCode(errorCode);
      response.setErrorMsg(errorMsg);
      response.setResponseTime(DateHelper.getTodaysDate());
      sendResponse(response);
      // The mail goes out only after the response was sent; if sendResponse throws, neither the
      // mail nor true follows.
      sendSysMail("GW-DKIB1907", response);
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
   * 异常邮件发送
   * 
   * @param mailID
   *          邮件ID
   * @param info
   *          GwCpTradeResponseInfo 交易数据
   */
  private void sendSysMail(String mailID, GwCpTradeResponseInfo info) {
    SysMailService sysMailService = null;
    sysMailService = new SysMailService();
    String messageTime = DateHelper.formatYmdHms(DateHelper.getTodaysDate());
    Map<String, String> paramters = new HashMap<String, String>();
    // Only this mail ID fills parameters; any other ID is sent with an empty map.
    if (mailID.equals("GW-DKIB1907")) {
      paramters.put("Reason", info.getErrorMsg());
      paramters.put("CoverId", info.getCpCoverId());
      paramters.put("CurrencyPair", info.getCurrencyPair());
      paramters.put("QuotesId", info.getPriceId());
      paramters.put("TradeTime", messageTime);
    }
    try {
      // A mail failure is logged here and does not change the result of fetchFailureResponse.
      SysMailService.sendMail(mailID, paramters);
    } catch (RuntimeException e) {
      LOG.error("Send Mail to FX Error", e);
    }

  }
}
