/*
 * Stand-in for inotify-java's InotifyEvent (see Inotify): one event on a watched file.
 */
package com.den_4.inotify_java;

public class InotifyEvent {

	private final int watchDescriptor;
	private final int mask;
	private final String name;

	public InotifyEvent(int watchDescriptor, int mask, String name) {
		this.watchDescriptor = watchDescriptor;
		this.mask = mask;
		this.name = name;
	}

	public int getMask() {
		return mask;
	}

	public String toString() {
		return "InotifyEvent[wd=" + watchDescriptor + ",mask=" + mask + ",name=" + name + "]";
	}
}
