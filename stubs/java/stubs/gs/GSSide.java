/*
 * Stand-in for the GS side of the GS gateway (gws/gs): the bank's exchange behind its JMS router,
 * which can't be had here. It connects through JNDI to the same broker as the gateway and plays the
 * bank with the stand-in datatypes com.gs.ficc.ete.exchange.generic.datatypes: asks for a subscription
 * (SubscriptionRequest), answers each SubscriptionUpdate with a SubscriptionStatus, streams
 * SpotPriceUpdates of the subscribed products computed from its settings (stubs/gs/gs.properties),
 * answers Heartbeats and TradeRequests (TradeAck at the request's price, TradeError for what it
 * can't fill) and sends a Reset when data/stubs.gs.GSSide.reset appears.
 */
package stubs.gs;

import cn.mitavo.jhf.core.util.LogUtil;

import com.gs.ficc.ete.exchange.generic.datatypes.Heartbeat;
import com.gs.ficc.ete.exchange.generic.datatypes.HeartbeatReply;
import com.gs.ficc.ete.exchange.generic.datatypes.MessageBase;
import com.gs.ficc.ete.exchange.generic.datatypes.PriceAck;
import com.gs.ficc.ete.exchange.generic.datatypes.PriceObject;
import com.gs.ficc.ete.exchange.generic.datatypes.ProductDescription;
import com.gs.ficc.ete.exchange.generic.datatypes.SpotPriceUpdate;
import com.gs.ficc.ete.exchange.generic.datatypes.SpotProductDescription;
import com.gs.ficc.ete.exchange.generic.datatypes.SubscriptionRequest;
import com.gs.ficc.ete.exchange.generic.datatypes.SubscriptionResult;
import com.gs.ficc.ete.exchange.generic.datatypes.SubscriptionStatus;
import com.gs.ficc.ete.exchange.generic.datatypes.SubscriptionUpdate;
import com.gs.ficc.ete.exchange.generic.datatypes.TradeAck;
import com.gs.ficc.ete.exchange.generic.datatypes.TradeError;
import com.gs.ficc.ete.exchange.generic.datatypes.TradeRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.logging.Log;

/**
 * The GS side: started from main with its settings file, or in-process by tests.
 */
public class GSSide implements MessageListener {

	private static Log log = LogUtil.getLog(GSSide.class);
	private static final double EPSILON = 1e-9;

