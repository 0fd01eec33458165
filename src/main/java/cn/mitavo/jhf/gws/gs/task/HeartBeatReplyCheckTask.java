/*
 * One-shot task fired when a heartbeat's reply window elapses. It resets the keeper's last
 * heartbeat ID to 0 and its replied flag to false. If the connection was on, it switches it off
 * with a reason. It then cancels itself.
 */
package cn.mitavo.jhf.gws.gs.task;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.gs.GSService;
import cn.mitavo.jhf.gws.gs.common.GSMessageKeeper;

import java.util.TimerTask;

import org.apache.commons.logging.Log;

public class HeartBeatReplyCheckTask extends TimerTask {
	private GSMessageKeeper messageKeeper = null;
	private static Log log=LogUtil.getLog(HeartBeatReplyCheckTask.class);
	
	public HeartBeatReplyCheckTask(){
		messageKeeper=GSService.getInstance().getGSControl();
	}
	
	public void run() {

		log.warn("Last heartbeat was not replied to...Reseting.");
		messageKeeper.setLastHeartbeatID(0L);
		messageKeeper.setLastHeartbeatReplied(false);
		if(messageKeeper.isConnectOn())
		{
			String reason="GS Closed:HeartbeatReply is not received from GS";
			messageKeeper.setConnectOn(false,reason);
		}
		this.cancel();
	}
}
