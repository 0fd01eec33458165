/*
 * Owns a java.util.Timer that runs a HeartBeatCheckTask immediately and then every
 * GSProperty.HeartBeatInterval milliseconds. close stops the task and cancels the timer, then
 * nulls both, so a second close does nothing. The task is exposed so other components can reach
 * it.
 */
package cn.mitavo.jhf.gws.gs;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.gs.common.GSProperty;
import cn.mitavo.jhf.gws.gs.task.HeartBeatCheckTask;

import java.util.Timer;

import org.apache.commons.logging.Log;

public class GSHeartBeatListener {
	private Timer timer = null;
	private HeartBeatCheckTask task = null;
	private static Log log = LogUtil.getLog(GSHeartBeatListener.class);

	public void startUp() {

		timer = new Timer();
		task = new HeartBeatCheckTask();
		// Timer.schedule uses fixed delay, so a slow run pushes later runs back.
		timer.schedule(task,0, GSProperty.HeartBeatInterval);
		log.info("HeartBeat TimerCheck is opened");
	}
	
	public void close(){
		// The task is closed before the timer is cancelled.
		if(null != task){
			task.close();
			task = null;
		}
		
		if(null != timer){
			timer.cancel();
			timer = null;
		}
	}


	public HeartBeatCheckTask getTask() {
		return task;
	}


	public void setTask(HeartBeatCheckTask task) {
		this.task = task;
	}

}
