/*
 * Sends a FIX 4.4 Heartbeat to every registered UDP session on a java.util.Timer, starting at once
 * and repeating every HeartBtInt seconds.
 */
package cn.mitavo.jhf.gws.quickfix.server;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.quickfix.QuickfixService;
import cn.mitavo.jhf.gws.quickfix.common.QuickfixProperty;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;

import quickfix.fix44.Heartbeat;

public class HeartBeatJob
{
	private Timer timer = null;

	private HeartBeatTask task = null;
	
	private static Log log = LogUtil.getLog(HeartBeatJob.class);

	public HeartBeatJob()
	{
	}

	/**
	 * 启动定时器
	 */
	public void startUp()
	{
		timer = new Timer();
		task = new HeartBeatTask();

		// The period is in milliseconds, e.g. HeartBtInt 30 gives 30000; Timer rejects a
		// non-positive period, so HeartBtInt must be at least 1.
		timer.schedule(task, 0, QuickfixProperty.HeartBtInt * 1000);
		log.info("HeartBeat is opened");
	}

	public void close()
	{
		if (timer != null)
		{
			// cancel discards the timer and its thread; startUp always builds a fresh Timer, so
			// calling close and then startUp restarts the heartbeat.
			timer.cancel();
			timer = null;
		}
	}

	private static class HeartBeatTask extends TimerTask
	{
		public HeartBeatTask()
		{
		}

		/**
		 * 向所有UDP会话发送心跳包
		 * @see java.util.TimerTask#run()
		 */
		public void run()
		{
			QuickfixService.getInstance().getMessageSender().writeUDPMessage(new Heartbeat());
		}
	}
}
