/*
 * Stand-in for the CSG bridge client API (com.midevex.clientsys, not served by any registry): the
 * bridge and the bank behind it are played in-process. Settings: ${configPath}/PSTClient.properties,
 * Bridge.Price.<pair>=mid,spread (pairs it quotes), Bridge.Amount, Bridge.RateIntervalMs,
 * Bridge.TimeZone. Subscribed pairs get a rate every interval; each order is answered through the
 * result task: rejected (2) without a user or for a pair it does not quote, NG (1) when the rate is
 * worse for the bank than its own price less the slippage, else contracted (0) at the order's rate.
 */
package com.midevex.clientsys;

import com.jalnotor.bean.com.CustomerCCYPair;
import com.jalnotor.bean.com.OrderTicket;
import com.midevex.clientsys.common.exception.BusinessException;
import com.midevex.clientsys.order.server.PSTCResTask;
import com.midevex.clientsys.rate.server.PSTCRateTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class PSTClientContext {
	private static PSTClientContext context;

	private final Properties settings;
	private final Set<String> pairs = new CopyOnWriteArraySet<String>();
	private final AtomicLong ids = new AtomicLong();
	private final ScheduledExecutorService bridge = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "csg-bridge");
		t.setDaemon(true);
		return t;
	});
	private PSTCRateTask rateTask;
	private PSTCResTask resTask;
	private boolean connected;

	private PSTClientContext(Properties settings) {
		this.settings = settings;
	}

	public static void initContext() throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(new File(System.getProperty("configPath", "."), "PSTClient.properties"));
		try {
			p.load(in);
		} finally {
			in.close();
		}
		if (context != null) {
			context.bridge.shutdownNow();
		}
		context = new PSTClientContext(p);
	}

	public static PSTClientContext getContext() {
		return context;
	}

	public void setRateTask(PSTCRateTask rateTask) {
		this.rateTask = rateTask;
	}

	public void setResTask(PSTCResTask resTask) {
		this.resTask = resTask;
	}

	public synchronized boolean connectToBridge() throws IOException, ClassNotFoundException, BusinessException {
		if (!connected) {
			long ms = Long.parseLong(settings.getProperty("Bridge.RateIntervalMs", "1000"));
			bridge.scheduleAtFixedRate(this::publishRates, ms, ms, TimeUnit.MILLISECONDS);
			connected = true;
		}
		return true;
	}

	public boolean subscribe(String pair) throws BusinessException {
		if (!connected) {
			throw new BusinessException("Not connected to the bridge");
		}
		return price(pair) != null && pairs.add(pair);
	}

	public void requestLIBOrder(String ccy1, String ccy2, BigDecimal rate, BigDecimal amount1, BigDecimal amount2,
			String trade, String tradeDate, String valueDate, String user, String orderRef, BigDecimal clientSlippage)
			throws ClassNotFoundException, IOException {
		if (!connected) {
			throw new IOException("Not connected to the bridge");
		}
		OrderTicket ticket = answer(ccy1 + "/" + ccy2, rate, amount1, trade, valueDate, user, orderRef,
				clientSlippage);
		bridge.execute(() -> resTask.receive(ticket));
	}

	private OrderTicket answer(String pair, BigDecimal rate, BigDecimal amount1, String trade, String valueDate,
			String user, String orderRef, BigDecimal slippage) {
		BigDecimal[] bidAsk = price(pair);
		if (user == null) {
			return reject(2, orderRef, "No user");
		}
		if (bidAsk == null) {
			return reject(2, orderRef, "Not quoted: " + pair);
		}
		// trade "2": the client buys at the ask, "1": it sells at the bid
		boolean buy = "2".equals(trade);
		BigDecimal limit = buy ? bidAsk[1].subtract(slippage) : bidAsk[0].add(slippage);
		if (buy ? rate.compareTo(limit) < 0 : rate.compareTo(limit) > 0) {
			return reject(1, orderRef, "Off market: " + (buy ? bidAsk[1] : bidAsk[0]));
		}
		return new OrderTicket(0, orderRef, null, "CSG" + ids.incrementAndGet(), amount1, rate, valueDate, now());
	}

	private OrderTicket reject(int status, String orderRef, String reason) {
		return new OrderTicket(status, orderRef, reason, null, null, null, null, now());
	}

	private void publishRates() {
		for (String pair : pairs) {
			BigDecimal[] bidAsk = price(pair);
			rateTask.receive(new CustomerCCYPair(pair, "R" + ids.incrementAndGet(), bidAsk[0], bidAsk[1],
					new BigDecimal(settings.getProperty("Bridge.Amount", "10000000")), spotDate()));
		}
	}

	/** bid and ask from Bridge.Price.<pair>=mid,spread, or null for a pair the bridge does not quote */
	private BigDecimal[] price(String pair) {
		String v = settings.getProperty("Bridge.Price." + pair);
		if (v == null) {
			return null;
		}
		String[] midSpread = v.split(",");
		BigDecimal mid = new BigDecimal(midSpread[0].trim());
		BigDecimal half = new BigDecimal(midSpread[1].trim()).divide(new BigDecimal(2));
		return new BigDecimal[] { mid.subtract(half), mid.add(half) };
	}

	/** two business days after today */
	private String spotDate() {
		Calendar c = Calendar.getInstance(timeZone());
		for (int days = 0; days < 2;) {
			c.add(Calendar.DATE, 1);
			if (c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
				days++;
			}
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		f.setTimeZone(timeZone());
		return f.format(c.getTime());
	}

	private String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(timeZone());
		return f.format(new Date());
	}

	private TimeZone timeZone() {
		return TimeZone.getTimeZone(settings.getProperty("Bridge.TimeZone", "GMT"));
	}
}
