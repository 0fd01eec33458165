/*
 * Runs ICheckTask jobs on one java.util.Timer owned by a lazily created singleton. addTask wraps
 * each job in CheckTask, which catches its exceptions; an uncaught exception would end the Timer's
 * only thread. The constructor also schedules CleanTask, which purges cancelled tasks from the
 * queue every 60 seconds. stopTask sets the active flag, which makes each job cancel itself after
 * its next run. It also queues StopTask, which cancels the whole timer.
 */
package cn.mitavo.jhf.gws.bc.common;

import cn.mitavo.jhf.core.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;

/**
 * 描述 检查任务容器 <br>
 */
public class TaskContainer {

	private static Log log = LogUtil.getLog(TaskContainer.class);

	private Timer timer = null;;
	/**
	 * Starts false; it is set to true only by stopTask.
	 */
	private boolean active;

	private static TaskContainer instance_;

	public TaskContainer() {
		log.info("starting TaskContainer instance");
		timer = new Timer();
		active = false;
		CheckTask checkTask = new CheckTask(new CleanTask());
		// The first purge runs after 60 seconds and then repeats every 60 seconds.
		timer.schedule(checkTask, 60 * 1000, 60 * 1000);
	}

	public static synchronized TaskContainer getInstance() {
		if (instance_ == null) {
			instance_ = new TaskContainer();
		}
		return instance_;
	}

	public void stopTask() {
		// A delay of 0 queues the cancel right away on the timer thread.
		timer.schedule(new StopTask(), 0);
		active = true;
	}

	public void addTask(ICheckTask task, long time) {
		try {
			CheckTask checkTask = new CheckTask(task);
			// Timer.schedule throws IllegalStateException once the timer is cancelled and
			// IllegalArgumentException for a negative delay; both are logged at info level and the
			// job is dropped.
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

	class CheckTask extends TimerTask {
		ICheckTask task_;

		public CheckTask(ICheckTask task) {
			task_ = task;
		}

		@Override
		public void run() {
			try {
				task_.doTask();
				log.debug(task_.getClass() + " already runed a time .");
				// Once stopTask has run, a repeating job still finishes its current run and then
				// cancels itself.
				if (active == true) {
					cancel();
				}
			} catch (Exception e) {
				log.info(e);
			}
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

	class CleanTask implements ICheckTask {

		public void doTask() {
			timer.purge();
		}
	}
}
