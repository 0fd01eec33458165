package cn.mitavo.jhf.core.util.ha;

import cn.mitavo.jhf.core.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.apache.commons.logging.Log;

/**
 * Master election among the processes of one name on this machine. The process holding the
 * exclusive lock of the file <name>.lock in the folder of the system property controlPath
 * (default ./data) is MASTER (status 1); the others are SLAVE (status 0). The lock is tried once
 * when the object is made, then every second by run() while SLAVE, so a slave becomes master
 * when the master process ends or calls close().
 */
public class HACtrlUtil implements Runnable {
	private static final Log log = LogUtil.getLog(HACtrlUtil.class);

	public static final int MASTER = 1;
	public static final int SLAVE = 0;

	private final String name;
	private final FileChannel channel;
	private volatile FileLock lock;
	private volatile boolean closed;

	public HACtrlUtil(String name) throws HAException {
		this.name = name;
		File file = new File(System.getProperty("controlPath", "data"), name + ".lock");
		try {
			file.getParentFile().mkdirs();
			channel = new RandomAccessFile(file, "rw").getChannel();
			try {
				tryLock();
			} catch (IOException e) {
				try {
					channel.close();
				} catch (IOException ce) {
					e.addSuppressed(ce);
				}
				throw e;
			}
			if (lock == null) {
				log.info(name + " is SLAVE");
			}
		} catch (IOException e) {
			throw new HAException("Cannot open HA lock file " + file, e);
		}
	}

	private void tryLock() throws IOException {
		lock = channel.tryLock();
		if (lock != null) {
			log.info(name + " is MASTER");
		}
	}

	public void run() {
		while (!closed && lock == null) {
			try {
				Thread.sleep(1000);
				tryLock();
			} catch (Exception e) {
				if (!closed) {
					log.error("HA lock of " + name + " failed", e);
				}
			}
		}
	}

	public int getStatus() {
		return lock != null && !closed ? MASTER : SLAVE;
	}

	/**
	 * Gives up mastership: closing the file releases the lock for the other processes.
	 */
	public void close() {
		closed = true;
		try {
			channel.close();
		} catch (IOException e) {
			log.error("HA lock of " + name + " not closed", e);
		}
	}
}
