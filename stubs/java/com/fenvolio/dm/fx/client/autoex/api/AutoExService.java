/*
 * Stand-in for the Digital Markets client API (com.fenvolio.dm), which no registry serves. It plays
 * the bank's side in-process: the session, accounts, spot rate streams and deal execution (see
 * com.fenvolio.dm.client.api.DigitalMarkets).
 */
package com.fenvolio.dm.fx.client.autoex.api;

import cn.mitavo.jhf.core.util.LogUtil;

import com.fenvolio.dm.client.api.DigitalMarkets;
import com.fenvolio.dm.fx.client.model.Deal;
import com.fenvolio.dm.fx.client.model.Leg;
import com.fenvolio.dm.fx.client.model.Rate;
import com.fenvolio.dm.fx.client.model.ValueDate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;

/**
 * Auto execution (stand-in): spot subscriptions streaming rate lists from the settings, and deals
 * executed on a rate id it has sent, reported later through the deal listeners. A deal is INVALID
 * when its leg does not match the rate (tenor SP, base currency, side, price, band size),
 * RATE_EXPIRED when the rate id is unknown, of another pair or older than dm.rate.validity.ms,
 * FAILED while the market is closed, CC_FAILED above dm.credit.limit, REFERRED from
 * dm.deal.refer.amount, else EXECUTED with its contra amount and value date.
 */
public class AutoExService {

	private static Log log = LogUtil.getLog(AutoExService.class);

	private final DigitalMarkets dm;
	private final List<RateListener> rateListeners = new CopyOnWriteArrayList<RateListener>();
	private final List<DealListener> dealListeners = new CopyOnWriteArrayList<DealListener>();
	private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
	private final AtomicInteger subscribeCalls = new AtomicInteger();
	/** rate id to {rate, time sent}, the latest 10000 */
	private final Map<String, Object[]> sent = new LinkedHashMap<String, Object[]>() {
		private static final long serialVersionUID = 1L;

		protected boolean removeEldestEntry(Map.Entry<String, Object[]> e) {
			return size() > 10000;
		}
	};
	/** client reference to the deal not yet reported */
	private final Map<String, Deal> book = new ConcurrentHashMap<String, Deal>();
	private final AtomicLong rateSeq = new AtomicLong(), dealSeq = new AtomicLong(System.currentTimeMillis() % 1000000000L);

	public AutoExService(DigitalMarkets dm) {
		this.dm = dm;
	}

	public void addRateListener(RateListener listener) {
		rateListeners.add(listener);
	}

	public void addDealListener(DealListener listener) {
		dealListeners.add(listener);
	}

	public void subscribe(String base, String terms, String tenor) {
		if (!dm.isConnected()) {
			throw new IllegalStateException("Not connected");
		}
		if (!"SP".equals(tenor) || price(base + "/" + terms) == null) {
			throw new IllegalArgumentException("Unknown instrument " + base + "/" + terms + " " + tenor);
		}
		subscriptions.add(base + "/" + terms);
		subscribeCalls.incrementAndGet();
		log.info("subscribed " + base + "/" + terms + " " + tenor);
	}

	public void unsubscribe(String base, String terms, String tenor) {
		subscriptions.remove(base + "/" + terms);
		log.info("unsubscribed " + base + "/" + terms + " " + tenor);
	}

	public void execute(Deal deal) {
		if (!dm.isConnected()) {
			throw new IllegalStateException("Not connected");
		}
		Leg[] legs = deal.getLegs();
		if (legs == null || legs.length == 0 || legs[0].getAmount() == null || legs[0].getAmount().signum() <= 0) {
			throw new IllegalArgumentException("A deal needs a leg with a positive amount: " + deal);
		}
		Leg leg = legs[0];
		boolean buy = "BUY".equals(leg.getSide());
		Object[] s;
		synchronized (sent) {
			s = sent.get(leg.getSpotRateId());
		}
		Rate rate = s == null ? null : (Rate) s[0];
		BigDecimal amount = leg.getAmount();
		String status;
		if (!"SP".equals(leg.getTenor()) || deal.getCCYPair() == null || !deal.getCCYPair().startsWith(leg.getCurrency() + "/")
				|| !(buy || "SELL".equals(leg.getSide()))) {
			status = "INVALID";
		} else if (rate == null || !rate.getCCYPair().equals(deal.getCCYPair())
				|| System.currentTimeMillis() - (Long) s[1] > Long.parseLong(dm.setting("dm.rate.validity.ms", "10000"))) {
			status = "RATE_EXPIRED";
		} else if (leg.getSpotRate() == null || leg.getSpotRate().compareTo(buy ? rate.getAsk() : rate.getBid()) != 0
				|| amount.compareTo(rate.getAskSize()) > 0) {
			status = "INVALID";
		} else if (!dm.isMarketOpen()) {
			status = "FAILED";
		} else if (amount.compareTo(new BigDecimal(dm.setting("dm.credit.limit", "100000000"))) > 0) {
			status = "CC_FAILED";
		} else if (amount.compareTo(new BigDecimal(dm.setting("dm.deal.refer.amount", "100000000"))) >= 0) {
			status = "REFERRED";
		} else {
			status = "EXECUTED";
			leg.setContraAmount(amount.multiply(leg.getSpotRate()));
			leg.setValueDate(rate.getValueDate());
		}
		deal.setId("DM" + dealSeq.incrementAndGet());
		deal.setStatus(status);
		book.put(deal.getClientRef(), deal);
		saveBook();
		if ("true".equals(dm.setting("dm.log.deals", "true"))) {
			log.info("deal " + deal);
		}
		report(deal.getClientRef());
	}

