/*
 * Stand-in for inotify-java's EventQueueFull (see Inotify): events were lost.
 */
package com.den_4.inotify_java;

public class EventQueueFull {

	private final int lost;

	public EventQueueFull(int lost) {
		this.lost = lost;
	}

	public String toString() {
		return "EventQueueFull[lost=" + lost + "]";
	}
}
