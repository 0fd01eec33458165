package cn.mitavo.jhf.ratecheck.bugrate;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.ratecheck.bugrate.bean.CpBaseBean;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;

/**
 * Bad-rate (spike) check of counterparty spot ticks before they are published. A tick is bad when
 * its ask or bid is missing or not positive, when ask < bid, or when its mid moves more than
 * MaxJumpPercent percent from the mid of the last good tick of the same bank and pair, if that
 * tick is at most JumpWindowSeconds older. An older tick is no reference, so a real market move
 * is accepted once the window has passed. Without MaxJumpPercent the jump test is off.
 */
public class BugRateWorkThread {
	private static final Log log = LogUtil.getLog(BugRateWorkThread.class);

	public static final String MAX_JUMP_PERCENT = "MaxJumpPercent";
	public static final String JUMP_WINDOW_SECONDS = "JumpWindowSeconds";

	private static final BigDecimal TWO = new BigDecimal(2);
	private static final BigDecimal HUNDRED = new BigDecimal(100);

	/** null when the jump test is off */
	private final BigDecimal maxJumpPercent;
	private final long jumpWindowMillis;

	/** last good tick by bank and pair */
	private final Map<String, CpBaseBean> lastTicks = new HashMap<String, CpBaseBean>();

	/**
	 * @throws NumberFormatException when a setting is not a number
	 */
	BugRateWorkThread(Properties p) {
		String max = p.getProperty(MAX_JUMP_PERCENT);
		maxJumpPercent = max == null ? null : new BigDecimal(max.trim());
		jumpWindowMillis = Long.parseLong(p.getProperty(JUMP_WINDOW_SECONDS, "60").trim()) * 1000L;
	}

	/**
	 * Forgets the last good ticks.
	 */
	public synchronized void initContext() {
		lastTicks.clear();
	}

	/**
	 * @return true when the tick may be published
	 */
	public synchronized boolean check(CpBaseBean tick) {
		BigDecimal ask = tick.getAsk();
		BigDecimal bid = tick.getBid();
		if (ask == null || bid == null || ask.signum() <= 0 || bid.signum() <= 0) {
			log.warn("Bad rate, price missing or not positive: " + tick);
			return false;
		}
		if (ask.compareTo(bid) < 0) {
			log.warn("Bad rate, ask below bid: " + tick);
			return false;
		}
		String key = tick.getBank() + "|" + tick.getCp();
		CpBaseBean last = lastTicks.get(key);
		if (maxJumpPercent != null && last != null && time(tick) - time(last) <= jumpWindowMillis) {
			BigDecimal mid = ask.add(bid).divide(TWO);
			BigDecimal lastMid = last.getAsk().add(last.getBid()).divide(TWO);
			BigDecimal jump = mid.subtract(lastMid).abs().multiply(HUNDRED).divide(lastMid, MathContext.DECIMAL64);
			if (jump.compareTo(maxJumpPercent) > 0) {
				log.warn("Bad rate, mid moved " + jump + "% from " + lastMid + ": " + tick);
				return false;
			}
		}
		lastTicks.put(key, tick);
		return true;
	}

	private static long time(CpBaseBean tick) {
		return tick.getMsgTime() == null ? System.currentTimeMillis() : tick.getMsgTime().getTime();
	}

	/**
	 * Ends the checker; calling it again does nothing more.
	 */
	public synchronized void shutdown() {
		lastTicks.clear();
	}
}
