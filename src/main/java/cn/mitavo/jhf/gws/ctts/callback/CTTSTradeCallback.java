/*
 * Handles execution messages that come back for orders: reason code "0000" means success and any
 * other code a rejection. Each success first advances the shared resend start sequence in
 * CTTSFetchTimerTask. A success flagged as resent is saved as an execution row in the database
 * unless its confirm id is already there. Other successes and all rejections are matched by order
 * id to the request stored in CTTSMessageKeeper and answered with a response built by FixUtil.
 * Failures while building a response send error 1005 and a system mail, while exceptions that
 * reach dealItem are only logged.
 */
package cn.mitavo.jhf.gws.ctts.callback;

import cn.mitavo.jhf.core.dao.bean.main.JhfCpAutobahnExecution;
import cn.mitavo.jhf.core.dao.bean.main.JhfCpAutobahnExecutionId;
import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.service.exception.CoreException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.ctts.CTTSFetchTimerTask;
import cn.mitavo.jhf.gws.ctts.common.CTTSMessageKeeper;
import cn.mitavo.jhf.gws.ctts.common.FixUtil;
import cn.mitavo.jhf.gws.ctts.common.MailUtil;
import cn.mitavo.jhf.gws.ctts.message.Execution;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.hibernate.Session;

public class CTTSTradeCallback extends AsynchCallback
{
  private static Log log = LogUtil.getLog(CTTSTradeCallback.class);

  /**
   * Write Trade Response into log file.
   */
  private GWDataLogger cpResposelog;
  
  /**
   * Constructor
   * @param item
   */
  public CTTSTradeCallback(int item)
  {
    super(item);
    
    cpResposelog = GWDataLogger.getInstance("CpTradeResponse");
  }

  /**
   * To deal with trade response info
   */
  public void dealItem(Object workItem)
  {
    log.debug("==CTTSTradeCallback#dealItem Begin...==");
    try
    {
      Execution msg = (Execution) workItem;
      cpResposelog.write(msg.toString());
      // A null reason code throws here, and the catch below only logs it.
      if (msg.getReasonCode().equals("0000"))
      {
        // The sequence is updated before branching, so both resent and live successes move it
        // forward.
        setNextRequestCode(msg);
        //Resent messages carry resend flag "1"
        if("1".equals(msg.getResendFlag()))
        {
          // A query or save failure in handleFetchTrade reaches the catch below and is only
          // logged; resent trades never get a response sent.
          handleFetchTrade(msg);
        }
        else
        {
          handleTradeSuccess(msg);
        }
      }
      else
      {
        log.info("order Status " + msg.getReasonCode());
        handleTradeError(msg);
      }
    }
    catch (Exception e)
    { 
      log.error("Message from CP error", e);
    }
    log.debug("==CTTSTradeCallback#dealItem End==");
  }

  /**
   * Keeps the shared CTTSFetchTimerTask.ResendStartSeq at the largest message code seen: an unset
   * or blank stored value is replaced by any present code, otherwise the two codes are compared as
   * numbers.
   */
  private void setNextRequestCode(Execution msg)
  {
    String agwMsgCode = msg.getAgwMsgCode();
    if(CTTSFetchTimerTask.ResendStartSeq == null || agwMsgCode == null || "".equals(CTTSFetchTimerTask.ResendStartSeq.trim()) || "".equals(agwMsgCode.trim()))
    {
      if(agwMsgCode != null && !"".equals(agwMsgCode))
      {
        CTTSFetchTimerTask.ResendStartSeq = agwMsgCode;
      }
      else
      {
        log.warn("AgwMsgCode is null,OrderId="+msg.getOrderId());
      }
    }
    else
    {
      // Codes are compared as doubles rather than strings, so stored "99" and incoming "100" give
      // 100.0 > 99.0 and "100" is kept; an equal or smaller code leaves the stored value. A
      // non-numeric code throws NumberFormatException, which reaches dealItem's catch before the
      // trade is handled.
      double d_AgwMsgCode = Double.parseDouble(agwMsgCode.trim());
      double d_ResendStartSeq = Double.parseDouble(CTTSFetchTimerTask.ResendStartSeq.trim());
      if(d_AgwMsgCode>d_ResendStartSeq)
      {
        CTTSFetchTimerTask.ResendStartSeq = agwMsgCode;
      }
      else
      {
        log.info("AgwMsgCode less ResendStartSeq,AgwMsgCode="+agwMsgCode+",ResendStartSeq="+CTTSFetchTimerTask.ResendStartSeq);
      }
    }
    
  }

