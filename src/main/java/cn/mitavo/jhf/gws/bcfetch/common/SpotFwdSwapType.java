/*
 * Constant holder for spot/forward/swap type codes; only spot is defined.
 */
package cn.mitavo.jhf.gws.bcfetch.common;

public interface SpotFwdSwapType {

	public static final String SPOT = "SP";
}
