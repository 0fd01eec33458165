package cn.mitavo.jhf.gws.ct.client;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.ct.CTService;
import cn.mitavo.jhf.gws.ct.common.CTProperty;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;

import quickfix.fix44.Heartbeat;

/**
 * Heartbeat发送任务。
 * 
 * 
 */
public class HeartBeatJob {
	private Timer timer = null;
	private HeartBeatTask task = null;
	private static Log log = LogUtil.getLog(HeartBeatJob.class);
	
	public void startUp(){
		timer = new Timer();
		task = new HeartBeatTask();
		// HeartBtInt is in seconds, so 30 gives a period of 30000 ms. A delay of 0 sends the first
		// beat at once.
		timer.schedule(task, 0, CTProperty.HeartBtInt * 1000);
		log.info("HeartBeat is opened");
	}
	
	/**
	 * Sends a FIX Heartbeat to every open UDP session on a java.util.Timer. The first send is at
	 * once and then one follows every CTProperty.HeartBtInt seconds, until close cancels the
	 * timer.
	 */
	public void close(){
		if (timer != null) {
			// A cancelled Timer cannot be rescheduled, so startUp builds a new Timer and task each
			// time.
			timer.cancel();
			timer = null;
		}
	}
	
	private static class HeartBeatTask extends TimerTask {
		public HeartBeatTask() {

		}

		public void run() {
			CTService.getInstance().getMessageSender().writeUDPMessage(new Heartbeat());
		}
	}
}
