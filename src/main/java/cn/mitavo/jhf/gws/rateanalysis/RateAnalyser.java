/*
 * Bridges rates between files and the publisher for one currency pair. Rates from the manager are
 * queued by offer onto a single dumping thread. That thread writes a ten-byte record of time and
 * mid rate over the start of the output file under an exclusive lock. Separately, an inotify watch
 * on the input file fires on modification, and the listener reads the whole file under a shared
 * lock. The bytes go to a single publishing thread, which parses, validates and sends the rate
 * through the manager's publisher. start arms the watch, and stop tears down the watch, both
 * executors and any open files.
 */
package cn.mitavo.jhf.gws.rateanalysis;

import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.rateanalysis.utils.CpSpotRateInfoUtils;
import cn.mitavo.jhf.gws.rateanalysis.utils.INotifyUtils;
import cn.mitavo.jhf.gws.rateanalysis.validator.CpSpotRateInfoValidator;
import cn.mitavo.jhf.gws.rateanalysis.validator.ValidationResult;

import com.den_4.inotify_java.EventQueueFull;
import com.den_4.inotify_java.Inotify;
import com.den_4.inotify_java.InotifyEvent;
import com.den_4.inotify_java.InotifyEventListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;

public final class RateAnalyser {
	private static final Log LOGGER = LogUtil.getLog(RateAnalyser.class);
	private static final BigDecimal TWO = new BigDecimal("2");
	private static final BigDecimal THOUSAND = new BigDecimal("1000");

	private final String currencyPair;
	/**
	 * Opened lazily by read and write and, unless keepFileOpen is set, closed and nulled after
	 * each access; apart from stop, inputFile is touched only from the inotify callback and
	 * outputFile only from the dumping thread.
	 */
	private RandomAccessFile inputFile;
	private RandomAccessFile outputFile;
	private final RateAnalysisConfig config;
	/**
	 * Single-threaded, so dumped rates are written one at a time in the order offer received them.
	 */
	private final ExecutorService dumpingExecutor;
	/**
	 * Single-threaded, so rates read from the input file are parsed and sent one at a time in the
	 * order their events arrived.
	 */
	private final ExecutorService publishingExecutor;
	private final AtomicReference<Inotify> notifier;
	private final CpSpotRateInfoValidator validator;
	private final AtomicReference<RateAnalyserManager> manager;

	public RateAnalyser(String currencyPair, RateAnalyserManager manager,
			RateAnalysisConfig config) {
		super();
		this.config = config;
		this.currencyPair = currencyPair;
		this.notifier = new AtomicReference<>();
		this.dumpingExecutor = Executors.newSingleThreadExecutor();
		this.publishingExecutor = Executors.newSingleThreadExecutor();
		this.manager = new AtomicReference<>(manager);
		this.validator = new CpSpotRateInfoValidator(currencyPair, manager);
	}

