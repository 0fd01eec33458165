/*
 * Validates prices for the gateway. check decides whether a trade request may proceed at the
 * latest quoted prices, and bugRateCheck passes a spot rate's top band to a bug-rate service
 * unless a property disables it.
 */
package cn.mitavo.jhf.gws.common.util;

import cn.mitavo.jhf.core.bo.enums.SideEnum;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.service.CoreService;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateFactory;
import cn.mitavo.jhf.ratecheck.bugrate.bean.CpBaseBean;

import org.apache.commons.logging.Log;

public class CheckPrice {
    private static Log log = LogUtil.getLog(CheckPrice.class);
    private static CoreService coreService = ServiceFactory.getCoreService();

    /**
     * A matching price ID passes at once. Otherwise, with both prices positive, a buy passes only
     * if ask is at or below the requested rate (for example, rate 6.50 with ask 6.49), and a sell
     * only if bid is at or above it; a passing request takes the new price ID. Non-positive
     * prices, or any other side, pass with the request unchanged.
     */
    public static boolean check(GwCpTradeRequestInfo tradeRequest, double askPrice, double bidPrice, String priceID) {
        if (priceID.equals(tradeRequest.getPriceId())) {
            return true;
        } else {
            if (askPrice > 0 && bidPrice > 0) {
                if (tradeRequest.getSide() == SideEnum.SIDE_BUY.getValue()) {
                    if (askPrice <= tradeRequest.getRate().doubleValue()) {
                        tradeRequest.setPriceId(priceID);
                        log.info("Use Newest PriceId:" + priceID);
                    } else
                        return false;
                }
                if (tradeRequest.getSide() == SideEnum.SIDE_SELL.getValue()) {
                    if (bidPrice >= tradeRequest.getRate().doubleValue()) {
                        tradeRequest.setPriceId(priceID);
                        log.info("Use Newest PriceId:" + priceID);
                    } else
                        return false;
                }
            }
        }
        return true;
    }

    public static boolean bugRateCheck(CpSpotRateInfo rateInfo) throws Exception {
        // A BUGTICK value of 1 skips the check; a non-numeric value throws NumberFormatException
        // to the caller.
        int value = Integer.parseInt(coreService.obtainAppProperty("BUGTICK", "GW"));
        if (value == 1) {
            return true;
        }
        CpBaseBean bean = new CpBaseBean();
        bean.setBank(rateInfo.getCounterPartyId());
        bean.setCp(rateInfo.getCurrencyPair());
        bean.setCpSpotRateId(rateInfo.getFxPriceId());
        bean.setMsgTime(rateInfo.getMessageTime());
        // Only band 0 of the ask and bid is checked.
        bean.setAsk(rateInfo.getAskBandInfo(0).getRate());
        bean.setBid(rateInfo.getBidBandInfo(0).getRate());
        return BugRateFactory.getBugRateService().check(bean);
    }
}
