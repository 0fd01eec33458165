/*
 * Builds a CSGNewOrder from a counterparty trade request and the spot rate it was priced on, then
 * hands that order's fields to the shared CSGContext. genNewOrderTicket must run first, because
 * sendToCSGTradeMessage only copies the ticket's fields, in order, into requestLIBOrder.
 */
package cn.mitavo.jhf.gws.csg.common;

import cn.mitavo.jhf.core.bo.enums.SideEnum;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.service.exception.CoreException;
import cn.mitavo.jhf.gws.csg.CSGContext;
import cn.mitavo.jhf.gws.csg.trade.CSGNewOrder;
import cn.mitavo.jhf.gws.csg.util.DateUtil;

import java.io.IOException;
import java.math.BigDecimal;

public class FixUtil {
	  public static CSGNewOrder genNewOrderTicket (GwCpTradeRequestInfo tradeRequest, CpSpotRateInfo rateInfo) throws CoreException{
		  CSGNewOrder no = new CSGNewOrder();		  
		  // The pair is split by position, so it must have a three-letter code on each side of a
		  // separator at index 3: "EUR/USD" gives ccy1 "EUR" and ccy2 "USD".
		  String ContractCurrency=tradeRequest.getCurrencyPair().substring(0, 3);
		  String CounterCurrency=tradeRequest.getCurrencyPair().substring(4, 7);
		  String trade = tradeRequest.getSide()== SideEnum.SIDE_BUY.getValue() ?"2":"1";
		  String valueDate=null;
		  String tradeDate=null;
		  // A buy takes its value date from the first ask band and a sell from the first bid band.
		  // Any other side leaves valueDate null.
		  if(tradeRequest.getSide()==SideEnum.SIDE_BUY.getValue()){			  
			  valueDate=rateInfo.getAskBandInfo(0).getValueDate();
		  }else if(tradeRequest.getSide()==SideEnum.SIDE_SELL.getValue()) {
			  valueDate= rateInfo.getBidBandInfo(0).getValueDate();
		  }
		  tradeDate=ServiceFactory.getCoreService().getFrontDate();
		  no.setCcy1(ContractCurrency);
		  no.setCcy2(CounterCurrency);
		  no.setRate(tradeRequest.getRate());
		  no.setAmount1(tradeRequest.getAmount());
		  // The counter amount is the amount times the rate, with scales added by BigDecimal:
		  // 1000000 at 1.1000 gives 1100000.0000.
		  no.setAmount2(tradeRequest.getAmount().multiply(tradeRequest.getRate()));
		  no.setTrade(trade);
		  no.setTradeDate(DateUtil.parseCSGDashDate(tradeDate));
		  no.setValueDate(DateUtil.parseCSGDashDate(valueDate));
		  no.setOrderRef(tradeRequest.getCpCoverId());
		  no.setClientSlippage(BigDecimal.ZERO);
		  no.setUser(CSGProperty.getProperties().getProperty("USER"));
		  return no;
	  }
	  public static void sendToCSGTradeMessage (CSGNewOrder trade) throws ClassNotFoundException, IOException {
		  	CSGContext.getContext().requestLIBOrder(trade.getCcy1(),trade.getCcy2(), trade.getRate(), trade.getAmount1(),trade.getAmount2(), trade.getTrade(), trade.getTradeDate(), trade.getValueDate(), trade.getUser(),trade.getOrderRef(),trade.getClientSlippage());
	  }
}
