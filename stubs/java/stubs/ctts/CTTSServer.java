/*
 * Stand-in for the CTTS server (the bank's fixed-width text protocol over a price socket and an
 * order socket), which can't be had here. It plays the server's side on this machine: logon,
 * market open and close, heartbeats, prices computed from its settings, executions of orders,
 * rejects with a reason code, and the resend of the executions it has made.
 */
package stubs.ctts;

import cn.mitavo.jhf.core.util.LogUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;

/**
 * Settings (stubs/ctts/ctts.properties, each key also taken from a system property of the same
 * name): Server.Address, Server.PricePort, Server.OrderPort, Server.TimeZone (of the sending
 * times), Server.PriceIntervalMs, Server.HeartbeatIntervalMs, Server.MaxAmount (larger orders are
 * rejected), optional Server.MarketCloseTime / Server.MarketOpenTime (HH:mm:ss, daily), and
 * Price.&lt;BASE/SETTLE&gt;=mid,spread. Message layout: a 4-char length of the rest, then the
 * 104-char header (AspID 4, AGW id 14, type 24, AGW message code 25, ASP message code 51, resend
 * flag 77, sending time 78) and the body of each type. Every message on the order socket takes the
 * next number of one sequence (the AGW message code); a Resend asks for those of a type from a
 * start number (inclusive) to an end number (empty or 0: the newest).
 */
public class CTTSServer {

	public static final String OK = "0000", FORMAT = "0001", CLOSED = "0002", PAIR = "0003", PRICE = "0004",
			AMOUNT = "0005", SEQUENCE = "0006", NO_LOGON = "0007";

	private static Log log = LogUtil.getLog(CTTSServer.class);

	private final Properties settings;
	private final TimeZone zone;
	/** pair (EUR/USD) to {bid, ask} */
	private final Map<String, BigDecimal[]> prices = new LinkedHashMap<String, BigDecimal[]>();
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	/** executions and order rejects sent on the order socket, for Resend */
	private final List<char[]> journal = new CopyOnWriteArrayList<char[]>();
	private final AtomicLong orderSeq = new AtomicLong(), priceSeq = new AtomicLong();
	private final AtomicLong execCode = new AtomicLong(System.currentTimeMillis() % 10000000000L);
	private final AtomicInteger heartbeatReplies = new AtomicInteger();
	private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private volatile boolean marketOpen = true;

