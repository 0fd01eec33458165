/*
 * Keeps streaming quotes subscribed: it re-sends a quote request for every currency pair whose
 * flag in the shared subscribe map is false, then sets that flag to true. startUp runs
 * SubscribeTask at once and then on a fixed period. close cancels the timer. The map comes from
 * the SAMessageKeeper that SAService holds when this object is built, so SAService must exist
 * before construction.
 */
package cn.mitavo.jhf.gws.sa;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.sa.common.FixUtil;
import cn.mitavo.jhf.gws.sa.common.SAMessageKeeper;
import cn.mitavo.jhf.gws.sa.common.SAProperty;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;

import quickfix.Message;

/**
 * 描述：定时任务,与交易对手一直衔接
 * 
 */
public class SASubscribeTimer {
	private Timer timer = null;
	
	private static final Log log = LogUtil.getLog(SASubscribeTimer.class);
	
	private SubscribeTask task = null;
	
	private SAMessageKeeper messageKeeper = null;

	
	public SASubscribeTimer() {
		this.messageKeeper = SAService.getInstance().getSAControl();
	}
	
	public void startUp() {
		this.timer = new Timer();
		task = new SubscribeTask();
		// The period is Subscribe_INTERVAL minutes in milliseconds; for example, 5 gives 5 × 60 ×
		// 1000 = 300000 ms.
		timer.schedule(task, 0L, SAProperty.Subscribe_INTERVAL * 60 * 1000L);
		
		log.info("Subscribe is start");
	}
	
	public void close(){
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	private class SubscribeTask extends TimerTask{
		
		public void run(){
			
			try{
				String ccy;
				/** 当货币对没有订阅的时候重新订阅 */
				Iterator<String> iter = messageKeeper.getSubscribeMap().keySet().iterator();
				while (iter.hasNext()) {
					ccy = iter.next();
					// True means the pair is already subscribed, so no request is sent for it on
					// this run.
					if (messageKeeper.getSubscribeMap().get(ccy)) {
						continue;
					}
					// If the pair has no configured upper amount, amount.doubleValue() throws, and
					// the catch below ends this run.
					Double amount = SAProperty.getUpperAmounts().get(ccy);
	
					// The request id joins OUR_ID, COUNTERPARTY_ID, "Q_" and the pair, so each
					// pair reuses the same id on every resubscription.
					Message request = FixUtil.genQuoteRequest(ccy, SAProperty.OUR_ID + SAProperty.COUNTERPARTY_ID
							+ "Q_" + ccy,
							2, amount.doubleValue(), '0');
					FixUtil.sendQuoteMessage(request);
					// The flag is set to true whatever sendQuoteMessage reports, so a failed send
					// is not retried on the next tick.
					messageKeeper.getSubscribeMap().put(ccy, true);
					log.info(request.toString());
				}
			}catch (Exception e) {
				// An exception stops the loop, and the pairs left unvisited are checked again on
				// the next run.
				log.error(e);
			}
		}
	}
	
	
	
	
	
	
}
