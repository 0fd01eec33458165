package stubs.bank;

import cn.mitavo.jhf.core.util.LogUtil;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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

import quickfix.Application;
import quickfix.DataDictionary;
import quickfix.DefaultMessageFactory;
import quickfix.FieldMap;
import quickfix.Group;
import quickfix.Message;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionSettings;

/**
 * Stand-in for the counterparty banks of the FIX gateways (FIX 4.2, 4.3 and 4.4). It answers what a
 * gateway sends with prices computed from the "Bank.Price.&lt;symbol&gt;=mid,spread" settings: trading
 * session status, market data (W or X), streaming or one-off quotes, fills of orders and quote
 * responses, quote cancels, and trade capture reports of its own fills. A field is only written where the session's
 * data dictionary has it for that message type, so one code path serves every version.
 */
public class BankApplication implements Application {

	private static Log log = LogUtil.getLog(BankApplication.class);

	private final SessionSettings settings;
	/** normalised symbol (letters only) to {mid, spread} */
	private final Map<String, BigDecimal[]> prices = new HashMap<String, BigDecimal[]>();
	/** "session|request id|symbol" to its running stream */
	private final Map<String, ScheduledFuture<?>> streams = new ConcurrentHashMap<String, ScheduledFuture<?>>();
	/** quote or entry id to {symbol, bid, offer, settlement date}; the latest 100000 (the streams write it at once) */
	private final Map<String, Object[]> quotes = Collections.synchronizedMap(new LinkedHashMap<String, Object[]>() {
		protected boolean removeEldestEntry(Map.Entry<String, Object[]> e) {
			return size() > 100000;
		}
	});
	/** fills: {symbol, side, qty, px, orderId, execId, clOrdId, account, tradeDate, settlDate, transactTime, session} */
	private final List<String[]> trades = new CopyOnWriteArrayList<String[]>();
	/** session to the request id of its trade capture subscription (AD with 263=1) */
	private final Map<SessionID, String> captureSubscribers = new ConcurrentHashMap<SessionID, String>();
	private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
	private final DefaultMessageFactory factory = new DefaultMessageFactory();
	private final AtomicLong seq = new AtomicLong(System.currentTimeMillis() % 100000000L * 1000);
	private final Random random = new Random();
	/** "session|symbol" to the quote requests rejected so far (Bank.QuoteRejects) */
	private final Map<String, Integer> rejects = new ConcurrentHashMap<String, Integer>();
	/** session to the TradSesReqID of its last status request (Bank.StatusCloseMs) */
	private final Map<SessionID, String> statusIds = new ConcurrentHashMap<SessionID, String>();

	public BankApplication(SessionSettings settings) {
		this.settings = settings;
		for (Object key : settings.getDefaultProperties().keySet()) {
			String k = key.toString();
			if (k.startsWith("Bank.Price.")) {
				String[] v = settings.getDefaultProperties().getProperty(k).split(",");
				prices.put(norm(k.substring(11)), new BigDecimal[] { new BigDecimal(v[0].trim()), new BigDecimal(v[1].trim()) });
			}
		}
		log.info("Bank prices: " + prices.keySet());
	}

	public void onCreate(SessionID sid) {
	}

	public void onLogon(final SessionID sid) {
		log.info("Logon " + sid);
		// Bank.StatusSwitch=ms,status,ms,status...: h with each TradSesStatus that many ms after logon
		String[] switches = setting(sid, "Bank.StatusSwitch", "").split(",");
		for (int i = 0; i + 1 < switches.length; i += 2) {
			final String status = switches[i + 1].trim();
			timer.schedule(new Runnable() {
				public void run() {
					send(out(sid, "h").set(336, "FX").set(340, status), sid);
				}
			}, Long.parseLong(switches[i].trim()), TimeUnit.MILLISECONDS);
		}
		if ("Y".equals(setting(sid, "Bank.StatusOnLogon", "N"))) {
			sendStatus(sid, setting(sid, "Bank.StatusReqID", null), null);
		}
		final long ping = Long.parseLong(setting(sid, "Bank.PingMs", "0"));
		if (ping > 0) {
			start(sid, "PING", "", new Runnable() {
				public void run() {
					sendPing(sid);
				}
			}, false, ping);
		}
		final long close = Long.parseLong(setting(sid, "Bank.StatusCloseMs", "0"));
		if (close > 0) {
			// closed after Bank.StatusCloseMs, open again as long after that
			sendStatus(sid, null, null, "3", close);
			sendStatus(sid, null, null, "2", 2 * close);
		}
	}

