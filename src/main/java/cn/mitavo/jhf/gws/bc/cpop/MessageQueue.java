package cn.mitavo.jhf.gws.bc.cpop;

import cn.mitavo.jhf.core.util.LogUtil;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;

/**
 * Message Queue class, holds messages in memory
 */
public class MessageQueue {

	private static Log log = LogUtil.getLog(MessageQueue.class);
	
	/**
	 * Unbounded and lock-free, so several producer and consumer threads can share it without extra
	 * locking.
	 */
	private ConcurrentLinkedQueue messageQueue;

	private boolean Active;

	/**
	 * return queue status {@link Boolean}
	 * 
	 * @return isActive {@link Boolean}
	 */
	public boolean isActive() {
		return Active;
	}

	/**
	 * set the queue status
	 * 
	 * @param active
	 *            {@link Boolean}
	 */
	public void setActive(boolean active) {
		Active = active;
	}

	/**
	 * queue object constructed method
	 */
	protected MessageQueue() {
		messageQueue = new ConcurrentLinkedQueue();
		this.setActive(true);
	}

	/**
	 * add the message to memory
	 * 
	 * @param o
	 *            message object
	 * @return message queue add status
	 */
	public boolean addMessageElement(Object o) {
	
		// ConcurrentLinkedQueue rejects null, so null is refused here, as is everything offered
		// while the queue is inactive. Both cases return false.
		if (!this.isActive() || o == null)
		{
			log.info("Queue add element error");
			return false;
		}

		return messageQueue.add(o);
	}

	/**
	 * return the queue isEmpty status
	 * 
	 * @return isEmpty status
	 */
	public boolean isEmpty() {
		return messageQueue.isEmpty();
	}

	/**
	 * get an element from the queue
	 * 
	 * @return the head element, or null if the queue is empty
	 */
	public Object getMessageElecment() {
		// Several consumers poll at once, so this can return null even right after isEmpty
		// reported false.
		return messageQueue.poll();
	}

	/**
	 * @return the size
	 */
	public int getSize() {
		// size() walks the whole queue and may be inexact while other threads add or poll.
		return messageQueue.size();
	}
}
