/*
 * Loads GKGOHFetch.properties once, in a static initializer, into static fields. On any failure
 * the error is printed and DBService ends its service; fields not yet assigned keep their null or
 * -1 defaults.
 */
package cn.mitavo.jhf.gws.gkgoh.fetch;

import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.db.DBService;

import java.util.Properties;

public class GKGOHFetchProperty {
	
	private static Properties fetchProperty		= new Properties();
	public static String COUNTERPARTY_ID = null;
	public static String PASSWORD = null;
	public static int TRADE_COUNT = -1;
	
	static {
		try {
			Properties p = PropertiesLoader.getProperties("GKGOHFetch.properties");
			if (p == null) {
				throw new Exception("Property file is null.");
			}
			fetchProperty = p;
			COUNTERPARTY_ID = p.getProperty("COUNTERPARTY_ID");
			PASSWORD = p.getProperty("Password");
			TRADE_COUNT = Integer.parseInt(p.getProperty("TRADE_COUNT"));
			
			// parseInt throws on a missing or non-numeric value before this check, so only an
			// explicit -1 in the file reaches this branch.
			if (TRADE_COUNT == -1) {
				throw new Exception("Property TRADE_COUNT is null.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			DBService.getInstance().endService();
		}
	}

	public static Properties getFetchProperty() {
		return fetchProperty;
	}
}