	/** Subscribe calls so far. */
	public int getSubscribeCalls() {
		return subscribeCalls.get();
	}

	/** One rate list per subscribed pair, while connected and the market is open (never during a close). */
	public synchronized void publish() {
		if (dm.isConnected() && dm.isMarketOpen()) {
			for (String pair : subscriptions) {
				send(rates(pair, "ACTIVE"));
			}
		}
	}

	/** Every subscribed pair reports CLOSED once, after any publish under way; the subscriptions end. */
	public synchronized void closeMarket() {
		for (String pair : subscriptions) {
			send(rates(pair, "CLOSED"));
		}
		subscriptions.clear();
	}

	/** On connection OK: the deals of the book not yet reported are reported. */
	@SuppressWarnings("unchecked")
	public void connected() {
		File file = bookFile();
		if (book.isEmpty() && file != null && file.isFile()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
				try {
					book.putAll((Map<String, Deal>) in.readObject());
				} finally {
					in.close();
				}
			} catch (Exception e) {
				log.warn("deal book not read: " + e);
			}
		}
		for (String clientRef : book.keySet()) {
			report(clientRef);
		}
	}

	/** A lost connection ends the subscriptions. */
	public void lost() {
		subscriptions.clear();
	}

	private void report(final String clientRef) {
		dm.schedule(new Runnable() {
			public void run() {
				if (!dm.isConnected()) {
					return;
				}
				Deal deal = book.remove(clientRef);
				if (deal != null) {
					saveBook();
					for (DealListener l : dealListeners) {
						l.onDeal(deal);
					}
				}
			}
		}, Long.parseLong(dm.setting("dm.deal.delay.ms", "200")));
	}

	private void send(List<Rate> rates) {
		long now = System.currentTimeMillis();
		synchronized (sent) {
			for (Rate r : rates) {
				sent.put(r.getId(), new Object[] { r, now });
			}
		}
		if ("true".equals(dm.setting("dm.log.rates", "false"))) {
			log.info("rates " + rates);
		}
		for (RateListener l : rateListeners) {
			l.onRate(rates);
		}
	}

	/** The bands of the pair: band i has size dm.rate.bands[i] and (i+1) spreads around the mid. */
	private List<Rate> rates(String pair, String status) {
		BigDecimal[] midSpread = price(pair);
		List<Rate> rates = new ArrayList<Rate>();
		ValueDate valueDate = new ValueDate(spotDate());
		String[] bands = dm.setting("dm.rate.bands", "1000000,5000000,10000000").split(",");
		for (int i = 0; i < bands.length; i++) {
			BigDecimal half = midSpread[1].multiply(new BigDecimal(i + 1)).divide(new BigDecimal(2));
			int scale = Math.max(midSpread[0].scale(), half.stripTrailingZeros().scale());
			rates.add(new Rate(pair.substring(0, 3), pair.substring(4, 7), "SP", "DR" + rateSeq.incrementAndGet(), status,
					midSpread[0].subtract(half).setScale(scale, RoundingMode.HALF_UP),
					midSpread[0].add(half).setScale(scale, RoundingMode.HALF_UP), new BigDecimal(bands[i].trim()), valueDate));
		}
		return rates;
	}

	private BigDecimal[] price(String pair) {
		String v = dm.setting("dm.price." + pair, "");
		if (v.length() == 0) {
			return null;
		}
		String[] p = v.split(",");
		return new BigDecimal[] { new BigDecimal(p[0].trim()), new BigDecimal(p[1].trim()) };
	}

	private static String spotDate() {
		Calendar cal = Calendar.getInstance();
		for (int days = 0; days < 2;) {
			cal.add(Calendar.DATE, 1);
			int d = cal.get(Calendar.DAY_OF_WEEK);
			if (d != Calendar.SATURDAY && d != Calendar.SUNDAY) {
				days++;
			}
		}
		return new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
	}

	private File bookFile() {
		String name = dm.setting("dm.deal.book", "");
		return name.length() == 0 ? null : new File(name);
	}

	private synchronized void saveBook() {
		File file = bookFile();
		if (file == null) {
			return;
		}
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(new HashMap<String, Deal>(book));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			log.warn("deal book not written: " + e);
		}
	}
}
