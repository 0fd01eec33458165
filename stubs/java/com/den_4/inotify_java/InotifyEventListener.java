/*
 * Stand-in for inotify-java's InotifyEventListener (see Inotify): what a watcher is told.
 */
package com.den_4.inotify_java;

public interface InotifyEventListener {

	void filesystemEventOccurred(InotifyEvent event);

	void queueFull(EventQueueFull event);
}
