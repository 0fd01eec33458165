/*
 * Stand-in for the FIX socket adapter server the BC gateway and the BC trade fetch connect to
 * (client classes com.melnebex.*, also stand-ins), together with the bank behind it. It cannot
 * be had here, so this plays both: one listening socket per FIX session, raw FIX carried in the
 * frames of com.melnebex.fix.socketadapter.SocketMessage, and the bank's answers computed from
 * what the gateway sends and from the settings (stubs/adapter/bc.cfg).
 */
package stubs.adapter;

import cn.mitavo.jhf.core.util.LogUtil;

import com.melnebex.fix.message.Field;
import com.melnebex.fix.message.Message;
import com.melnebex.fix.message.MessageFields;
import com.melnebex.fix.message.RawTransformer;
import com.melnebex.fix.socketadapter.SocketMessage;
import com.melnebex.util.commandline.rmi.ICommandLine;
import com.melnebex.util.commandline.rmi.IHasCommandLine;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;

/**
 * Settings: Adapter.Host, Adapter.RmiUrl (the command line's RMI address; the registry is created
 * on its port), Adapter.Session.&lt;TargetCompID~SenderCompID&gt;=port (the session ids as the
 * gateway keys them), Bank.Price.&lt;pair&gt;=mid,spread, Bank.QuoteIntervalMs[.&lt;pair&gt;],
 * Bank.QuoteSize, Bank.MinQuoteSize, Bank.StreamLifeSeconds (0: streams never end),
 * Bank.LatencyMs[.&lt;pair&gt;] (answer time of RFQs and orders), Bank.TradeLimit.
 * <p>
 * Frames it sends: 54 connection status on connect and on s_connect / s_disconnect, 49 FIX, 52
 * exception (a message for a disconnected session), 53 reset. FIX it answers:
 * <ul>
 * <li>R with 6065=0: a stream of S (131 as sent, 117 new, 132/133, 134/135, 647/648, 64, 52 UTC)
 * every quote interval; ended by R with 6065=-1, or after StreamLifeSeconds with a b (300=99); an
 * unpriced pair gets a b (300=1).</li>
 * <li>R without 6065 (RFQ): one S for the amount; b (300=1) for an unpriced pair, Z when the amount
 * is above QuoteSize.</li>
 * <li>D: one 8, filled at the order's price (150=2, 37, 6054 = amount x price), or rejected
 * (150=8, 103): 1 missing or bad field, 6 ClOrdID seen before, 5 QuoteID 117 not quoted here
 * for the pair, 3 amount above TradeLimit.</li>
 * <li>AD: AQ Accepted, then one AE per filled trade (17 = its 37; 60 UTC; 75 its UTC trade date):
 * 263=0 the trades of trade date 75, then AQ Completed; 263=1 those of 75 and later, then each
 * new fill; 263=2 ends the updates of the session. The reports carry no ClOrdID (11): they are
 * the bank's back-office record of the deal.</li>
 * </ul>
 * Command line (RMI): s_disconnect, s_connect, s_reset, each for "all" or one session id.
 */
public class SocketAdapter implements IHasCommandLine, ICommandLine {

	private static Log log = LogUtil.getLog(SocketAdapter.class);

	private final Properties settings;
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(4);
	private final Map<String, Object[]> quotes = new ConcurrentHashMap<String, Object[]>();
	private final Map<String, ScheduledFuture<?>> streams = new ConcurrentHashMap<String, ScheduledFuture<?>>();
	private final Set<String> clOrdIds = ConcurrentHashMap.newKeySet();
	private final List<String[]> trades = new CopyOnWriteArrayList<String[]>();
	private final List<Object[]> updates = new CopyOnWriteArrayList<Object[]>();
	private final AtomicLong seq = new AtomicLong();
	private final Random random = new Random();

	private class Session {
		final String id;
		final String bank;
		final String ours;
		volatile boolean connected = true;
		volatile OutputStream out;

