/*
 * Rounds an upper amount down to a whole multiple of 10000, logging before and after; a null
 * amount or one under 10000 becomes zero.
 */
package cn.mitavo.jhf.gws.common.util;

import cn.mitavo.jhf.core.util.LogUtil;

import java.math.BigDecimal;

import org.apache.commons.logging.Log;

public class CheckUpperAmount {
    private static Log log = LogUtil.getLog(CheckUpperAmount.class);

    public static BigDecimal setUpperAmount(BigDecimal tmpAmount, String fxPriceId) {
        if (null == tmpAmount || tmpAmount.compareTo(new BigDecimal("10000")) == -1) {
            log.info("fxPriceId=" + fxPriceId + ",UpperAmount is null or less 10000,tmpAmount=" + tmpAmount);
            return BigDecimal.ZERO;
        }
        // Drops the fraction, then replaces the last four digits with zeros: 123456.78 becomes
        // 123456, then 120000.
        String strAmount = tmpAmount.setScale(0, BigDecimal.ROUND_DOWN).toString();
        StringBuffer strAmount1 = new StringBuffer(strAmount.substring(0, strAmount.length() - 4)).append("0000");
        log.info("fxPriceId=" + fxPriceId + ",lastUpAmount =" + strAmount + ",nowUpAmount=" + strAmount1);
        return new BigDecimal(strAmount1.toString());
    }
}
