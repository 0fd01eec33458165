/*
 * A thread-safe, unbounded FIFO of untyped messages with an on/off switch. addMessageElement
 * refuses a null element, or any element while the queue is inactive, by logging and returning
 * false. getMessageElecment removes the head, or returns null when the queue is empty. New
 * instances start active.
 */
package cn.mitavo.jhf.gws.bcfetch.cpop;

import cn.mitavo.jhf.core.util.LogUtil;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;

public class MessageQueue {
	private static Log log = LogUtil.getLog(MessageQueue.class);
	private ConcurrentLinkedQueue messageQueue = new ConcurrentLinkedQueue();

	private boolean Active;

	public boolean isActive() {
		return Active;
	}

	public void setActive(boolean active) {
		Active = active;
	}

	protected MessageQueue() {
		setActive(true);
	}

	public boolean addMessageElement(Object element) {
		if (isActive() && (element != null)) {
			return messageQueue.add(element);
		} else {
			log.info("Queue add element error");
			return false;
		}
	}

	public boolean isEmpty() {
		return messageQueue.isEmpty();
	}

	public Object getMessageElecment() {
		return messageQueue.poll();
	}

	public int getSize() {
		return messageQueue.size();
	}
}
