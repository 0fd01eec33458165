/*
 * Runs ICheckTask work on one shared java.util.Timer thread. Each task is wrapped in a CheckTask,
 * so an exception from DoTask is logged instead of ending the timer thread. The constructor also
 * schedules a purge of cancelled tasks every minute. stopTask queues a cancel of the whole timer
 * and sets active, which makes any wrapper that still runs cancel itself after its run.
 */
package cn.mitavo.jhf.gws.bcfetch.common;

import cn.mitavo.jhf.core.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;

public class TaskContainer {

	private static Log log = LogUtil.getLog(TaskContainer.class);
	private Timer timer = null;
	private boolean active;
	private static TaskContainer instance_;

	public TaskContainer() {
		log.info("starting TaskContainer instance");
		timer = new Timer();
		active = false;

		// Register cleanTask
		CheckTask checkTask = new CheckTask(new CleanTask());
		// The first purge runs 60000 ms after construction, then every 60000 ms.
		timer.schedule(checkTask, 60000L, 60000L);
	}

	public synchronized static TaskContainer getInstance() {
		if (instance_ == null)
			instance_ = new TaskContainer();
		return instance_;
	}

	public void stopTask() {
		timer.schedule(new StopTask(), 0);
		active = true;
	}

	public void addTask(ICheckTask task, long time) {
		try {
			CheckTask checkTask = new CheckTask(task);
			// Timer.schedule throws once the timer is cancelled or when the delay is negative.
			// Those cases are only logged here, so the task is simply not scheduled.
			timer.schedule(checkTask, time);
			log.debug("A new task has added.");
		} catch (Exception e) {
			log.info(e);
		}
	}

	public void addTask(ICheckTask task, long firstTime, long period) {
		try {
			CheckTask checkTask = new CheckTask(task);
			timer.schedule(checkTask, firstTime, period);
			log.debug("A task has added.");
		} catch (Exception e) {
			log.info(e);
		}
	}

	class CleanTask implements ICheckTask {

		@Override
		public void DoTask() {
			timer.purge();
		}
	}

	class StopTask extends TimerTask {

		@Override
		public void run() {
			try {
				timer.cancel();
				timer.purge();
			} catch (Exception e) {
				log.info(e);
			}
		}

	}

	class CheckTask extends TimerTask {

		ICheckTask task_;

		public CheckTask(ICheckTask task) {
			this.task_ = task;
		}

		@Override
		public void run() {
			try {
				task_.DoTask();
				log.debug(task_.getClass() + " already runed a time .");
				// A true value means stopTask was called; a periodic wrapper then runs its task
				// this one last time and removes itself.
				if (active) {
					this.cancel();
				}
			} catch (Exception e) {
				log.info(e);
			}
		}
	}
}