  /**
   * Handle the error response info.
   * @param msg
   */
  private void handleTradeError(Execution msg)
  {
    GwCpTradeRequestInfo tradeRequestInfo = null;
    GwCpTradeResponseInfo tradeResponse = new GwCpTradeResponseInfo();
    
    try
    {
      // The original request is found by the execution's order id; with no match, the method
      // returns and no response is sent.
      tradeRequestInfo = CTTSMessageKeeper.getRequests(msg.getOrderId());
      if (tradeRequestInfo == null)
      {
        log.warn("No TradeRequestInfo Matched for the COVERID: " + msg.getOrderId());
        return;
      }
      // The response carries the literal code "TradeError", with the counterparty's reason code as
      // its message.
      tradeResponse = FixUtil.generateErrorResponseInfo(tradeRequestInfo, "TradeError", msg.getReasonCode());
      log.info("Rejected message[trade Rejected]=" + msg.toString());
    }
    catch (Exception e)
    {
      tradeResponse = FixUtil.generateErrorResponseInfo(tradeRequestInfo, "1005", GwCPErrorConstant.getErrorMsg("1005"));
      log.error("Unknown Exception", e);
      MailUtil.sendTradeResponseSysMail("GW-CX1502", tradeResponse);
    }
    // This runs after both the normal path and the catch, so one response goes out unless no
    // request matched.
    FixUtil.sendResponseInfo(tradeResponse);
  }

  /**
   * Handle the success response info.
   * @param msg
   */
  private void handleTradeSuccess(Execution msg)
  {
    GwCpTradeRequestInfo tradeRequestInfo = null;
    GwCpTradeResponseInfo tradeResponse = new GwCpTradeResponseInfo();
    
    try
    {
      tradeRequestInfo = CTTSMessageKeeper.getRequests(msg.getOrderId());
      if (tradeRequestInfo == null)
      {
        log.warn("No TradeRequestInfo Matched for the COVERID: " + msg.getOrderId());
        // The mail carries the empty response created above, since no request was found to build
        // one from.
        MailUtil.sendTradeResponseSysMail("GW-GS1503", tradeResponse);
        return;
      }

      // FixUtil builds the success response by combining the stored request with the execution.
      tradeResponse = FixUtil.generateNormalResponseInfo(tradeRequestInfo, msg);
    }
    catch (Exception e)
    {
      tradeResponse = FixUtil.generateErrorResponseInfo(tradeRequestInfo, "1005", GwCPErrorConstant.getErrorMsg("1005"));
      log.error("Unknown Exception", e);
      MailUtil.sendTradeResponseSysMail("GW-CTTS1502", tradeResponse);
    }
    
    FixUtil.sendResponseInfo(tradeResponse);
  }

  /**
   * Save a resent trade; returns without saving if the order id is
   * null or not longer than 20 characters, or if it already exists.
   * @param msg
   * @throws Exception
   */
  public void handleFetchTrade(Execution msg) throws Exception
  {
    if(msg.getOrderId() != null && msg.getOrderId().length() > 20)
    {
      GwCpTradeResponseInfo trade = FixUtil.genFetchOrderInfo(msg);
      log.info("FetchTradeRecord begin ,agwid="+msg.getAgwMsgCode()+",info:"+trade.toString());
      // Existence is checked by confirm id, so a trade resent twice is stored once; the check and
      // the save run in separate transactions.
      if(queryAUTOBAHNExecution(trade.getCpConfirmId()))
      {
        log.info("FetchTradeRecord existed in the database!---------"+trade);
        return;
      }
      
      saveCpAutobahnTrade(trade);
      log.info("FetchTradeRecord end,agwid="+msg.getAgwMsgCode());
    }
    else
    {
      log.info("FetchTradeRecord,because NormalTrade,so return:"+msg.getOrderId());
    }
      
    
  }
  
