/*
 * Stand-in for inotify-java's Inotify (a JNI binding of Linux inotify, not served by any registry):
 * the same calls, watching with java.nio's WatchService. A watch on a file watches its folder and
 * reports the events on that file whose bits are in the watch mask: IN_MODIFY (2) on a change,
 * IN_CREATE (0x100) and IN_DELETE_SELF (0x400); a lost-events overflow goes to queueFull.
 */
package com.den_4.inotify_java;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Inotify {

	private final WatchService watcher;
	private final List<InotifyEventListener> listeners = new CopyOnWriteArrayList<InotifyEventListener>();
	/** watched file (absolute) to {watch descriptor, mask} */
	private final Map<Path, int[]> watches = new ConcurrentHashMap<Path, int[]>();
	private int next = 1;

	public Inotify() throws IOException {
		watcher = FileSystems.getDefault().newWatchService();
		Thread reader = new Thread("inotify") {
			public void run() {
				read();
			}
		};
		reader.start();
	}

	public void addInotifyEventListener(InotifyEventListener listener) {
		listeners.add(listener);
	}

	/** Like inotify_add_watch: the file must exist; returns the watch descriptor. */
	public synchronized int addWatch(String path, int mask) throws IOException {
		Path file = new File(path).getAbsoluteFile().toPath();
		if (!file.toFile().exists()) {
			throw new FileNotFoundException("inotify_add_watch: no such file: " + path);
		}
		file.getParent().register(watcher, StandardWatchEventKinds.ENTRY_MODIFY,
				StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);
		int wd = next++;
		watches.put(file, new int[] { wd, mask });
		return wd;
	}

	/** Removes every watch and ends the event thread. */
	public void destroy() {
		watches.clear();
		try {
			watcher.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	private void read() {
		try {
			while (true) {
				WatchKey key = watcher.take();
				Path dir = (Path) key.watchable();
				for (WatchEvent<?> e : key.pollEvents()) {
					if (e.kind() == StandardWatchEventKinds.OVERFLOW) {
						for (InotifyEventListener l : listeners) {
							l.queueFull(new EventQueueFull(e.count()));
						}
						continue;
					}
					Path file = dir.resolve((Path) e.context());
					int[] watch = watches.get(file);
					int bit = e.kind() == StandardWatchEventKinds.ENTRY_MODIFY ? 0x2
							: e.kind() == StandardWatchEventKinds.ENTRY_CREATE ? 0x100 : 0x400;
					if (watch != null && (watch[1] & bit) != 0) {
						InotifyEvent event = new InotifyEvent(watch[0], bit, file.toString());
						for (InotifyEventListener l : listeners) {
							l.filesystemEventOccurred(event);
						}
					}
				}
				key.reset();
			}
		} catch (ClosedWatchServiceException e) {
			// destroyed
		} catch (InterruptedException e) {
			// ended
		}
	}
}
