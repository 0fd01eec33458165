/*
 * Periodic TimerTask that drives the heartbeat exchange through the shared GSMessageKeeper. When
 * the keeper's ok flag is set, the task clears it and skips the beat. Otherwise, if the previous
 * heartbeat was replied to, it sends a new Heartbeat through GSService's sender. It then schedules
 * a HeartBeatReplyCheckTask on its own Timer after GSProperty.HeartBeatInterval, and if that task
 * fires it resets the keeper. getTask exposes the pending reply check.
 */
package cn.mitavo.jhf.gws.gs.task;

import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.CPMessageException;
import cn.mitavo.jhf.gws.gs.GSService;
import cn.mitavo.jhf.gws.gs.common.GSMessageKeeper;
import cn.mitavo.jhf.gws.gs.common.GSProperty;

import com.gs.ficc.ete.exchange.generic.datatypes.Heartbeat;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;

public class HeartBeatCheckTask extends TimerTask {
	private Timer timer=null;
	private HeartBeatReplyCheckTask task=null;
	private GSMessageKeeper messageKeeper = null;
	private static Log log=LogUtil.getLog(HeartBeatCheckTask.class);
	
	public HeartBeatCheckTask(){
		messageKeeper=GSService.getInstance().getGSControl();
		timer= new Timer();
	}
	
	public void run() {

		// A heartbeat goes out only on a run that finds the flag already clear, so a flag set
		// before every run suppresses heartbeats entirely.
		if (messageKeeper.isOkFlag()) {
			messageKeeper.setOkFlag(false);

		} else if (messageKeeper.isLastHeartbeatReplied()) {

			// send heartbeat
			try {
				Heartbeat heart = new Heartbeat();
				heart.setHeartbeatID(messageKeeper.getLastHeartbeatID());
				messageKeeper.setLastHeartbeatID(heart.getHeartbeatID());
				// Replied is set false before sending, so later runs defer until a reply is
				// recorded or the send fails.
				messageKeeper.setLastHeartbeatReplied(false);
				GSService.getInstance().getMsgSender().sendOtherMessage(heart);

				// Cancelling the previous reply check leaves at most one pending per timer. purge
				// then removes cancelled tasks from the timer's queue.
				if (task != null)
					task.cancel();
				task = new HeartBeatReplyCheckTask();

				// set Timer
				timer.purge();
				timer.schedule(task, GSProperty.HeartBeatInterval);
				log.info("HeartBeat Send:"
						+ heart.toString());

			} catch (CPMessageException e) {
				// Restoring the replied flag lets the next run try again instead of deferring
				// indefinitely.
				messageKeeper.setLastHeartbeatReplied(true);
				log.error("JMS Message send Exception", e);

			} catch (JMSException e) {
				messageKeeper.setLastHeartbeatReplied(true);
				log.error("JMS Message send Exception", e);

			} catch (IllegalArgumentException e) {
				// A negative HeartBeatInterval makes schedule throw IllegalArgumentException, and
				// the timer is replaced with a new one. The replied flag stays false, so later
				// runs defer.
				log.warn("JMS Message send Exception", e);
				if (timer != null) {
					timer.cancel();
					timer = null;
					timer = new Timer();
				} else {
					timer = new Timer();
				}
			} catch (Exception e) {
				log.error("Unknown Exception While Creat JMS Object", e);
			}
		} else {
			log.warn("Last heartbeat was not replied to...deferring sending heartbeat.");
		}
	}
	
	/**
	 * Cancelling the timer also discards any pending reply check. Dropping the keeper means run
	 * must not be called after close.
	 */
	public void close(){
		if(timer!=null)
		{
			timer.cancel();
			timer=null;
		}
		messageKeeper=null;
	}

	public HeartBeatReplyCheckTask getTask() {
		return task;
	}
	
}
