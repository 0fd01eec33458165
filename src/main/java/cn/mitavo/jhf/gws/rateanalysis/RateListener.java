package cn.mitavo.jhf.gws.rateanalysis;

import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;

/**
 * 接收到行情之后的RateListener
 * 
 */
public interface RateListener {

	/**
	 * 接收到行情之后的行为
	 * 
	 * @param destination
	 *            : 行情的出处或者行情目标
	 * @param rate
	 *            : 行情的一些属性
	 */
	void onMessage(final String destination, final CpSpotRateInfo rate);
}
