/*
 * Connects to a bridge through the static PSTClientContext. Incoming currency pairs and order
 * results are queued onto a rate callback and a trade callback. On a successful connection it
 * marks the message keeper connected, sends a status mail, and subscribes each configured pair.
 * context, isConnect and isSubscribe are static, so they are shared by all instances.
 */
package cn.mitavo.jhf.gws.csg;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.csg.callback.CSGRateCallback;
import cn.mitavo.jhf.gws.csg.callback.CSGTradeCallback;
import cn.mitavo.jhf.gws.csg.common.CSGMessageKeeper;
import cn.mitavo.jhf.gws.csg.common.CSGProperty;
import cn.mitavo.jhf.gws.csg.common.MailUtil;

import com.jalnotor.bean.com.CustomerCCYPair;
import com.jalnotor.bean.com.OrderTicket;
import com.midevex.clientsys.PSTClientContext;
import com.midevex.clientsys.common.exception.BusinessException;
import com.midevex.clientsys.order.server.PSTCResTask;
import com.midevex.clientsys.rate.server.PSTCRateTask;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.logging.Log;

public class CSGContext {
	private static Log log = LogUtil.getLog(CSGContext.class);
	/**
	 * Remains null until connect has obtained the client context.
	 */
	private static PSTClientContext context = null;
	private static boolean isConnect;
	/**
	 * Overwritten for each subscribed pair, so it holds only the last pair's result.
	 */
	private static boolean isSubscribe;

	public static PSTClientContext getContext() {
		return context;
	}

	/**
	 * connect casts both callbacks to AsynchCallback, so the callback classes must extend it or
	 * the tasks fail with ClassCastException when a message arrives.
	 */
	private IMessageCallback rateCallback = null;
	private IMessageCallback tradeCallback = null;
	private CSGMessageKeeper cache = null;

	/**
	 * Reads the keeper from CSGService. CSGService.startService creates the keeper before it
	 * constructs this class; until then the keeper would be null.
	 */
	public CSGContext() {
		this.rateCallback = new CSGRateCallback(CSGProperty.getRateCount());
		this.tradeCallback = new CSGTradeCallback(CSGProperty.getTradeCount());
		this.cache = CSGService.getInstance().getCSGControl();
	}

	public void connect() {
		try {
			PSTClientContext.initContext();

			log.info("==== CSG connect() begin ...");
			context = PSTClientContext.getContext();
			// Each pair received is handed to the rate callback's queue instead of being handled
			// on the receiving thread.
			context.setRateTask(new PSTCRateTask() {
				protected void onReceiveCCYPair(CustomerCCYPair ccyPair) {
					((AsynchCallback) rateCallback).enQueue(ccyPair);
				}
			});
			context.setResTask(new PSTCResTask() {
				protected void onReceiveResult(OrderTicket orderTick) {
					((AsynchCallback) tradeCallback).enQueue(orderTick);
				}
			});
			log.info("==== CSG connectToBridge ...");
			isConnect = context.connectToBridge();
			// When the bridge refuses, the code only logs: no keeper update, no mail, no
			// subscriptions.
			if (isConnect) {
				log.info("==== PSTClientContext is Connect ");
				cache.setConnectOn(true, " CSG has been connected");
				MailUtil.sendStatusSysMail("GW-CSG1505", " CSG has been connected");
				// subscribe every configured CCYPair
				Set<String> s = CSGProperty.getCpPairs().keySet();

				// A failed subscription is only logged and does not stop the remaining pairs.
				for (String pair : s) {
					isSubscribe = context.subscribe(pair);
					log.info(new StringBuilder("Pair:").append(pair).append(",Subscribe:[").append(isSubscribe).append("]").toString());
				}
			} else {
				log.info("==== PSTClientContext lose Connect ");
			}
			log.info("==== CSG connect() end .");
		} catch (IOException e) {
			e.printStackTrace();
			log.error("CSGContext connect error !", e);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			log.error("CSGContext connect error !", e);
		} catch (BusinessException e) {
			e.printStackTrace();
			log.error("CSGContext connect error !", e);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("CSGContext connect error !", e);
		}
	}

}