	public void onLogout(SessionID sid) {
		log.info("Logout " + sid);
		cancel(sid + "|");
		captureSubscribers.remove(sid);
	}

	public void toAdmin(Message message, SessionID sid) {
	}

	public void fromAdmin(Message message, SessionID sid) {
	}

	public void toApp(Message message, SessionID sid) {
	}

	public void fromApp(Message msg, SessionID sid) {
		try {
			msg = reparse(msg, sid);
			String type = msg.getHeader().getString(35);
			if ("g".equals(type)) {
				if (!"2".equals(str(msg, 263))) {
					sendStatus(sid, str(msg, 335), str(msg, 336));
				}
			} else if ("V".equals(type)) {
				marketDataRequest(msg, sid);
			} else if ("R".equals(type)) {
				quoteRequest(msg, sid);
			} else if ("D".equals(type)) {
				fill(msg, sid);
			} else if ("AJ".equals(type)) {
				if ("1".equals(str(msg, 694))) {
					fill(msg, sid);
				} else if ("6".equals(str(msg, 694))) {
					cancel(sid + "|" + str(msg, 131) + "|");
				}
			} else if ("Z".equals(type)) {
				cancel(sid + "|" + str(msg, 131) + "|");
			} else if ("C".equals(type)) {
				log.info("Email from " + sid + ": " + str(msg, 147) + " / " + str(msg.getGroups(33).get(0), 58));
			} else if ("AD".equals(type)) {
				tradeCaptureRequest(msg, sid);
			} else if ("BE".equals(type)) {
				Out r = out(sid, "BF");
				if (r != null) {
					r.set(923, str(msg, 923)).set(553, str(msg, 553)).set(926, "3".equals(str(msg, 924)) ? "5" : "1");
					send(r, sid);
				}
			} else {
				log.info("Ignored " + type + " from " + sid);
			}
		} catch (Exception e) {
			log.error("Bank failed on " + msg, e);
		}
	}

	/**
	 * QuickFIX/J stops parsing at a header field repeated in the body (MS puts SendingTime there), so
	 * the raw text is parsed again without the repeat.
	 */
	private static Message reparse(Message msg, SessionID sid) throws Exception {
		DataDictionary dd = Session.lookupSession(sid).getDataDictionary();
		Field data = Message.class.getDeclaredField("messageData");
		data.setAccessible(true);
		StringBuilder raw = new StringBuilder();
		Set<String> seen = new HashSet<String>();
		boolean repeated = false;
		for (String field : ((String) data.get(msg)).split("\u0001")) {
			String tag = field.substring(0, field.indexOf('=') + 1);
			if (!dd.isHeaderField(Integer.parseInt(tag.substring(0, tag.length() - 1))) || seen.add(tag)) {
				raw.append(field).append('\u0001');
			} else {
				repeated = true;
			}
		}
		if (!repeated) {
			return msg;
		}
		Message fixed = new Message();
		fixed.fromString(raw.toString(), dd, false);
		return fixed;
	}

	/** h with TradSesStatus 2 (open), after Bank.StatusDelayMs so the gateway's callbacks are set. */
	private void sendStatus(final SessionID sid, final String reqId, final String sesId) {
		if (reqId != null) {
			statusIds.put(sid, reqId);
		}
		sendStatus(sid, reqId, sesId, "2", Long.parseLong(setting(sid, "Bank.StatusDelayMs", "1000")));
	}

