/*
 * Wraps a SimpleSender for one fixed destination. start obtains the sender from
 * SimpleSender.getInstance, send passes a rate to it, and stop closes it and clears the field.
 * send must come after start and before stop, because the sender field is null otherwise.
 */
package cn.mitavo.jhf.gws.rateanalysis;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.util.LogUtil;

import org.apache.commons.logging.Log;

/**
 * 负责对外发送数据
 * 
 */
public final class RatePublisher {

	private static final Log LOGGER = LogUtil.getLog(RatePublisher.class);

	private SimpleSender sender;

	private final String destination;

	/**
	 * 构造器，传入目的地
	 * 
	 * @param destination
	 */
	public RatePublisher(String destination) {
		this.destination = destination;
	}

	/**
	 * 启动
	 * 
	 * @throws Exception
	 */
	public void start() throws Exception {
		this.sender = SimpleSender.getInstance(this.destination);
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(this.getClass().getSimpleName() + "."
					+ this.getDestination() + " was successfully started");
		}
	}

	/**
	 * 关闭
	 * 
	 * @throws Exception
	 */
	public void stop() throws Exception {
		// The null check lets stop run before start, or run twice, without touching a closed
		// sender.
		if (this.sender != null) {
			this.sender.close();
			this.sender = null;
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(this.getClass().getSimpleName() + "."
					+ this.getDestination() + " was successfully stoped");
		}
	}

	/**
	 * 获取消息目的地
	 * 
	 * @return
	 */
	public String getDestination() {
		return destination;
	}

	/**
	 * 发送信息的具体方法
	 * 
	 * @param rate
	 * @throws Exception
	 */
	public void send(CpSpotRateInfo rate) throws Exception {
		this.sender.sendMessage(rate);
	}
}
