/*
 * A timer task that checks whether a rate queue has received data since its last run. If it has,
 * the task logs OK for the bank and pair and clears the queue; otherwise it logs NG.
 */
package cn.mitavo.jhf.gws.common.util;

import cn.mitavo.jhf.core.util.LogUtil;

import java.util.List;
import java.util.TimerTask;

import org.apache.commons.logging.Log;

public class RateCheckTask extends TimerTask {

	private static Log log = LogUtil.getLog(RateCheckTask.class);

	private String cpID = null;
	private List<Object> queue = null;
	private String currencyPair = null;

	private boolean okFlag = false;

	public RateCheckTask(String cpID, String currencyPair, List<Object> queue) {

		this.currencyPair = currencyPair;
		this.queue = queue;
		this.cpID = cpID;

	}

	public void run() {
		// Producers must lock this same list object for the check-and-clear to be atomic.
		synchronized (queue) {
			// A trailing null entry counts as no rate, even when earlier entries exist.
			if (queue.isEmpty() || queue.get(queue.size() - 1) == null) {
				okFlag = false;
			} else {
				// removeAll called with the list itself empties it, so the next run starts from an
				// empty queue.
				queue.removeAll(queue);
				okFlag = true;
			}

		}
		log.info("Bank-" + cpID + "  Rate(" + currencyPair + (okFlag ? ") :OK" : ") :NG"));
	}

}