		Session(String id) {
			this.id = id;
			this.bank = id.substring(0, id.indexOf('~'));
			this.ours = id.substring(id.indexOf('~') + 1);
		}
	}

	public SocketAdapter(Properties settings) {
		this.settings = settings;
	}

	/** Opens the session sockets and binds the command line at Adapter.RmiUrl. */
	public void start() throws Exception {
		String host = settings.getProperty("Adapter.Host", "localhost");
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith("Adapter.Session.")) {
				final Session s = new Session(key.substring(16));
				sessions.put(s.id, s);
				final ServerSocket server = new ServerSocket(Integer.parseInt(settings.getProperty(key).trim()), 5,
						InetAddress.getByName(host));
				Thread accept = new Thread(new Runnable() {
					public void run() {
						for (;;) {
							try {
								serve(s, server.accept());
							} catch (IOException e) {
								log.error("accept " + s.id, e);
								return;
							}
						}
					}
				}, "adapter " + s.id);
				accept.setDaemon(true);
				accept.start();
				log.info("Session " + s.id + " on " + host + ":" + server.getLocalPort());
			}
		}
		URI rmi = new URI(settings.getProperty("Adapter.RmiUrl"));
		if (System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", rmi.getHost());
		}
		Registry registry = LocateRegistry.createRegistry(rmi.getPort());
		registry.rebind(rmi.getPath().substring(1), UnicastRemoteObject.exportObject(this, 0));
		log.info("Command line bound at " + rmi);
	}

	private void serve(final Session s, final Socket socket) throws IOException {
		s.out = socket.getOutputStream();
		log.info("Client connected to " + s.id);
		status(s);
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					for (;;) {
						SocketMessage frame = SocketMessage.readMessage(socket.getInputStream());
						if (frame.type_ == '0') {
							Message m = new RawTransformer().toMessage(frame.data_);
							log.info(s.id + " received " + m.toString(1));
							handle(s, m);
						}
					}
				} catch (Exception e) {
					log.info("Client of " + s.id + " gone: " + e);
					endSession(s);
					try {
						socket.close();
					} catch (IOException ignored) {
					}
				}
			}
		}, "adapter reader " + s.id);
		reader.setDaemon(true);
		reader.start();
	}

	private void handle(final Session s, final Message m) throws Exception {
		if (!s.connected) {
			frame(s, (byte) 52, "Session " + s.id + " is not connected: " + m.toString(1));
			return;
		}
		String type = m.getMsgType();
		final String pair = m.getStringFieldValue("55");
		if ("R".equals(type) && "0".equals(m.getStringFieldValue(6065))) {
			subscribe(s, m.getStringFieldValue("131"), pair);
		} else if ("R".equals(type) && "-1".equals(m.getStringFieldValue(6065))) {
			stop(s.id + "|" + m.getStringFieldValue("131"));
		} else if ("R".equals(type) || "D".equals(type)) {
			timer.schedule(new Runnable() {
				public void run() {
					try {
						if ("R".equals(m.getMsgType())) {
							rfq(s, m);
						} else {
							order(s, m);
						}
					} catch (Exception e) {
						log.error("answer " + m.toString(1), e);
					}
				}
			}, number("Bank.LatencyMs", pair, "0").longValue(), TimeUnit.MILLISECONDS);
		} else if ("AD".equals(type)) {
			captureRequest(s, m);
		}
	}

	private void subscribe(final Session s, final String reqId, final String pair) throws IOException {
		if (price(pair) == null) {
			reject(s, reqId, "1", "Unknown symbol " + pair);
			return;
		}
		final long life = 1000L * number("Bank.StreamLifeSeconds", null, "0").longValue();
		final long end = System.currentTimeMillis() + life;
		final String key = s.id + "|" + reqId;
		stop(key);
		streams.put(key, timer.scheduleAtFixedRate(new Runnable() {
			public void run() {
				try {
					if (life > 0 && System.currentTimeMillis() >= end) {
						stop(key);
						reject(s, reqId, "99", "Stream expired");
						return;
					}
					quote(s, reqId, pair, number("Bank.QuoteSize", null, "1000000"));
				} catch (Exception e) {
					log.error("stream " + key, e);
				}
			}
		}, 0, number("Bank.QuoteIntervalMs", pair, "1000").longValue(), TimeUnit.MILLISECONDS));
	}

	private void rfq(Session s, Message m) throws Exception {
		String reqId = m.getStringFieldValue("131"), pair = m.getStringFieldValue("55");
		BigDecimal amount = new BigDecimal(m.getStringFieldValue("38"));
		if (price(pair) == null) {
			reject(s, reqId, "1", "Unknown symbol " + pair);
		} else if (amount.compareTo(number("Bank.QuoteSize", null, "1000000")) > 0) {
			MessageFields f = fix(s, "Z");
			f.add(new Field("131", reqId));
			f.add(new Field("298", "1"));
			f.add(new Field("55", pair));
			f.add(new Field("58", "Amount above quote size"));
			send(s, f);
		} else {
			quote(s, reqId, pair, amount);
		}
	}

	private void quote(Session s, String reqId, String pair, BigDecimal size) throws IOException {
		BigDecimal[] p = price(pair);
		String id = "Q" + seq.incrementAndGet();
		quotes.put(id, new Object[] { pair, p[0], p[1] });
		MessageFields f = fix(s, "S");
		f.add(new Field("131", reqId));
		f.add(new Field("117", id));
		f.add(new Field("55", pair));
		f.add(new Field("132", p[0].toPlainString()));
		f.add(new Field("133", p[1].toPlainString()));
		f.add(new Field("134", size.toPlainString()));
		f.add(new Field("135", size.toPlainString()));
		String min = number("Bank.MinQuoteSize", null, "1").min(size).toPlainString();
		f.add(new Field("647", min));
		f.add(new Field("648", min));
		f.add(new Field("64", spot()));
		send(s, f);
	}

	private void reject(Session s, String reqId, String reason, String text) throws IOException {
		MessageFields f = fix(s, "b");
		f.add(new Field("131", reqId));
		f.add(new Field("297", "5"));
		f.add(new Field("300", reason));
		f.add(new Field("58", text));
		send(s, f);
	}

	private void order(Session s, Message m) throws Exception {
		String clOrdId = m.getStringFieldValue("11"), pair = m.getStringFieldValue("55");
		String side = m.getStringFieldValue("54"), quoteId = m.getStringFieldValue("117");
		String ccy = m.getStringFieldValue("15");
		BigDecimal qty = decimal(m.getStringFieldValue("38")), px = decimal(m.getStringFieldValue("44"));
		String code = null, text = null;
		if (clOrdId == null || pair == null || qty == null || px == null || !"1".equals(side) && !"2".equals(side)) {
			code = "1";
			text = "Invalid message or tag value";
		} else if (!clOrdIds.add(clOrdId)) {
			code = "6";
			text = "Duplicate ClOrdID " + clOrdId;
		} else if (quoteId == null || quotes.get(quoteId) == null || !pair.equals(quotes.get(quoteId)[0])) {
			code = "5";
			text = "Unknown QuoteID " + quoteId + " for " + pair;
		} else if (qty.compareTo(number("Bank.TradeLimit", null, "10000000")) > 0) {
			code = "3";
			text = "Amount " + qty.toPlainString() + " above the trade limit";
		}
		MessageFields f = fix(s, "8");
		f.add(new Field("11", clOrdId));
		f.add(new Field("17", "E" + seq.incrementAndGet()));
		f.add(new Field("55", pair));
		f.add(new Field("54", side));
		f.add(new Field("15", ccy));
		if (code != null) {
			f.add(new Field("37", "NONE"));
			f.add(new Field("150", "8"));
			f.add(new Field("39", "8"));
			f.add(new Field("103", code));
			f.add(new Field("58", text));
			send(s, f);
			return;
		}
		String dealId = "BC" + utc("yyMMddHHmmss") + seq.incrementAndGet();
		String counter = qty.multiply(px).setScale(2, RoundingMode.HALF_UP).toPlainString();
		String settl = spot(), time = utc("yyyyMMdd-HH:mm:ss");
		f.add(new Field("37", dealId));
		f.add(new Field("150", "2"));
		f.add(new Field("39", "2"));
		f.add(new Field("38", qty.toPlainString()));
		f.add(new Field("44", px.toPlainString()));
		f.add(new Field("31", px.toPlainString()));
		f.add(new Field("32", qty.toPlainString()));
		f.add(new Field("14", qty.toPlainString()));
		f.add(new Field("151", "0"));
		f.add(new Field("6054", counter));
		f.add(new Field("64", settl));
		f.add(new Field("60", time));
		send(s, f);
		String[] trade = { dealId, pair, m.getStringFieldValue("49"), side, ccy, qty.toPlainString(), counter,
				px.toPlainString(), settl, time, time.substring(0, 8) };
		trades.add(trade);
		for (Object[] u : updates) {
			report((Session) u[0], (String) u[1], trade);
		}
	}

	private void captureRequest(Session s, Message m) throws Exception {
		String reqId = m.getStringFieldValue("568"), type = m.getStringFieldValue("263");
		String date = m.getStringFieldValue("75") == null ? "" : m.getStringFieldValue("75");
		if (!"0".equals(type) && !"1".equals(type) && !"2".equals(type)) {
			ack(s, reqId, type, "Rejected", "Unknown SubscriptionRequestType " + type);
			return;
		}
		ack(s, reqId, type, "Accepted", null);
		if ("2".equals(type)) {
			for (Object[] u : updates) {
				if (u[0] == s) {
					updates.remove(u);
				}
			}
			return;
		}
		int n = 0;
		for (String[] t : trades) {
			if ("0".equals(type) ? t[10].equals(date) : t[10].compareTo(date) >= 0) {
				report(s, reqId, t);
				n++;
			}
		}
		if ("0".equals(type)) {
			ack(s, reqId, type, "Completed", String.valueOf(n));
		} else {
			updates.add(new Object[] { s, reqId });
		}
	}

	private void ack(Session s, String reqId, String type, String status, String text) throws IOException {
		MessageFields f = fix(s, "AQ");
		f.add(new Field("568", reqId));
		f.add(new Field("263", type));
		f.add(new Field("749", "Rejected".equals(status) ? "99" : "0"));
		f.add(new Field("750", status));
		if (text != null) {
			f.add(new Field("58", text));
		}
		send(s, f);
	}

	/** trade: deal id, pair, dealer, side, dealt ccy, amount, counter amount, price, value date, time, trade date */
	private void report(Session s, String reqId, String[] t) throws IOException {
		MessageFields f = fix(s, "AE");
		f.add(new Field("568", reqId));
		f.add(new Field("571", "R" + seq.incrementAndGet()));
		f.add(new Field("17", t[0]));
		f.add(new Field("55", t[1]));
		f.add(new Field("448", t[2]));
		f.add(new Field("54", t[3]));
		f.add(new Field("15", t[4]));
		f.add(new Field("38", t[5]));
		f.add(new Field("6054", t[6]));
		f.add(new Field("31", t[7]));
		f.add(new Field("64", t[8]));
		f.add(new Field("195", "0"));
		f.add(new Field("6215", "SP"));
		f.add(new Field("60", t[9]));
		f.add(new Field("75", t[10]));
		send(s, f);
	}

	public ICommandLine getCommandLine(Object user) {
		return this;
	}

	public String processCommand(String command) {
		String[] words = command.trim().split("\\s+");
		String target = words.length > 1 ? words[1] : "all";
		StringBuilder done = new StringBuilder();
		for (Session s : sessions.values()) {
			if (!"all".equals(target) && !s.id.equals(target)) {
				continue;
			}
			try {
				if ("s_disconnect".equals(words[0])) {
					s.connected = false;
					endSession(s);
					status(s);
				} else if ("s_connect".equals(words[0])) {
					s.connected = true;
					status(s);
				} else if ("s_reset".equals(words[0])) {
					endSession(s);
					frame(s, (byte) 53, "Session " + s.id + " reset");
				} else {
					return "Unknown command: " + command;
				}
				done.append(words[0]).append(' ').append(s.id).append(s.connected ? " connected" : " disconnected")
						.append('\n');
			} catch (IOException e) {
				done.append(s.id).append(": ").append(e).append('\n');
			}
		}
		log.info("Command " + command + ": " + done);
		return done.length() == 0 ? "No session " + target : done.toString();
	}

	/** Ends the session's streams and trade report updates. */
	private void endSession(Session s) {
		for (String key : streams.keySet()) {
			if (key.startsWith(s.id + "|")) {
				stop(key);
			}
		}
		for (Object[] u : updates) {
			if (u[0] == s) {
				updates.remove(u);
			}
		}
	}

	private void stop(String key) {
		ScheduledFuture<?> f = streams.remove(key);
		if (f != null) {
			f.cancel(false);
		}
	}

	private void status(Session s) throws IOException {
		frame(s, (byte) 54, "SESSION_ID:" + s.id + "/FIX.4.4 CONNECTED:" + s.connected);
	}

	private MessageFields fix(Session s, String type) {
		MessageFields f = new MessageFields();
		f.add(new Field("35", type));
		f.add(new Field("49", s.bank));
		f.add(new Field("56", s.ours));
		// 34 is taken from the one counter the whole adapter also uses for quote, execution,
		// report and frame ids, and all sessions share it. The numbers of one session therefore
		// rise by more than one between its messages. In FIX, each session numbers its own
		// messages one by one.
		f.add(new Field("34", String.valueOf(seq.incrementAndGet())));
		f.add(new Field("52", utc("yyyyMMdd-HH:mm:ss.SSS")));
		return f;
	}

	private void send(Session s, MessageFields f) throws IOException {
		Message m = new Message();
		m.setFieldObjects(f);
		write(s, new SocketMessage((byte) 49, (byte[]) new RawTransformer().toObject(m), "Sequence:" + seq.get()));
		log.info(s.id + " sent " + m.toString(1));
	}

	private void frame(Session s, byte type, String text) throws IOException {
		write(s, new SocketMessage(type, text.getBytes(StandardCharsets.UTF_8), "Sequence:" + seq.incrementAndGet()));
	}

	private void write(Session s, SocketMessage frame) throws IOException {
		OutputStream out = s.out;
		if (out != null) {
			synchronized (out) {
				frame.writeMessage(out);
			}
		}
	}

	/** {bid, offer} around the pair's mid, moved by up to half a spread; null if not priced. */
	private BigDecimal[] price(String pair) {
		String v = pair == null ? null : settings.getProperty("Bank.Price." + pair);
		if (v == null) {
			return null;
		}
		BigDecimal mid = new BigDecimal(v.split(",")[0].trim()), spread = new BigDecimal(v.split(",")[1].trim());
		int scale = Math.max(mid.scale(), spread.scale()) + 1;
		mid = mid.add(spread.multiply(BigDecimal.valueOf(random.nextDouble() - 0.5)));
		BigDecimal half = spread.divide(BigDecimal.valueOf(2));
		return new BigDecimal[] { mid.subtract(half).setScale(scale, RoundingMode.HALF_UP),
				mid.add(half).setScale(scale, RoundingMode.HALF_UP) };
	}

	/** The setting key.pair, else key, else the default. */
	private BigDecimal number(String key, String pair, String dflt) {
		String v = pair == null ? null : settings.getProperty(key + "." + pair);
		return new BigDecimal((v != null ? v : settings.getProperty(key, dflt)).trim());
	}

	private static BigDecimal decimal(String v) {
		try {
			return new BigDecimal(v);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String utc(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	/** Spot value date: two weekdays after today (UTC). */
	private static String spot() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		for (int n = 0; n < 2;) {
			c.add(Calendar.DATE, 1);
			if (c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
				n++;
			}
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(c.getTime());
	}
}
