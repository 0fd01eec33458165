/*
 * Tracks the counterparty session from TradingSessionStatus messages and stores the result in the
 * keeper's connect flag. Status 2 while disconnected marks the session connected, mails an alert,
 * resets the retry counter and re-initiates the quote requests. Any other status while connected
 * marks it disconnected, clears the quote cache, mails an alert and sends a status request.
 * Further non-2 statuses while disconnected send more status requests until the counter passes
 * CONN_COUNT. Then a halt mail is sent and the counter starts again at 1.
 */
package cn.mitavo.jhf.gws.sa.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.sa.SAService;
import cn.mitavo.jhf.gws.sa.common.FixUtil;
import cn.mitavo.jhf.gws.sa.common.MailUtil;
import cn.mitavo.jhf.gws.sa.common.SAMessageKeeper;
import cn.mitavo.jhf.gws.sa.common.SAProperty;

import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.fix43.TradingSessionStatus;

/**
 * 描述：SAXO Status应答的处理类
 */
public class SAStatusCallback extends SynchCallback {
	
	private static Log log = LogUtil.getLog(SAStatusCallback.class);
	
	private SAMessageKeeper messageKeeper = null;
	
	/**
	 * The counter starts at 1 and becomes the suffix of each status request id, such as TR_1 and
	 * TR_2. It is post-incremented on each send.
	 */
	private int connectRetryCount = 1;
	
	/**
	 * 构造函数
	 */
	public SAStatusCallback() {
		this.messageKeeper = SAService.getInstance().getSAControl();
	}

	/**
	 * 处理TradingSessionStatus消息，维护连接状态
	 */
	@Override
	public void dealItem(Object msg) {
		
		log.info("Received TradingSessionStatus: " + msg.toString());
		TradingSessionStatus status = (TradingSessionStatus)msg;
		try {
			// 2：交易时段开启
			if (status.getTradSesStatus().getValue() == 2) {
				
				// Repeated open statuses are ignored, so the mail and the quote re-initiation
				// happen once per reconnect.
				if (messageKeeper.isConnectOn()) {
					return;
				}
				
				String reason = "SAXO has been connected";
				
				messageKeeper.setConnectOn(true, reason);
				MailUtil.sendStatusSysMail("GW-SA1505", reason);
				
				connectRetryCount = 1;
				//链接上后重新请求报价
				FixUtil.initiateQuoteRequest();
			} else {
				if (messageKeeper.isConnectOn()) {
					String reason = "SAXO Closed";
					if (status.isSetText()) {
						reason = reason + ":" + status.getText().getValue();
					}
					
					messageKeeper.setConnectOn(false, reason);
					
					MailUtil.sendStatusSysMail("GW-SA1506", reason);
					//链接断开时清空报价信息
					messageKeeper.clearCache();
					// The post-increment builds the id from the current count and then raises it.
					// For example, the first disconnect sends TR_1 and leaves the count at 2.
					FixUtil.sendQuoteMessage(FixUtil.genStatusRequest(SAProperty.OUR_ID + SAProperty.COUNTERPARTY_ID+ "TR_" + connectRetryCount++));
					log.info("send TradingSessionStatus");
				} else {
					
					// With CONN_COUNT 3, a disconnect sends TR_1, and the next non-2 statuses send
					// TR_2 and TR_3. When the count reaches 4 it exceeds 3, so the halt mail goes
					// out, the count resets to 1, and no request is sent.
					if (connectRetryCount > SAProperty.CONN_COUNT) {
						 
						String reason = "SAXO Closed:--------------Exception Halted  ,Contact SAXO";
						
						MailUtil.sendStatusSysMail("GW-SA1508", reason);
						
						connectRetryCount = 1;
						log.info(reason);
						return;
					} else {
						FixUtil.sendQuoteMessage(FixUtil.genStatusRequest(SAProperty.OUR_ID + SAProperty.COUNTERPARTY_ID+ "TR_" + connectRetryCount++));
						log.info("send TradingSessionStatus");
					}
				}
				
			}	
		} catch (FieldNotFound e) {
			log.error("Message from CP error", e);
		}
				
		log.info("TradingSessionStatus Process ended...");
	}

	/**
	 * 释放资源
	 */
	public void stop() {
		// dealItem must not run after this, because every branch dereferences messageKeeper.
		messageKeeper = null;		
	}
}