	public void start() throws Exception {
		notifier.set(new Inotify());
		notifier.get().addInotifyEventListener(new NotificationListener());
		// mask 2: file modified
		notifier.get().addWatch(config.getInputPath(), 2);
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(new StringBuilder(getClass().getSimpleName())
					.append(".").append(getCurrencyPair())
					.append(" was successfully started, watch path: ")
					.append(config.getInputPath()).toString());
		}
	}

	public void stop() throws Exception {
		// getAndSet(null) makes a repeated stop skip destroy, and leaves no watcher reachable
		// through the field.
		final Inotify inotify = notifier.getAndSet(null);
		if (inotify != null) {
			inotify.destroy();
		}
		// shutdownNow interrupts a running task and drops queued ones, so rates offered or read
		// but not yet handled are lost.
		dumpingExecutor.shutdownNow();
		publishingExecutor.shutdownNow();
		if (inputFile != null) {
			closeQuietyly(inputFile, config.getInputPath());
			inputFile = null;
		}
		if (outputFile != null) {
			closeQuietyly(outputFile, config.getOutputPath());
			outputFile = null;
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER
					.info(new StringBuilder(getClass().getSimpleName())
							.append(".").append(getCurrencyPair())
							.append(" was successfully stopped").toString());
		}
	}

	public String getCurrencyPair() {
		return currencyPair;
	}

	public RateAnalysisConfig getConfig() {
		return config;
	}

	public RateAnalyserManager getManager() {
		return manager.get();
	}

	/**
	 * Returns as soon as the task is queued; the write happens later on the dumping thread, and
	 * any failure there is logged by write, not thrown here.
	 */
	public void offer(CpSpotRateInfo rate) throws Exception {
		dumpingExecutor.submit(new DumpingTask(rate));
	}

	private void write(final CpSpotRateInfo rate) {
		FileLock lock = null;
		try {
			final long now = System.currentTimeMillis();
			final int seconds = (int) (now / 1000);
			final short milliseconds = (short) (now % 1000);
			// Only band 0 on each side is used.
			final BigDecimal ask = rate.getAskBandInfo(0).getRate();
			final BigDecimal bid = rate.getBidBandInfo(0).getRate();
			// Mid is the average of ask and bid in thousandths, rounded up: ask 1.2346 and bid
			// 1.2344 give (1234.6 + 1234.4) / 2 = 1234.5, stored as 1235.
			final BigDecimal mid = ask.multiply(THOUSAND).add(
					bid.multiply(THOUSAND)).divide(TWO, 0,
					RoundingMode.CEILING);
			if (LOGGER.isInfoEnabled()) {
				final StringBuilder sb = new StringBuilder();
				sb.append("analyser: ").append(getCurrencyPair());
				sb.append(" starts to dump rate, id: ").append(
						rate.getFxPriceId());
				sb.append(", seconds: ").append(seconds);
				sb.append(", milliseconds: ").append(milliseconds);
				sb.append(", mid: ").append(mid.intValue());
				LOGGER.info(sb.toString());
			}
			if (outputFile == null) {
				outputFile = new RandomAccessFile(new File(config
						.getOutputPath()), "rw");
			}
			// An exclusive lock on the whole file keeps another process's shared-lock reader from
			// seeing a half-written record; it is released in finally.
			lock = outputFile.getChannel().lock();
			outputFile.seek(0L);
			// Record layout, big-endian as ByteBuffer defaults: 4-byte epoch seconds, 2-byte
			// milliseconds (0 to 999), 4-byte mid, 10 bytes in all.
			final ByteBuffer buffer = ByteBuffer.allocate(10);
			buffer.putInt(seconds);
			buffer.putShort(milliseconds);
			buffer.putInt(mid.intValue());
			// flip sets the limit to the 10 bytes written and the position to 0 so the channel
			// writes exactly the record.
			buffer.flip();
			// Writing at absolute position 0 overwrites only the first 10 bytes; the file is never
			// truncated, so its start always holds the latest record.
			outputFile.getChannel().write(buffer, 0L);
			if (LOGGER.isInfoEnabled()) {
				final StringBuilder sb = new StringBuilder();
				sb.append("analyser: ").append(getCurrencyPair());
				sb.append(" successfully dumped a rate, id: ").append(
						rate.getFxPriceId());
				sb.append(", file: ").append(config.getOutputPath());
				LOGGER.info(sb.toString());
			}
		} catch (Exception e) {
			LOGGER.error(new StringBuilder("analyser: ").append(
					getCurrencyPair()).append(" failed to dump rate: ").append(
					rate).append(", file: ").append(config.getOutputPath())
					.toString(), e);
		} finally {
			// Runs on failure too; when the lock was never taken, unlockQuietly only logs a
			// warning.
			unlockQuietly(lock, config.getOutputPath());
			lock = null;
			// Without keepFileOpen the handle is closed after every write and reopened by the next
			// one.
			if (!config.isKeepFileOpen()) {
				closeQuietyly(outputFile, config.getOutputPath());
				outputFile = null;
			}
		}
	}

	private byte[] read() {
		FileLock lock = null;
		try {
			if (inputFile == null) {
				inputFile = new RandomAccessFile(new File(config
						.getInputPath()), "r");
			}
			// A shared lock over the whole file lets several readers in at once but waits while
			// write, or another process, holds an exclusive lock.
			lock = inputFile.getChannel().lock(0L, Long.MAX_VALUE, true);
			inputFile.seek(0L);
			final long length = inputFile.length();
			// Only a file of exactly 107 bytes is accepted; any other length, including an empty
			// file, yields null and nothing is published.
			if (length != 107) {
				LOGGER.warn(new StringBuilder("the input file: ").append(
						config.getInputPath()).append(" 's length: ").append(
						length).append(" is invalid, should be: ").append(107)
						.toString());
				return null;
			}
			final byte[] data = new byte[107];
			// A single read may return fewer bytes than asked; that case is logged and falls
			// through to return null.
			final int count = inputFile.read(data);
			if (count == 107) {
				return data;
			} else {
				LOGGER.error(new StringBuilder("read ").append(count).append(
						" bytes from input file: ").append(inputFile).append(
						", should be: ").append(107).toString());
			}
		} catch (Exception e) {
			LOGGER.error(new StringBuilder("analyser: ").append(
					getCurrencyPair()).append(" failed to read from file: ")
					.append(config.getInputPath()).toString(), e);
		} finally {
			unlockQuietly(lock, config.getInputPath());
			lock = null;
			if (!config.isKeepFileOpen()) {
				closeQuietyly(inputFile, config.getInputPath());
				inputFile = null;
			}
		}
		return null;
	}

	/**
	 * Tolerates a null lock because read and write reach finally even when opening or locking
	 * failed.
	 */
	private void unlockQuietly(FileLock lock, String path) {
		if (lock == null) {
			LOGGER.warn(new StringBuilder("analyser: ").append(
					getCurrencyPair()).append(" trying to release a null lock")
					.toString());
			return;
		}
		try {
			lock.release();
		} catch (IOException e) {
			LOGGER.error(new StringBuilder("analyser: ").append(
					getCurrencyPair()).append(" failed to unlock file: ")
					.append(path).toString(), e);
		}
	}

	/**
	 * Close failures are logged, not thrown, so cleanup in finally blocks and in stop keeps going.
	 */
	private void closeQuietyly(RandomAccessFile file, String path) {
		if (file == null) {
			LOGGER.warn(new StringBuilder("analyser: ").append(
					getCurrencyPair()).append(" trying to close a null file")
					.toString());
			return;
		}
		try {
			file.close();
		} catch (Exception e) {
			LOGGER.error(new StringBuilder("analyser: ").append(
					getCurrencyPair()).append(" failed to close file: ")
					.append(path).toString());
		}
	}

	/**
	 * Wraps one offered rate so write runs on the dumping thread.
	 */
	private class DumpingTask implements Runnable {
		private final CpSpotRateInfo rate;

		public DumpingTask(CpSpotRateInfo rate) {
			super();
			this.rate = rate;
		}

		public void run() {
			write(rate);
		}
	}

	// dies immediately after running
	private class PublishingTask implements Runnable {
		private final byte[] data;

		public PublishingTask(byte[] data) {
			super();
			this.data = data;
		}

		public void run() {
			// Everything is caught here because the Future returned by submit is discarded, so an
			// uncaught exception would otherwise vanish unlogged.
			try {
				if (LOGGER.isInfoEnabled()) {
					final StringBuilder sb = new StringBuilder();
					sb.append("analyser: ").append(getCurrencyPair());
					sb.append(" successfully read data: ").append(
							ArrayUtils.toString(data));
					LOGGER.info(sb.toString());
				}
				// A null result means the bytes could not be turned into a rate, and nothing is
				// published.
				final CpSpotRateInfo rate = CpSpotRateInfoUtils
						.getCpSpotRateInfo(data);
				if (rate == null) {
					LOGGER.error(new StringBuilder("analyser: ")
							.append(getCurrencyPair()).append(
									" failed to generate rate from data: ")
							.append(ArrayUtils.toString(data)).toString());
					return;
				}
				if (LOGGER.isInfoEnabled()) {
					final StringBuilder sb = new StringBuilder();
					sb.append("analyser: ").append(getCurrencyPair()).append(
							" read a rate: ").append(rate.toGrossString());
					LOGGER.info(sb.toString());
				}
				final ValidationResult vr = validator.validate(rate);
				// Invalid rates are dropped; untradable ones are still published but with every
				// ask and bid band marked not tradable; any other result publishes the rate
				// unchanged.
				if (vr == ValidationResult.invalid) {
					return;
				}
				if (vr == ValidationResult.untradable) {
					for (final RateBandInfo rbi : rate.getAskBandInfoList()) {
						rbi.setTradable(false);
					}
					for (final RateBandInfo rbi : rate.getBidBandInfoList()) {
						rbi.setTradable(false);
					}
				}
				// Sends through whatever publisher the manager holds at this moment.
				getManager().getPublisher().send(rate);
				if (LOGGER.isInfoEnabled()) {
					final StringBuilder sb = new StringBuilder();
					sb.append("analyser: ").append(getCurrencyPair());
					sb.append(" successfully published a rate, id: ").append(
							rate.getFxPriceId());
					LOGGER.info(sb.toString());
				}
			} catch (Exception e) {
				LOGGER.error(new StringBuilder(
						"unhandled exception in publishing task, analyser: ")
						.append(getCurrencyPair()).toString(), e);
			}
		}
	}

	private class NotificationListener implements InotifyEventListener {
		public NotificationListener() {
			super();
		}

		public void filesystemEventOccurred(InotifyEvent event) {
			try {
				LOGGER.info(new StringBuilder("got an inotify event: ").append(
						INotifyUtils.getMask(event.getMask())).toString());
				// Ignores events whose mask lacks the modify bit.
				if ((event.getMask() & 2) == 0) {
					return;
				}
				// The read happens in the callback itself; parsing, validation and sending are
				// handed to the publishing thread to keep the callback short.
				final byte[] data = read();
				if (data == null) {
					return;
				}
				publishingExecutor.submit(new PublishingTask(data));
			} catch (Exception e) {
				LOGGER.error(new StringBuilder("analyser: ").append(
						getCurrencyPair()).append(
						" failed to process inotify event: ").append(event)
						.toString(), e);
			}
		}

		/**
		 * Only logs; nothing is re-read here, so the input is picked up again only when the next
		 * modify event arrives.
		 */
		public void queueFull(EventQueueFull event) {
			LOGGER.warn(new StringBuilder(
					"inotify's queue is full, event: ").append(event).append(
					", analyser: ").append(getCurrencyPair()).toString());
		}
	}
}
