/*
 * A map-backed cache whose entries expire a fixed time after they were last put. A Timer thread
 * runs DeleteRecordTask every tenth of the limit, gathering the keys whose age has reached the
 * limit and removing them. get and put synchronize on the cache instance, the same monitor the
 * sweep holds. After close, entries are no longer evicted.
 */
package cn.mitavo.jhf.gws.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TimeLimitCache {

	private HashMap<Object, Record> cache = new HashMap<Object, Record>();

	private Timer timer;
	private TimerTask task;
	
	
	public TimeLimitCache(long timeLimit) {
		Collections.synchronizedMap(cache);
		task = new DeleteRecordTask(timeLimit);
		timer = new Timer();
		// timeLimit must be at least 10 ms, or the period is zero and Timer.schedule throws. With
		// 60000, a sweep runs every 6000 ms, so an entry lasts from 60 to about 66 seconds.
		timer.schedule(task, 0, timeLimit / 10);
	}

	public void close() {
		task.cancel();
		timer.cancel();
		task = null;
		timer = null;
	}

	public synchronized Object get(Object key) {
		Record record = (Record) cache.get(key);
		if (record == null) {
			return null;
		} else {
			// Puts back the same Record, so its timestamp is unchanged and expiry still counts
			// from the last put.
			cache.put(key, record);
			return record.getData();
		}
	}

	public synchronized void put(Object key, Object data) {		
		Record record = new Record(key, data);
		// A new Record gets a new timestamp, so putting a key again restarts its expiry.
		cache.put(key, record);
	}

	private static class Record {
		private Object key = null;
		private Object data = null;
		/**
		 * Set when the Record is built, which is the moment of put.
		 */
		private long timeStamp = System.currentTimeMillis();

		public Record(Object key, Object data) {
			this.key = key;
			this.data = data;
		}

		public Object getKey() {
			return key;
		}

		public Object getData() {
			return data;
		}

		public long getTimeStamp() {
			return timeStamp;
		}
	}

	class DeleteRecordTask extends TimerTask {
		/**
		 * The constructor always overwrites this default.
		 */
		private long timeLimit = 60 * 1000;

		public DeleteRecordTask(long timeLimit) {
			this.timeLimit = timeLimit;
		}

		public void run() {
			// Expired keys are gathered first and removed in a second pass, because removing from
			// the map while iterating its values would throw ConcurrentModificationException.
			List<Object> list = new LinkedList<Object>();
			Record record = null;
			long now = System.currentTimeMillis();
			synchronized (TimeLimitCache.this) {
			for (Iterator it = cache.values().iterator(); it.hasNext();) {
				record = (Record) it.next();
				// An entry expires once its age equals the limit, not only when it exceeds it.
				if (now >= record.getTimeStamp() + timeLimit) {
					list.add(record.getKey());
				}
			}
			for (Iterator it = list.iterator(); it.hasNext();) {								
				synchronized (TimeLimitCache.this.cache) {					
					TimeLimitCache.this.cache.remove(it.next());
				}
			}
			}
		}
	}


}
