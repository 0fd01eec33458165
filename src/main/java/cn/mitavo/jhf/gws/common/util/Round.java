package cn.mitavo.jhf.gws.common.util;

import java.math.BigDecimal;

/**
 * Rounds (half up) or floors (truncates) an amount or a price to a number of decimal places.
 */
public class Round {

	public static BigDecimal round(BigDecimal value, int scale) {
		return value.setScale(scale, BigDecimal.ROUND_HALF_UP);
	}

	public static double round(double value, int scale) {
		return round(new BigDecimal(String.valueOf(value)), scale).doubleValue();
	}

	public static BigDecimal floor(BigDecimal value, int scale) {
		return value.setScale(scale, BigDecimal.ROUND_DOWN);
	}

	public static double floor(double value, int scale) {
		return floor(new BigDecimal(String.valueOf(value)), scale).doubleValue();
	}
}