	/** h with that TradSesStatus, after delay ms. */
	private void sendStatus(final SessionID sid, final String reqId, final String sesId, final String status, long delay) {
		timer.schedule(new Runnable() {
			public void run() {
				Out h = out(sid, "h");
				h.set(335, reqId != null ? reqId : statusIds.get(sid)).set(336, sesId == null ? "FX" : sesId).set(340, status);
				send(h, sid);
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	/** Email "APPLICATION PING" (Bank.PingMs); the gateway's reply is logged in fromApp. */
	private void sendPing(SessionID sid) {
		long n = seq.incrementAndGet();
		Out c = out(sid, "C");
		c.set(164, "P" + n).set(94, "0").set(42, time(new Date())).set(147, "APPLICATION PING");
		Group line = c.group(33);
		set(line, 58, "PING " + n);
		c.msg.addGroup(line);
		send(c, sid);
	}

	private void marketDataRequest(Message msg, final SessionID sid) throws Exception {
		final String reqId = str(msg, 262);
		String subType = str(msg, 263);
		if ("2".equals(subType)) {
			cancel(sid + "|" + reqId + "|");
			return;
		}
		final List<String> types = new ArrayList<String>();
		for (Group g : msg.getGroups(267)) {
			types.add(str(g, 269));
		}
		if (types.isEmpty()) {
			types.add("0");
			types.add("1");
		}
		for (final String sym : symbols(msg)) {
			if (price(sym) == null) {
				Out y = out(sid, "Y");
				send(y.set(262, reqId).set(281, "0").set(58, "Unknown symbol " + sym), sid);
				continue;
			}
			Runnable task = new Runnable() {
				private String[] ids;
				private int count;

				public void run() {
					boolean change = ids != null && "change".equals(setting(sid, "Bank.MDUpdate", "new"));
					// every Bank.MDDeleteEvery-th refresh deletes the first Bank.MDDeleteEntries entries (default
					// all); the next sends new entries
					int every = Integer.parseInt(setting(sid, "Bank.MDDeleteEvery", "0"));
					boolean delete = ids != null && every > 0 && ++count % every == 0;
					if (!change && !delete) {
						ids = new String[types.size()];
					}
					sendMarketData(sid, reqId, sym, types, ids, change, delete);
					if (delete) {
						ids = null;
					}
				}
			};
			start(sid, reqId, sym, task, "0".equals(subType));
		}
	}

	private void sendMarketData(SessionID sid, String reqId, String sym, List<String> types, String[] ids, boolean change,
			boolean delete) {
		BigDecimal[] p = price(sym);
		String settl = spot();
		boolean full = "W".equals(setting(sid, "Bank.MDRefresh", "X"));
		Out m = out(sid, full ? "W" : "X");
		m.set(262, reqId);
		if (full) {
			m.set(55, sym);
		}
		int deleted = Math.min(types.size(), Integer.parseInt(setting(sid, "Bank.MDDeleteEntries", "" + types.size())));
		for (int i = 0; i < (delete ? deleted : types.size()); i++) {
			if (!change && !delete) {
				ids[i] = "M" + seq.incrementAndGet();
			}
			quotes.put(ids[i], new Object[] { sym, p[0], p[1], settl });
			Group g = m.group(268);
			set(g, 279, delete ? "2" : change ? "1" : "0");
			set(g, 269, types.get(i));
			set(g, 278, ids[i]);
			set(g, 299, ids[i]);
			set(g, 55, sym);
			if (!delete) {
				set(g, 270, "1".equals(types.get(i)) ? p[1] : p[0]);
				set(g, 271, setting(sid, "Bank.QuoteSize", "1000000"));
				set(g, 272, settl);
			}
			m.msg.addGroup(g);
		}
		send(m, sid);
	}

	private void quoteRequest(Message msg, final SessionID sid) throws Exception {
		final String reqId = str(msg, 131);
		List<Group> groups = msg.getGroups(146);
		if (groups.isEmpty()) {
			groups = new ArrayList<Group>();
			Group g = new Group(146, 55);
			g.setString(55, str(msg, 55));
			if (msg.isSetField(38)) {
				g.setString(38, str(msg, 38));
			}
			groups.add(g);
		}
		for (Group g : groups) {
			final String sym = str(g, 55);
			final String qty = g.isSetField(38) ? str(g, 38) : setting(sid, "Bank.QuoteSize", "1000000");
			if (price(sym) == null && "Y".equals(setting(sid, "Bank.QuoteAck", "N"))) {
				send(out(sid, "b").set(131, reqId).set(297, "5").set(58, "Unknown symbol " + sym), sid);
				continue;
			}
			if (price(sym) == null) {
				Out ag = out(sid, "AG");
				if (ag != null) {
					ag.set(131, reqId).set(658, "1").set(58, "Unknown symbol " + sym);
					Group s = ag.group(146);
					set(s, 55, sym);
					set(s, 537, str(g, 537));
					ag.msg.addGroup(s);
					send(ag, sid);
				}
				continue;
			}
			String count = sid + "|" + sym;
			int rejected = rejects.containsKey(count) ? rejects.get(count) : 0;
			if (rejected < Integer.parseInt(setting(sid, "Bank.QuoteRejects", "0"))) {
				rejects.put(count, rejected + 1);
				send(out(sid, "b").set(131, reqId).set(297, "5").set(58, "Rejected " + (rejected + 1) + ": " + sym), sid);
				continue;
			}
			if ("Y".equals(setting(sid, "Bank.QuoteAck", "N"))) {
				send(out(sid, "b").set(131, reqId).set(297, "0"), sid);
			}
			start(sid, reqId, sym, new Runnable() {
				public void run() {
					sendQuote(sid, reqId, sym, qty);
				}
			}, "1".equals(str(g, 303)));
			long cancelMs = Long.parseLong(setting(sid, "Bank.QuoteCancelMs", "0"));
			if (cancelMs > 0) {
				timer.schedule(new Runnable() {
					public void run() {
						cancelQuote(sid, reqId, sym);
					}
				}, cancelMs, TimeUnit.MILLISECONDS);
			}
		}
	}

	/** Stops the stream and tells the gateway with a QuoteCancel (Bank.QuoteCancelMs). */
	private void cancelQuote(SessionID sid, String reqId, String sym) {
		ScheduledFuture<?> stream = streams.remove(sid + "|" + reqId + "|" + sym);
		if (stream == null || Session.lookupSession(sid) == null || !Session.lookupSession(sid).isLoggedOn()) {
			return;
		}
		stream.cancel(false);
		Out z = out(sid, "Z");
		z.set(131, reqId).set(117, "C" + seq.incrementAndGet()).set(298, "1");
		Group entry = z.group(295);
		set(entry, 55, sym);
		if (entry != null) {
			z.msg.addGroup(entry);
		}
		send(z, sid);
	}

	/** One two-sided S, or a bid-only and an offer-only S where Bank.QuoteSides=1. */
	private void sendQuote(SessionID sid, String reqId, String sym, String qty) {
		BigDecimal[] p = price(sym);
		String settl = spot();
		String valid = time(new Date(System.currentTimeMillis() + Long.parseLong(setting(sid, "Bank.QuoteValidMs", "5000"))));
		boolean oneSided = "1".equals(setting(sid, "Bank.QuoteSides", "2"));
		for (int side = oneSided ? 0 : 2; side < (oneSided ? 2 : 3); side++) {
			String id = "Q" + seq.incrementAndGet();
			quotes.put(id, new Object[] { sym, p[0], p[1], settl, qty });
			Out q = out(sid, "S");
			q.set(131, reqId).set(117, id).set(537, "1").set(55, sym).set(38, qty);
			if (side != 1) {
				q.set(132, p[0]).set(134, qty);
			}
			if (side != 0) {
				q.set(133, p[1]).set(135, qty);
			}
			send(q.set(62, valid).set(64, settl).set(60, time(new Date())), sid);
		}
	}

	/** ExecutionReport for a D or an AJ: filled at the order's price, else the quoted one, else rejected (unquoted, or above the quote's size). */
	private void fill(Message msg, SessionID sid) throws Exception {
		String sym = str(msg, 55);
		String side = str(msg, 54);
		String qty = str(msg, 38);
		Object[] quote = quotes.get(str(msg, 117));
		String px = str(msg, 44);
		if (px == null && quote != null) {
			px = text(quote["1".equals(side) ? 2 : 1]);
		}
		String settl = msg.isSetField(64) ? str(msg, 64) : quote != null ? (String) quote[3] : spot();
		// a hit (AJ) on a quote for more than the quoted size is refused, and any order above the quantity of
		// the quote it names where Bank.QuoteSizeLimit=Y
		boolean over = quote != null && quote.length > 4 && qty != null
				&& ("AJ".equals(msg.getHeader().getString(35)) || "Y".equals(setting(sid, "Bank.QuoteSizeLimit", "N")))
				&& new BigDecimal(qty).compareTo(new BigDecimal((String) quote[4])) > 0;
		boolean ok = !over && sym != null && price(sym) != null && px != null && qty != null;
		long n = seq.incrementAndGet();
		String now = time(new Date());
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		Out er = out(sid, "8");
		er.set(37, "O" + n).set(17, "E" + n).set(20, "0").set(11, str(msg, 11)).set(117, str(msg, 117));
		er.set(150, ok ? ("FIX.4.2".equals(sid.getBeginString()) ? "2" : "F") : "8").set(39, ok ? "2" : "8");
		er.set(55, sym).set(54, side).set(38, qty).set(44, px).set(1, str(msg, 1)).set(15, str(msg, 15));
		er.set(151, "0").set(14, ok ? qty : "0").set(6, ok ? px : "0");
		if (ok) {
			er.set(31, px).set(32, qty).set(75, today).set(64, settl);
			String[] t = { sym, side, qty, px, "O" + n, "E" + n, str(msg, 11), str(msg, 1), today, settl, now, sid.toString() };
			trades.add(t);
			for (Map.Entry<SessionID, String> sub : captureSubscribers.entrySet()) {
				sendCapture(sub.getKey(), sub.getValue(), t);
			}
		} else {
			er.set(58, over ? "Above quoted size " + quote[4] : "Not quoted: " + sym);
		}
		send(er.set(60, now), sid);
	}

	/** AQ, then one AE per fill whose trade date (75) or time (60) lies in the requested NoDates window. */
	private void tradeCaptureRequest(Message msg, SessionID sid) throws Exception {
		String reqId = str(msg, 568);
		List<String> window = new ArrayList<String>();
		int tag = 75;
		for (Group g : msg.getGroups(580)) {
			tag = g.isSetField(75) ? 75 : 60;
			window.add(str(g, tag));
		}
		Out aq = out(sid, "AQ");
		send(aq.set(568, reqId).set(569, str(msg, 569)).set(263, str(msg, 263)).set(749, "0").set(750, "0"), sid);
		for (String[] t : trades) {
			String v = tag == 75 ? t[8] : t[10];
			if (!window.isEmpty() && (v.compareTo(window.get(0)) < 0 || v.compareTo(window.get(window.size() - 1)) > 0)) {
				continue;
			}
			sendCapture(sid, reqId, t);
		}
		if ("1".equals(str(msg, 263))) {
			captureSubscribers.put(sid, reqId);
		}
	}

	/**
	 * One AE for a fill. The order's ClOrdID is reported only to the session that placed it (a
	 * ClOrdID is the ordering session's own): to any other session the fill is a trade it did not
	 * place through this session.
	 */
	private void sendCapture(SessionID sid, String reqId, String[] t) {
		Out ae = out(sid, "AE");
		ae.set(571, "T" + t[5]).set(568, reqId).set(570, "N").set(55, t[0]).set(65, "SP").set(32, t[2]).set(31, t[3]);
		ae.set(1056, new BigDecimal(t[2]).multiply(new BigDecimal(t[3])).toPlainString());
		ae.set(75, t[8]).set(64, t[9]).set(60, t[10]).set(17, t[5]);
		Group s = ae.group(552);
		set(s, 54, t[1]);
		set(s, 37, t[4]);
		if (sid.toString().equals(t[11])) {
			set(s, 11, t[6]);
		}
		set(s, 1, t[7]);
		ae.msg.addGroup(s);
		Group party = ae.group(1116);
		if (party != null) {
			set(party, 1117, sid.getSenderCompID());
			Group dealer = group(ae.dd.getGroup("AE", 1116).getDataDictionary(), "AE", 1120);
			set(dealer, 1121, sid.getTargetCompID());
			if (dealer != null) {
				party.addGroup(dealer);
			}
			ae.msg.addGroup(party);
		}
		send(ae, sid);
	}

	/** Runs the task once, or every Bank.QuoteIntervalMs until cancelled or logged out. */
	private void start(final SessionID sid, String reqId, String sym, final Runnable task, boolean once) {
		start(sid, reqId, sym, task, once, Long.parseLong(setting(sid, "Bank.QuoteIntervalMs", "1000")));
	}

	private void start(final SessionID sid, String reqId, String sym, final Runnable task, boolean once, long interval) {
		if (once) {
			task.run();
			return;
		}
		final String key = sid + "|" + reqId + "|" + sym;
		ScheduledFuture<?> old = streams.put(key, timer.scheduleAtFixedRate(new Runnable() {
			public void run() {
				try {
					if (Session.lookupSession(sid) == null || !Session.lookupSession(sid).isLoggedOn()) {
						cancel(key);
					} else {
						task.run();
					}
				} catch (Exception e) {
					log.error("Stream " + key + " failed", e);
				}
			}
		}, 0, interval, TimeUnit.MILLISECONDS));
		if (old != null) {
			old.cancel(false);
		}
	}

	private void cancel(String prefix) {
		for (String key : streams.keySet()) {
			if (key.startsWith(prefix)) {
				streams.remove(key).cancel(false);
				log.info("Stopped stream " + key);
			}
		}
	}

	/** {bid, offer} around the symbol's mid, moved by up to half a spread; null if not quoted. */
	private BigDecimal[] price(String sym) {
		BigDecimal[] ms = sym == null ? null : prices.get(norm(sym));
		if (ms == null) {
			return null;
		}
		int scale = Math.max(ms[0].scale(), ms[1].scale()) + 1;
		BigDecimal mid = ms[0].add(ms[1].multiply(BigDecimal.valueOf(random.nextDouble() - 0.5)));
		BigDecimal half = ms[1].divide(BigDecimal.valueOf(2));
		return new BigDecimal[] { mid.subtract(half).setScale(scale, RoundingMode.HALF_UP),
				mid.add(half).setScale(scale, RoundingMode.HALF_UP) };
	}

	/** Spot value date: two weekdays after today. */
	private static String spot() {
		Calendar c = Calendar.getInstance();
		for (int days = 0; days < 2;) {
			c.add(Calendar.DATE, 1);
			if (c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
				days++;
			}
		}
		return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
	}

	private static String time(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	private static String text(Object value) {
		return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
	}

	private static String norm(String sym) {
		return sym.replaceAll("[^A-Za-z]", "").toUpperCase();
	}

	private static List<String> symbols(Message msg) throws Exception {
		List<String> syms = new ArrayList<String>();
		for (Group g : msg.getGroups(146)) {
			syms.add(str(g, 55));
		}
		if (syms.isEmpty() && msg.isSetField(55)) {
			syms.add(str(msg, 55));
		}
		return syms;
	}

	private static String str(FieldMap m, int tag) {
		try {
			return m.isSetField(tag) ? m.getString(tag) : null;
		} catch (Exception e) {
			return null;
		}
	}

	private String setting(SessionID sid, String key, String def) {
		try {
			return settings.getString(sid, key);
		} catch (Exception e) {
			return def;
		}
	}

	/** A new message of that type for the session, or null if its dictionary has no such type. */
	private Out out(SessionID sid, String type) {
		DataDictionary dd = Session.lookupSession(sid).getDataDictionary();
		return dd.isMsgType(type) ? new Out(factory.create(sid.getBeginString(), type), dd, type) : null;
	}

	private static Group group(DataDictionary dd, String type, int countTag) {
		DataDictionary.GroupInfo gi = dd.getGroup(type, countTag);
		return gi == null ? null : new Group(countTag, gi.getDelimiterField(), gi.getDataDictionary().getOrderedFields());
	}

	private static void set(Group g, int tag, Object value) {
		if (g == null || value == null) {
			return;
		}
		for (int f : g.getFieldOrder()) {
			if (f == tag) {
				g.setString(tag, text(value));
			}
		}
	}

	private static void send(Out out, SessionID sid) {
		if (out != null) {
			Session.lookupSession(sid).send(out.msg);
		}
	}

	/** An outgoing message that takes only the fields its dictionary defines for its type. */
	private static class Out {
		final Message msg;
		final DataDictionary dd;
		final String type;

		Out(Message msg, DataDictionary dd, String type) {
			this.msg = msg;
			this.dd = dd;
			this.type = type;
		}

		Out set(int tag, Object value) {
			if (value != null && dd.isMsgField(type, tag)) {
				msg.setString(tag, text(value));
			}
			return this;
		}

		Group group(int countTag) {
			return BankApplication.group(dd, type, countTag);
		}
	}
}