  /**
   * create JhfCpAutobahnExecution and save.
   * 
   * @param trade
   * @throws Exception
   */
  public void saveCpAutobahnTrade(GwCpTradeResponseInfo trade) throws Exception
  {
    try
    {
      // The save uses the same transaction argument 100 as the query and commits only if building
      // the entity and session.save both succeed.
      DbSessionFactory.beginTransaction(100);
      Session session = DbSessionFactory.mainSession();
      session.save(this.createCpAutobahnInfo(trade));
      DbSessionFactory.commitTransaction(100);
    }
    catch (Exception e)
    {
      // Any failure, including one from createCpAutobahnInfo, is rolled back and rethrown wrapped,
      // so handleFetchTrade and dealItem see it.
      DbSessionFactory.rollbackTransaction(100);
      log.error("createCpTrade failed", e);
      throw new Exception("createCpTrade failed", e);
    }
  }
  
  /**
   * Create JhfCpAutobahnExecution and read value from GwCpTradeResponseInfo
   * @param trade
   * @return JhfCpAutobahnExecution
   * @throws CoreException
   * @throws ParseException 
   */
  private JhfCpAutobahnExecution createCpAutobahnInfo(GwCpTradeResponseInfo trade)throws CoreException, ParseException
  {
    // One timestamp serves as both input and update date, so a new row has them equal.
    Timestamp updateDate = DateHelper.getSystemTimestamp();
    BigDecimal big_ONE = BigDecimal.ONE;
    JhfCpAutobahnExecution result = new JhfCpAutobahnExecution();
    JhfCpAutobahnExecutionId id = new JhfCpAutobahnExecutionId();
    id.setCpConfirmId(trade.getCpConfirmId());
    id.setCounterpartyId(trade.getCounterpartyId());
    result.setId(id);
    result.setCurrencyPair(trade.getCurrencyPair());
    // Side -1 is stored as near side -1; every other side, including 0, is stored as 1.
    if(trade.getSide()==-1)
      result.setNearSide(NumberUtils.createBigDecimal("-1")) ;
    else
      result.setNearSide(big_ONE) ;
    result.setNearLeftAmount(trade.getAmount());
    result.setNearRightAmount(trade.getCounterAmount());
    result.setNearRate(trade.getRate());
    result.setNearValueDate(trade.getValueDate());
    result.setBookingType(big_ONE);
    result.setExecutionDatetime(trade.getResponseTime());
    // The core service derives the execution date from the response time instead of using the
    // system clock.
    result.setExecutionDate(ServiceFactory.getCoreService().getFrontDateByExecutionDatatime(trade.getResponseTime()));
    result.setClientReference(trade.getTradeComment());
    result.setSuccessFlag(big_ONE);
    // New rows start with the write-cpexecution flag at 0, while the success flag, active flag and
    // booking type are all 1.
    result.setWriteCpexecutionFlag(NumberUtils.createBigDecimal("0"));
    result.setInputDate(updateDate);
    result.setUpdateDate(updateDate);
    result.setActiveFlag(big_ONE);
    
    return result;
  }
  
  /**
   * if cpconfirmid is existed return true
   * @param id
   * @return boolean
   * @throws Exception
   */
  public boolean queryAUTOBAHNExecution(String id) throws Exception
  {
    boolean isExisted = false;
    try
    {
      DbSessionFactory.beginTransaction(100);
      Session session = DbSessionFactory.mainSession();
      
      // Hibernate's uniqueResult returns null when no row matches and throws if more than one row
      // shares the confirm id.
      Object result = session.createQuery("from JhfCpAutobahnExecution where id.cpConfirmId=:id").setString("id", id).uniqueResult();
      // The transaction is committed before the result is inspected, so it is closed whether or
      // not a row was found.
      DbSessionFactory.commitTransaction(100);
      if(result!=null) isExisted = true;
      return isExisted;
    }
    catch (Exception e)
    {
      DbSessionFactory.rollbackTransaction(100);
      log.error("queryCpTrade failed", e);
      throw new Exception("queryCpTrade failed", e);
    }
    
  }


}
