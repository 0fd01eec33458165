/*
 * Checks a trade request handed in as a work item, prices it against the latest cached quote for
 * its currency pair, and either answers with an error response or turns it into an order and sends
 * it. The quote comes from CTTSMessageKeeper, where the rate callback stores incoming prices. The
 * request is stored there under its cover id before the order leaves. Any exception while pricing
 * or sending is answered with error 1005.
 */
package cn.mitavo.jhf.gws.ctts.callback;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeResponseInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.constant.GwCPErrorConstant;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.ctts.common.CTTSMessageKeeper;
import cn.mitavo.jhf.gws.ctts.common.FixUtil;
import cn.mitavo.jhf.gws.ctts.message.Order;
import cn.mitavo.jhf.gws.ctts.message.Price;

import org.apache.commons.logging.Log;

public class CTTSFXTradeCallback extends AsynchCallback
{
  private static Log log = LogUtil.getLog(CTTSFXTradeCallback.class);
  
  /**
   * Write Trade Request into log file.
   */
  private GWDataLogger cpRequestLog;
  
  public CTTSFXTradeCallback(int item)
  {
    super(item);
    cpRequestLog = GWDataLogger.getInstance("CpTradeRequest");
  }

  /**
   * Deal with the trade request from other GWs.
   */
  @Override
  public void dealItem(Object workItem)
  {
    log.debug("==CTTSFXTradeCallback#dealItem Begin...==");
    GwCpTradeRequestInfo tradeRequest = (GwCpTradeRequestInfo)workItem;
    // Requests that fail FixUtil.check get no response from this method; only the closing debug
    // line is logged.
    if(FixUtil.check(tradeRequest))
    {
      try
      {
        double price = 0.0;
        Price rate = CTTSMessageKeeper.getRate(tradeRequest.getCurrencyPair());
        String priceID = rate.getPriceId();
        // Side -1 prices from the quote's bid and side 1 from its ask; any other side leaves price
        // at 0.0, and that value is what CheckPrice receives.
        switch (tradeRequest.getSide())
        {
          case -1 :
          {
            price = Double.parseDouble(rate.getBid());
            break;
          }
          case 1 :
          {
            price = Double.parseDouble(rate.getAsk());
            break;
          }
        }
      
        // The same price is passed as both price arguments, together with the quote's price id; a
        // failed check answers with error 1006 and no order is built or sent.
        if (!CheckPrice.check(tradeRequest, price, price,priceID))
        {
          GwCpTradeResponseInfo tradeResponse = FixUtil.generateErrorResponseInfo(tradeRequest, "1006", GwCPErrorConstant.getErrorMsg("1006"));
          log.info("[Trade Request Error-----Price is old]=" + tradeResponse.toString());
          FixUtil.sendResponseInfo(tradeResponse);
          return;
        }
        
        Order trade = FixUtil.genNewOrder(tradeRequest);
        cpRequestLog.write(trade.toString());
        // The request is stored before the order goes out, so the execution handlers can look it
        // up when an answer arrives.
        CTTSMessageKeeper.putRequests(tradeRequest.getCpCoverId(), tradeRequest);
        FixUtil.sendOrderMessage(trade);
      }
      catch(Exception e)
      {
        log.error("Unknown Exception", e);
        CTTSMessageKeeper.getRequests(tradeRequest.getCpCoverId());
        // Any exception here ends in error 1005, including a bid or ask string that
        // Double.parseDouble cannot read.
        FixUtil.sendResponseInfo(FixUtil.generateErrorResponseInfo(tradeRequest, "1005", GwCPErrorConstant.getErrorMsg("1005")));
      }
    }
    log.debug("==CTTSFXTradeCallback#dealItem End==");
  }

}
