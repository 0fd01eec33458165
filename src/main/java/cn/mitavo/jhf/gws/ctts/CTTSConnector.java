/*
 * Holds two static CTTSSession connections to one socket address: prices on PRICE_SOCKET_PORT with
 * a rate callback, and orders on ORDER_SOCKET_PORT with a trade callback. connect must run before
 * the getters return non-null sessions, and close logs out whichever of them exist. The sessions
 * are static and shared by the whole process.
 */
package cn.mitavo.jhf.gws.ctts;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.ctts.callback.CTTSRateCallback;
import cn.mitavo.jhf.gws.ctts.callback.CTTSTradeCallback;
import cn.mitavo.jhf.gws.ctts.common.CTTSProperty;
import cn.mitavo.jhf.gws.ctts.common.CTTSSession;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;

public class CTTSConnector {
	private static Log log = LogUtil.getLog(CTTSConnector.class);
	private static CTTSSession price_session = null;
	private static CTTSSession order_session = null;
	public static void connect() throws UnknownHostException, IOException, InterruptedException{

		//报价连接
		price_session = new CTTSSession(CTTSProperty.PRICEAWGID, CTTSProperty.SOCKET_ACCEPT_ADDRESS, CTTSProperty.PRICE_SOCKET_PORT);
		// Both callbacks are built with the same TRADE_COUNT setting.
		AsynchCallback rateCallback = new CTTSRateCallback(CTTSProperty.TRADE_COUNT); //设置ratecallback
		price_session.setAsynchCallback(rateCallback);
		price_session.start();
		log.info("price_session creat success");
		
		//交易连接
		order_session= new CTTSSession(CTTSProperty.ORDERAWGID, CTTSProperty.SOCKET_ACCEPT_ADDRESS, CTTSProperty.ORDER_SOCKET_PORT);
		AsynchCallback tradeCallback = new CTTSTradeCallback(CTTSProperty.TRADE_COUNT); //设置tradecallback
		order_session.setAsynchCallback(tradeCallback);
		order_session.start();
		log.info("order_session creat success");
	}
	
	/**
	 * A session that connect never created is skipped. Each logout has its own try, so a failed
	 * price logout still logs out the
	 * order session.
	 */
	public static void close(){
		try {
			if (price_session != null) {
				price_session.logout();
			}
		} catch (IOException e) {
			log.error(e,e);
		}
		try {
			if (order_session != null) {
				order_session.logout();
			}
		} catch (IOException e) {
			log.error(e,e);
		}
	}

	/**
	 * Returns null until connect has assigned the price session.
	 */
	public static CTTSSession getPriceSession() {
		return price_session;
	}
	
	public static CTTSSession getOrderSession() {
		return order_session;
	}
}
