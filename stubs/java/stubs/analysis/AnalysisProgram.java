/*
 * Stand-in for the external analysis program of the rate analyser (RateAnalyserStartup), a host
 * that can't be had here. Per pair of rate-analysis.xml it polls the pair's output file (the 10-byte
 * record int seconds, short milliseconds, int ceil(mid * 1000) the analyser writes) and, on each new
 * record, writes the pair's input file: the 107-byte record of rateanalysis/test/TestRead (price id,
 * counterparty, pair, bid and ask around the record's mid with Spread.<pair>, time, check keys), with
 * the mid moved by Shift.<pair> on every ShiftEvery-th record. Settings: stubs/analysis/analysis.cfg.
 */
package stubs.analysis;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.configuration.XMLConfiguration;

public class AnalysisProgram {

	private final Properties settings;

	public AnalysisProgram(Properties settings) {
		this.settings = settings;
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		FileInputStream in = new FileInputStream(args[0]);
		settings.load(in);
		in.close();
		new AnalysisProgram(settings).start();
		System.out.println("analysis program stand-in running with " + args[0]);
		Thread.currentThread().join();
	}

	/** Creates every pair's input file (the analyser watches it), then one polling thread per pair. */
	public void start() throws Exception {
		XMLConfiguration xml = new XMLConfiguration(new File(settings.getProperty("Config")));
		int count = xml.getList("currency-pairs.currency-pair[@name]").size();
		for (int i = 0; i < count; i++) {
			String at = "currency-pairs.currency-pair(" + i + ")";
			final String pair = xml.getString(at + "[@name]");
			final File input = new File(xml.getString(at + "[@input]"));
			final File output = new File(xml.getString(at + "[@output]"));
			input.getAbsoluteFile().getParentFile().mkdirs();
			input.createNewFile();
			Thread poller = new Thread("analysis-" + pair) {
				public void run() {
					poll(pair, input, output);
				}
			};
			poller.start();
		}
	}

	private void poll(String pair, File input, File output) {
		long interval = Long.parseLong(settings.getProperty("PollMs", "100"));
		byte[] last = null;
		int n = 0;
		while (true) {
			try {
				Thread.sleep(interval);
				byte[] record = readOutput(output);
				if (record != null && !Arrays.equals(record, last)) {
					last = record;
					writeInput(input, encode(pair, ++n, ByteBuffer.wrap(record).getInt(6)));
				}
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				System.err.println("analysis of " + pair + " failed: " + e);
			}
		}
	}

	/** The 10-byte output record, read under a shared lock; null while there is none. */
	private static byte[] readOutput(File output) throws Exception {
		if (output.length() < 10) {
			return null;
		}
		RandomAccessFile file = new RandomAccessFile(output, "r");
		try {
			FileLock lock = file.getChannel().lock(0L, Long.MAX_VALUE, true);
			try {
				byte[] record = new byte[10];
				file.readFully(record);
				return record;
			} finally {
				lock.release();
			}
		} finally {
			file.close();
		}
	}

	/** The 107-byte input record for the n-th analysis of the pair, from the mid in thousandths. */
	private byte[] encode(String pair, int n, int midThousandths) {
		BigDecimal mid = BigDecimal.valueOf(midThousandths, 3);
		int every = Integer.parseInt(settings.getProperty("ShiftEvery", "0"));
		if (every > 0 && n % every == 0) {
			mid = mid.add(new BigDecimal(settings.getProperty("Shift." + pair, "0")));
		}
		BigDecimal half = new BigDecimal(settings.getProperty("Spread." + pair, "0")).divide(BigDecimal.valueOf(2));
		byte[] data = new byte[107];
		Arrays.fill(data, 0, 89, (byte) ' ');
		String id = settings.getProperty("Counterparty", "HB") + "-" + pair.replace("/", "") + "-"
				+ System.currentTimeMillis() + "-" + n;
		put(data, 0, 60, id);
		put(data, 60, 6, settings.getProperty("Counterparty", "HB"));
		put(data, 66, 7, pair);
		put(data, 73, 8, price(mid.subtract(half)));
		put(data, 81, 8, price(mid.add(half)));
		ByteBuffer.wrap(data, 89, 8).putLong(System.currentTimeMillis());
		for (int i = 0; i < 10; i++) {
			int key = 0;
			for (int j = i; j < 97; j += 10) {
				key ^= data[j] & 0xFF;
			}
			data[97 + i] = (byte) key;
		}
		return data;
	}

	/** A price in at most 8 characters. */
	private static String price(BigDecimal p) {
		int digits = p.precision() - p.scale();
		return p.setScale(Math.max(0, 7 - Math.max(digits, 1)), RoundingMode.HALF_UP).toPlainString();
	}

	private static void put(byte[] data, int offset, int length, String text) {
		byte[] b = text.getBytes();
		System.arraycopy(b, 0, data, offset, Math.min(length, b.length));
	}

	/** Rewrites the input file in place, under an exclusive lock, in one write. */
	private static void writeInput(File input, byte[] record) throws Exception {
		RandomAccessFile file = new RandomAccessFile(input, "rw");
		try {
			FileLock lock = file.getChannel().lock();
			try {
				file.getChannel().write(ByteBuffer.wrap(record), 0L);
				if (file.length() != record.length) {
					file.setLength(record.length);
				}
			} finally {
				lock.release();
			}
		} finally {
			file.close();
		}
	}
}
