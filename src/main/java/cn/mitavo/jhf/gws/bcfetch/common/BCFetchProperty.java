/*
 * Loads the gateway's connection and run settings from GwBCFetchConfig.properties into public
 * static fields the first time the class is used. Every key except Trade_Date is required. The
 * static block checks the keys in declaration order, and the first missing or rejected one aborts
 * initialization, so later fields keep their -1 or null defaults. When Trade_Date is present, it
 * is also split into tradeDateList.
 */
package cn.mitavo.jhf.gws.bcfetch.common;

import cn.mitavo.jhf.core.util.PropertiesLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class BCFetchProperty {

	public static String COUNTERPARTY_ID = null;

	// Only send certain number of trades.
	public static int TRADE_COUNT = -1;

	// Worker thread count for sender and receiver
	public static int TQ_COUNT = -1;

	// Send HeartBeat interval setting.
	public static int HeartBeat_Interval = -1;

	public static String Trade_Date = null;

	public static String SenderCompID = null;

	public static String TargetCompID = null;

	public static String SOCKET_HOST = null;

	public static int SOCKET_PORT = -1;

	public static String RMI_URL = null;

	/**
	 * Filled only from Trade_Date; it stays empty when that key is absent.
	 */
	public static List<String> tradeDateList = new ArrayList<String>();

	static {
		// A failure stops loading at that step, is printed and fails class loading.
		try {
			Properties p = PropertiesLoader
					.getProperties("GwBCFetchConfig.properties");
			if (p == null) {
				throw new Exception("Property file is null.");
			}

			SenderCompID = p.getProperty("SenderCompID");
			if (SenderCompID == null) {
				throw new Exception("Property SenderCompID is null.");
			}
			TargetCompID = p.getProperty("TargetCompID");
			if (TargetCompID == null) {
				throw new Exception("Property TargetCompID is null.");
			}
			SOCKET_HOST = p.getProperty("SOCKET_HOST");
			if (SOCKET_HOST == null) {
				throw new Exception("Property SOCKET_HOST is null.");
			}

			// A missing key makes Integer.parseInt throw NumberFormatException before this check
			// runs; the check itself rejects only a configured value of exactly -1. TRADE_COUNT,
			// TQ_COUNT and HeartBeat_Interval below behave the same way.
			SOCKET_PORT = Integer.parseInt(p.getProperty("SOCKET_PORT"));
			if (SOCKET_PORT == -1) {
				throw new Exception("Property SOCKET_PORT is null.");
			}

			COUNTERPARTY_ID = p.getProperty("COUNTERPARTY_ID");

			if (null == COUNTERPARTY_ID) {
				throw new Exception("Property COUNTERPARTY_ID is null.");
			}

			TRADE_COUNT = Integer.parseInt(p.getProperty("TRADE_COUNT"));
			if (TRADE_COUNT == -1) {
				throw new Exception("Property TRADE_COUNT is null.");
			}

			TQ_COUNT = Integer.parseInt(p.getProperty("TQ_COUNT"));
			if (TQ_COUNT == -1) {
				throw new Exception("Property TQ_COUNT is null.");
			}

			HeartBeat_Interval = Integer.parseInt(p
					.getProperty("HeartBeat_Interval"));
			if (HeartBeat_Interval == -1) {
				throw new Exception("Property HeartBeat_Interval is null.");
			}

			RMI_URL = p.getProperty("RMI_URL");
			if (RMI_URL == null) {
				throw new Exception("Property RMI_URL is null.");
			}

			Trade_Date = p.getProperty("Trade_Date");
			if (Trade_Date != null) {
				// Splits on commas, skips empty tokens and does not trim, so "a,,b" gives two
				// entries "a" and "b", while "a, b" gives "a" and " b".
				StringTokenizer st = new StringTokenizer(Trade_Date, ",");
				while (st.hasMoreTokens()) {
					tradeDateList.add(st.nextToken());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new ExceptionInInitializerError(e);
		}
	}
}