	public CTTSServer(Properties settings) {
		this.settings = settings;
		zone = TimeZone.getTimeZone(setting("Server.TimeZone", "JST"));
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith("Price.")) {
				String[] v = settings.getProperty(key).split(",");
				BigDecimal mid = new BigDecimal(v[0].trim()), half = new BigDecimal(v[1].trim()).divide(new BigDecimal(2));
				int scale = Math.max(mid.scale(), half.stripTrailingZeros().scale());
				prices.put(key.substring(6), new BigDecimal[] { mid.subtract(half).setScale(scale, RoundingMode.HALF_UP),
						mid.add(half).setScale(scale, RoundingMode.HALF_UP) });
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		p.load(new FileInputStream(args[0]));
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("Server.") || key.startsWith("Price.")) {
				p.setProperty(key, System.getProperty(key));
			}
		}
		new CTTSServer(p).start();
		Thread.currentThread().join();
	}

	public void start() throws IOException {
		InetAddress address = InetAddress.getByName(setting("Server.Address", "localhost"));
		listen(new ServerSocket(Integer.parseInt(setting("Server.PricePort", "13501")), 50, address), true);
		listen(new ServerSocket(Integer.parseInt(setting("Server.OrderPort", "12501")), 50, address), false);
		long priceMs = Long.parseLong(setting("Server.PriceIntervalMs", "1000"));
		timer.scheduleAtFixedRate(new Runnable() {
			public void run() {
				sendPrices();
			}
		}, priceMs, priceMs, TimeUnit.MILLISECONDS);
		long heartbeatMs = Long.parseLong(setting("Server.HeartbeatIntervalMs", "30000"));
		timer.scheduleAtFixedRate(new Runnable() {
			public void run() {
				for (Connection c : connections) {
					if (c.aspId != null) {
						c.send(header(104, 'h', c));
					}
				}
			}
		}, heartbeatMs, heartbeatMs, TimeUnit.MILLISECONDS);
		if (settings.getProperty("Server.MarketCloseTime") != null) {
			marketOpen = !closedByClock();
			timer.scheduleAtFixedRate(new Runnable() {
				public void run() {
					boolean closed = closedByClock();
					if (closed && marketOpen) {
						closeMarket();
					} else if (!closed && !marketOpen) {
						openMarket();
					}
				}
			}, 1, 1, TimeUnit.SECONDS);
		}
		log.info("CTTS server stand-in: prices " + prices.keySet() + ", market " + (marketOpen ? "open" : "closed"));
	}

	public void stop() {
		timer.shutdownNow();
		for (ServerSocket s : listeners) {
			close(s);
		}
		for (Connection c : connections) {
			close(c.socket);
		}
	}

	/** Market close: 'c' on every connection, then the connection is closed. */
	public void closeMarket() {
		marketOpen = false;
		log.info("market closed");
		for (Connection c : connections) {
			if (c.aspId != null) {
				c.send(header(104, 'c', c));
			}
			close(c.socket);
		}
	}

	/** Market open: 'o' on every logged-on connection. */
	public void openMarket() {
		marketOpen = true;
		log.info("market open");
		for (Connection c : connections) {
			if (c.aspId != null) {
				c.send(header(104, 'o', c));
			}
		}
	}

	/** Heartbeats the gateway has answered. */
	public int heartbeatReplies() {
		return heartbeatReplies.get();
	}

	private void listen(final ServerSocket server, final boolean price) {
		listeners.add(server);
		Thread t = new Thread("CTTS " + (price ? "price" : "order") + " accept") {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Connection c = new Connection(server.accept(), price);
						connections.add(c);
						new Thread("CTTS " + (price ? "price" : "order") + " session") {
							public void run() {
								c.read();
							}
						}.start();
					} catch (IOException e) {
						log.info("accept ended: " + e);
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void sendPrices() {
		if (!marketOpen) {
			return;
		}
		for (Connection c : connections) {
			if (c.price && c.aspId != null) {
				for (Map.Entry<String, BigDecimal[]> e : prices.entrySet()) {
					char[] m = header(165, 'p', c);
					put(m, 104, 30, "P" + priceSeq.incrementAndGet());
					put(m, 134, 3, e.getKey().substring(0, 3));
					put(m, 137, 3, e.getKey().substring(4, 7));
					put(m, 140, 12, e.getValue()[0].toPlainString());
					put(m, 152, 12, e.getValue()[1].toPlainString());
					put(m, 164, 1, "1");
					c.send(m);
				}
			}
		}
	}

	/** An execution ('e') or an order reject ('x') of the order, 252 chars. */
	private char[] execute(char[] order, Connection c) {
		String pair = field(order, 144, 3) + "/" + field(order, 147, 3);
		String side = field(order, 150, 1);
		String reason = OK;
		BigDecimal px = null, amount = null, market = null;
		try {
			px = new BigDecimal(field(order, 151, 12));
			amount = new BigDecimal(field(order, 163, 12));
		} catch (NumberFormatException e) {
			reason = FORMAT;
		}
		if (OK.equals(reason)) {
			BigDecimal[] bidAsk = prices.get(pair);
			if (!marketOpen) {
				reason = CLOSED;
			} else if (bidAsk == null) {
				reason = PAIR;
			} else if (amount.compareTo(new BigDecimal(setting("Server.MaxAmount", "10000000"))) > 0) {
				reason = AMOUNT;
			} else {
				// a buy takes the ask, a sell the bid; the order's price must not be worse for the bank
				market = "1".equals(side) ? bidAsk[1] : bidAsk[0];
				if ("1".equals(side) ? px.compareTo(market) < 0 : px.compareTo(market) > 0) {
					reason = PRICE;
				}
			}
		}
		boolean filled = OK.equals(reason);
		char[] m = header(252, filled ? 'e' : 'x', c);
		System.arraycopy(order, 51, m, 51, 26);
		System.arraycopy(order, 104, m, 104, 75);
		put(m, 179, 12, filled ? market.toPlainString() : "0");
		put(m, 191, 12, filled ? amount.toPlainString() : "0");
		put(m, 203, 11, filled ? "X" + execCode.incrementAndGet() : "");
		put(m, 214, 26, time(new Date()));
		put(m, 240, 8, filled ? spotDate() : "");
		put(m, 248, 4, reason);
		journal.add(m);
		log.info("order " + field(order, 104, 40) + " " + pair + " side " + side + ": " + reason);
		return m;
	}

	/** Resend of the journal's messages of the asked type (blank: all) from start to end. */
	private void resend(char[] request, Connection c) {
		String start = field(request, 104, 26), end = field(request, 130, 26), type = field(request, 156, 1);
		long from, to;
		try {
			from = start.length() == 0 ? 1 : Long.parseLong(start);
			to = end.length() == 0 || "0".equals(end) ? Long.MAX_VALUE : Long.parseLong(end);
		} catch (NumberFormatException e) {
			c.send(reject(FORMAT, c));
			return;
		}
		if (from > orderSeq.get() + 1) {
			c.send(reject(SEQUENCE, c));
			return;
		}
		int n = 0;
		for (char[] m : journal) {
			long seq = Long.parseLong(field(m, 25, 26));
			if (seq >= from && seq <= to && (type.length() == 0 || type.charAt(0) == m[24])) {
				char[] copy = m.clone();
				copy[77] = '1';
				put(copy, 78, 26, time(new Date()));
				c.send(copy);
				n++;
			}
		}
		log.info("resend from " + from + ": " + n + " messages");
	}

	private char[] reject(String reason, Connection c) {
		char[] m = header(108, 'r', c);
		put(m, 104, 4, reason);
		return m;
	}

	/** A message of total chars with its header; order-socket messages take the next sequence number. */
	private char[] header(int total, char type, Connection c) {
		char[] m = new char[total];
		java.util.Arrays.fill(m, ' ');
		put(m, 0, 4, String.valueOf(total - 4));
		put(m, 4, 10, c.aspId == null ? "" : c.aspId);
		put(m, 14, 10, c.agwId == null ? "" : c.agwId);
		m[24] = type;
		put(m, 25, 26, String.valueOf(c.price ? priceSeq.incrementAndGet() : orderSeq.incrementAndGet()));
		m[77] = '0';
		put(m, 78, 26, time(new Date()));
		return m;
	}

	private String time(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS000");
		f.setTimeZone(zone);
		return f.format(d);
	}

	/** Two business days (Monday to Friday) after today. */
	private String spotDate() {
		Calendar cal = Calendar.getInstance(zone);
		for (int days = 0; days < 2;) {
			cal.add(Calendar.DATE, 1);
			int d = cal.get(Calendar.DAY_OF_WEEK);
			if (d != Calendar.SATURDAY && d != Calendar.SUNDAY) {
				days++;
			}
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		f.setTimeZone(zone);
		return f.format(cal.getTime());
	}

	private boolean closedByClock() {
		SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
		f.setTimeZone(zone);
		String now = f.format(new Date());
		String close = settings.getProperty("Server.MarketCloseTime"), open = setting("Server.MarketOpenTime", close);
		return close.compareTo(open) <= 0 ? now.compareTo(close) >= 0 && now.compareTo(open) < 0
				: now.compareTo(close) >= 0 || now.compareTo(open) < 0;
	}

	private String setting(String key, String def) {
		return settings.getProperty(key, def).trim();
	}

	private static void put(char[] m, int off, int width, String value) {
		value.getChars(0, Math.min(width, value.length()), m, off);
	}

	private static String field(char[] m, int off, int width) {
		return new String(m, off, width).trim();
	}

	private static void close(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// closed already
		}
	}

	/** One socket from the gateway: the price or the order session. */
	private class Connection {
		final Socket socket;
		final boolean price;
		final Writer out;
		volatile String aspId, agwId;

		Connection(Socket socket, boolean price) throws IOException {
			this.socket = socket;
			this.price = price;
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
		}

		synchronized void send(char[] m) {
			try {
				out.write(m);
				out.flush();
			} catch (IOException e) {
				log.info("send failed: " + e);
			}
		}

		void read() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
				char[] len = new char[4];
				while (readFully(in, len, 0, 4)) {
					int n = Integer.parseInt(new String(len).trim());
					char[] m = new char[n + 4];
					System.arraycopy(len, 0, m, 0, 4);
					if (!readFully(in, m, 4, n)) {
						break;
					}
					onMessage(m);
				}
			} catch (Exception e) {
				log.info((price ? "price" : "order") + " session ended: " + e);
			} finally {
				connections.remove(this);
				close(socket);
			}
		}

		private void onMessage(char[] m) throws IOException {
			char type = m[24];
			if (aspId == null && type != 'l') {
				send(reject(NO_LOGON, this));
				return;
			}
			switch (type) {
			case 'l':
				aspId = field(m, 4, 10);
				agwId = field(m, 14, 10);
				log.info("logon " + aspId + "/" + agwId + (price ? " on the price socket" : " on the order socket"));
				send(header(104, 'l', this));
				if (marketOpen) {
					send(header(104, 'o', this));
				}
				break;
			case 't':
				send(header(104, 't', this));
				socket.close();
				break;
			case 'h':
				heartbeatReplies.incrementAndGet();
				break;
			case 'n':
				send(price ? reject(FORMAT, this) : execute(m, this));
				break;
			case 's':
				if (price) {
					send(reject(FORMAT, this));
				} else {
					resend(m, this);
				}
				break;
			default:
				send(reject(FORMAT, this));
			}
		}
	}

	private static boolean readFully(BufferedReader in, char[] buf, int off, int len) throws IOException {
		while (len > 0) {
			int r = in.read(buf, off, len);
			if (r < 0) {
				return false;
			}
			off += r;
			len -= r;
		}
		return true;
	}
}