	private final Properties settings;
	/** product to {mid, spread} */
	private final Map<String, BigDecimal[]> prices = new HashMap<String, BigDecimal[]>();
	private final double[] layers;
	private final Set<String> subscribed = Collections.synchronizedSet(new HashSet<String>());
	private final Map<String, Integer> failures = new ConcurrentHashMap<String, Integer>();
	/** price id to {SpotPriceUpdate, time sent}; the latest 100000 */
	private final Map<Long, Object[]> sent = Collections.synchronizedMap(new LinkedHashMap<Long, Object[]>() {
		private static final long serialVersionUID = 1L;

		protected boolean removeEldestEntry(Map.Entry<Long, Object[]> e) {
			return size() > 100000;
		}
	});
	private final Set<Long> acked = Collections.synchronizedSet(new HashSet<Long>());
	private final Set<Long> heartbeatsReplied = Collections.synchronizedSet(new HashSet<Long>());
	private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() % 100000000L * 1000);
	private final Random random = new Random();
	private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1);

	private Connection connection;
	private Session producerSession;
	private MessageProducer producer;
	private volatile boolean silent = false;
	private volatile long subscriptionAskedAt = 0;
	private volatile boolean subscriptionAnswered = false;
	private volatile long resumeAt = 0;

	public GSSide(Properties settings) {
		this.settings = settings;
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith("GS.Price.")) {
				String[] v = settings.getProperty(key).split(",");
				prices.put(key.substring(9), new BigDecimal[] { new BigDecimal(v[0].trim()), new BigDecimal(v[1].trim()) });
			}
		}
		String[] l = settings.getProperty("GS.Layers").split(",");
		layers = new double[l.length];
		for (int i = 0; i < l.length; i++)
			layers[i] = Double.parseDouble(l[i].trim());
	}

	/** Connects, asks for the subscription and starts the quote, heartbeat and reset timers. */
	public void start() throws Exception {
		Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY, settings.getProperty("GS.ContextFactory"));
		env.put(Context.PROVIDER_URL, settings.getProperty("GS.ProviderUrl"));
		InitialContext ctx = new InitialContext(env);
		ConnectionFactory factory = (ConnectionFactory) ctx.lookup(settings.getProperty("GS.ConnectionFactory"));
		Destination toGateway = (Destination) ctx.lookup(settings.getProperty("GS.ToGateway"));
		Destination fromGateway = (Destination) ctx.lookup(settings.getProperty("GS.FromGateway"));
		connection = factory.createConnection();
		Session consumerSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		consumerSession.createConsumer(fromGateway).setMessageListener(this);
		producerSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		producer = producerSession.createProducer(toGateway);
		connection.start();
		subscribe();
		long quoteMs = Long.parseLong(settings.getProperty("GS.QuoteIntervalMs"));
		timer.scheduleAtFixedRate(new Runnable() {
			public void run() {
				tick();
			}
		}, quoteMs, quoteMs, TimeUnit.MILLISECONDS);
		long heartbeatMs = Long.parseLong(settings.getProperty("GS.HeartbeatIntervalMs", "0"));
		if (heartbeatMs > 0) {
			timer.scheduleAtFixedRate(new Runnable() {
				public void run() {
					heartbeat();
				}
			}, heartbeatMs, heartbeatMs, TimeUnit.MILLISECONDS);
		}
		log.info("GS side started: products " + prices.keySet());
	}

	public void stop() {
		timer.shutdownNow();
		try {
			connection.close();
		} catch (Exception e) {
			log.warn("close: " + e);
		}
	}

	/** SubscriptionRequest (205): the gateway answers with a SubscriptionUpdate. */
	public void subscribe() {
		subscriptionAnswered = false;
		subscriptionAskedAt = System.currentTimeMillis();
		send(new SubscriptionRequest(), DeliveryMode.NON_PERSISTENT, 0);
	}

	/** Reset (206): no market; streaming stops, and GS asks for a subscription after ResetPauseMs. */
	public synchronized void reset() {
		subscribed.clear();
		send(new MessageBase(206), DeliveryMode.NON_PERSISTENT, 0);
		resumeAt = System.currentTimeMillis() + Long.parseLong(settings.getProperty("GS.ResetPauseMs"));
	}

	/** Heartbeat (200) with a new id; the gateway's HeartbeatReply is logged and recorded. */
	public long heartbeat() {
		if (silent)
			return -1;
		Heartbeat hb = new Heartbeat();
		hb.setHeartbeatID(ids.incrementAndGet());
		send(hb, DeliveryMode.NON_PERSISTENT, 0);
		return hb.getHeartbeatID();
	}

	/** A silent GS sends nothing and answers nothing, as if gone. */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public boolean isAcked(long priceId) {
		return acked.contains(priceId);
	}

	public boolean isHeartbeatReplied(long heartbeatId) {
		return heartbeatsReplied.contains(heartbeatId);
	}

	/** Every QuoteIntervalMs: the reset file, the pending subscription, then the quotes. */
	private synchronized void tick() {
		try {
			File resetFile = new File(System.getProperty("controlPath", "data"), GSSide.class.getName() + ".reset");
			if (resetFile.isFile() && resetFile.delete()) {
				log.info("Reset requested by " + resetFile);
				reset();
			}
			long now = System.currentTimeMillis();
			if (silent || now < resumeAt)
				return;
			if (resumeAt > 0 || (!subscriptionAnswered
					&& now - subscriptionAskedAt >= Long.parseLong(settings.getProperty("GS.SubscribeRetryMs")))) {
				resumeAt = 0;
				subscribe();
			}
			for (String product : subscribed.toArray(new String[0]))
				quote(product);
		} catch (Exception e) {
			log.error("GS side tick", e);
		}
	}

	/** A BUY and a SELL SpotPriceUpdate around a mid that moves within half a spread. */
	private void quote(String product) {
		BigDecimal[] ms = prices.get(product);
		int scale = ms[0].scale();
		double mid = ms[0].doubleValue() + ms[1].doubleValue() * (random.nextDouble() - 0.5);
		double half = ms[1].doubleValue() / 2;
		Date valueDate = spotDate();
		for (String side : new String[] { "BUY", "SELL" }) {
			SpotPriceUpdate update = new SpotPriceUpdate();
			update.setProductCode(product);
			update.setSide(side);
			update.setPriceID(ids.incrementAndGet());
			update.setValidity(Long.parseLong(settings.getProperty("GS.ValidityMs")));
			update.setIsTradable(true);
			update.setValueDate(valueDate);
			PriceObject[] spots = new PriceObject[4];
			for (int i = 0; i < 4; i++) {
				double away = half * (1 + i);
				double px = side.equals("BUY") ? mid - away : mid + away;
				spots[i] = new PriceObject(new BigDecimal(px).setScale(scale, RoundingMode.HALF_UP).doubleValue(), layers[i]);
			}
			update.setSpot1(spots[0]);
			update.setSpot2(spots[1]);
			update.setSpot3(spots[2]);
			update.setSpot4(spots[3]);
			sent.put(update.getPriceID(), new Object[] { update, System.currentTimeMillis() });
			send(update, DeliveryMode.NON_PERSISTENT, update.getValidity());
		}
	}

	public void onMessage(Message message) {
		try {
			if (silent || !(message instanceof ObjectMessage))
				return;
			Serializable o = ((ObjectMessage) message).getObject();
			if (!(o instanceof MessageBase))
				return;
			MessageBase msg = (MessageBase) o;
			switch (msg.getMtype()) {
			case 200:
				HeartbeatReply reply = new HeartbeatReply();
				reply.setHeartbeatID(((Heartbeat) msg).getHeartbeatID());
				reply.setHeartbeatTime(msg.getTimestamp());
				log.info("Heartbeat " + reply.getHeartbeatID() + " answered");
				send(reply, DeliveryMode.NON_PERSISTENT, 0);
				break;
			case 201:
				log.info("HeartbeatReply " + ((HeartbeatReply) msg).getHeartbeatID() + " received");
				heartbeatsReplied.add(((HeartbeatReply) msg).getHeartbeatID());
				break;
			case 202:
				acked.add(((PriceAck) msg).getPriceID());
				break;
			case 204:
				answer((SubscriptionUpdate) msg);
				break;
			case 208:
				trade((TradeRequest) msg);
				break;
			default:
				log.warn("Unknown message " + msg);
			}
		} catch (Exception e) {
			log.error("GS side onMessage", e);
		}
	}

	/** One result per product, in order: known product, base and quantity currency its own. */
	private void answer(SubscriptionUpdate update) {
		subscriptionAnswered = true;
		ProductDescription[] products = update.getProductList();
		SubscriptionResult[] results = new SubscriptionResult[products.length];
		boolean all = true;
		for (int i = 0; i < products.length; i++) {
			String code = products[i].getProductCode();
			String error = null;
			if (code == null || !prices.containsKey(code)) {
				error = "Unknown product " + code;
			} else if (products[i] instanceof SpotProductDescription
					&& !(currencyOf(code, ((SpotProductDescription) products[i]).getCross())
							&& currencyOf(code, ((SpotProductDescription) products[i]).getQuantityUnit()))) {
				error = "Cross or quantity unit not a currency of " + code;
			} else {
				int failed = failures.containsKey(code) ? failures.get(code) : 0;
				if (failed < Integer.parseInt(settings.getProperty("GS.FailFirst." + code, "0"))) {
					failures.put(code, failed + 1);
					error = "Product " + code + " temporarily unavailable";
				}
			}
			results[i] = new SubscriptionResult(error == null, error == null ? "OK" : error);
			all &= error == null;
			if (error == null) {
				if ("REMOVE".equals(update.getAction()))
					subscribed.remove(code);
				else
					subscribed.add(code);
			}
		}
		SubscriptionStatus status = new SubscriptionStatus();
		status.setStatus(all);
		status.setResults(results);
		log.info("Subscription " + update.getAction() + ": " + status);
		send(status, DeliveryMode.NON_PERSISTENT, 0);
	}

	private static boolean currencyOf(String product, String currency) {
		return currency != null && currency.length() == 3 && product.indexOf(currency) % 3 == 0;
	}

	/** TradeAck at the request's price, or TradeError with the reason GS can't fill it. */
	private void trade(TradeRequest request) {
		Object[] quoted = sent.get(request.getPriceID());
		SpotPriceUpdate price = quoted == null ? null : (SpotPriceUpdate) quoted[0];
		String error = null;
		if (price == null) {
			error = "Unknown price " + request.getPriceID();
		} else if (!price.getProductCode().equals(request.getProductCode())) {
			error = "Price " + request.getPriceID() + " is not for " + request.getProductCode();
		} else if (!price.getSide().equals(request.getSide())) {
			error = "Price " + request.getPriceID() + " is a " + price.getSide() + " price";
		} else if (!subscribed.contains(price.getProductCode())) {
			error = "No liquidity in " + price.getProductCode();
		} else if (System.currentTimeMillis() - (Long) quoted[1] > Long.parseLong(settings.getProperty("GS.TradeWindowMs"))) {
			error = "Price " + request.getPriceID() + " expired";
		} else {
			PriceObject[] spots = { price.getSpot1(), price.getSpot2(), price.getSpot3(), price.getSpot4() };
			double total = 0;
			for (PriceObject p : spots)
				total += p.getQuantity();
			PriceObject layer = spots[Math.min(Math.max(request.getLayerID(), 0), 3)];
			if (request.getQuantity() <= 0 || request.getQuantity() > total) {
				error = "Quantity " + request.getQuantity() + " over the " + total + " quoted";
			} else if (price.getSide().equals("BUY") ? request.getPrice() > layer.getPrice() + EPSILON
					: request.getPrice() < layer.getPrice() - EPSILON) {
				error = "Price " + request.getPrice() + " off the quoted " + layer.getPrice();
			}
		}
		MessageBase answer;
		if (error == null) {
			TradeAck ack = new TradeAck();
			ack.setTradeID(request.getTradeID());
			ack.setConfirmationID("GSC" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ids.incrementAndGet());
			answer = ack;
		} else {
			TradeError err = new TradeError();
			err.setTradeID(request.getTradeID());
			err.setMsg(error);
			answer = err;
		}
		log.info("Trade " + request + " -> " + answer);
		send(answer, DeliveryMode.PERSISTENT, 0);
	}

	/** Two business days ahead (weekends skipped). */
	private static Date spotDate() {
		Calendar c = Calendar.getInstance();
		for (int days = 0; days < 2;) {
			c.add(Calendar.DAY_OF_MONTH, 1);
			int d = c.get(Calendar.DAY_OF_WEEK);
			if (d != Calendar.SATURDAY && d != Calendar.SUNDAY)
				days++;
		}
		return c.getTime();
	}

	private void send(MessageBase msg, int deliveryMode, long timeToLive) {
		try {
			synchronized (producer) {
				ObjectMessage om = producerSession.createObjectMessage(msg);
				producer.send(om, deliveryMode, Message.DEFAULT_PRIORITY, timeToLive);
			}
		} catch (Exception e) {
			log.error("GS side send " + msg, e);
		}
	}

	/** GSSide stubs/gs/gs.properties: runs until the process is killed. */
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		InputStream in = new FileInputStream(args[0]);
		try {
			settings.load(in);
		} finally {
			in.close();
		}
		new GSSide(settings).start();
		Thread.currentThread().join();
	}
}
