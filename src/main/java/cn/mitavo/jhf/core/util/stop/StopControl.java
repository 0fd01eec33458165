package cn.mitavo.jhf.core.util.stop;

import cn.mitavo.jhf.core.util.LogUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;

/**
 * Waits for a stop command addressed to a process name: the file <name>.stop in the folder of the
 * system property controlPath (default ./data), e.g.
 * touch data/cn.mitavo.jhf.gws.db.main.DBStartup.stop
 * run() checks for it every second; when it appears it is deleted and the callback's stop() runs.
 */
public class StopControl implements Runnable {
	private static final Log log = LogUtil.getLog(StopControl.class);

	private final File stopFile;
	private final StopCallback callback;

	public StopControl(String name, StopCallback callback) throws IOException {
		File dir = new File(System.getProperty("controlPath", "data"));
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create folder " + dir);
		}
		this.stopFile = new File(dir, name + ".stop");
		this.callback = callback;
		// A command left over from an earlier run must not stop this one.
		stopFile.delete();
	}

	public void run() {
		while (!stopFile.exists()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
		stopFile.delete();
		log.info("Stop command received: " + stopFile);
		callback.stop();
	}
}
