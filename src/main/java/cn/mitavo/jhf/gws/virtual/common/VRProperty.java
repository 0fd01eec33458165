/*
 * Loads GwVirtualConfig.properties once at class initialization, checks that each required key is
 * present and each count is positive, and copies the values into public static fields. A missing
 * key or unparsable number logs the error, ends the virtual service and fails class
 * initialization. Afterwards the single instance serves lookups through getProperty, which reloads
 * under a lock when the file's modification time moves forward; the static fields keep their
 * startup values.
 */
package cn.mitavo.jhf.gws.virtual.common;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.virtual.VirtualService;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;

public class VRProperty {
	
	private final static String PROP_FILE = "GwVirtualConfig.properties";

	private final Lock lock = new ReentrantLock();
	
	private static Log log = LogUtil.getLog(VRProperty.class);
	
	public static String COUNTERPARTY_ID;
	public static String ID;
	public static String UPPER_AMOUNT;
	public static int RATE_COUNT;
	// send rate to which topic
	public static String RATE_FX_TOPIC;
	public static String RATE_REV_TOPIC;
	public static String ORDER_REQ_QUEUE;
	public static int DPP_COUNT;
	public static int QUOTE_CACHED_COUNT;
	
	public static String  ID_GEN_CLASS;
	public static String  ID_GEN_METHOD;
	
	public static boolean GEN_TRADE_TUNNEL;
	public static List<String>  FX_CCYS;
	
	private static Properties p = null;
	private String configPath = System.getProperty("configPath");
	private File file;
	private long lastModified;
	/**
	 * This runs before the static block below, so the constructor executes while p is still null
	 * and touches only configPath and file.
	 */
	private static VRProperty instance = new VRProperty();

	static {
		try {
			p = PropertiesLoader.getProperties(PROP_FILE);
			
			if (p == null) {
				throw new Exception("Property file is null.");
			}
			
			COUNTERPARTY_ID = p.getProperty("COUNTERPARTY_ID");
			if(COUNTERPARTY_ID == null) {
				throw new Exception("Property COUNTERPARTY_ID is null");
			}
			
			ID = p.getProperty("ID");
			if(ID == null) {
				throw new Exception("Property ID is null");
			}
			
			UPPER_AMOUNT = p.getProperty("UPPER_AMOUNT");
			if(UPPER_AMOUNT == null) {
				throw new Exception("Property UPPER_AMOUNT is null");
			}
			// Integer.parseInt throws NumberFormatException for a missing or non-numeric value,
			// and the catch below turns that into an initialization failure.
			RATE_COUNT = Integer.parseInt(p.getProperty("RATE_COUNT"));
			if(RATE_COUNT <= 0) {
				throw new Exception("Property RATE_COUNT is invaild. RATE_COUNT must greater than zero. ");
			}
			
			RATE_REV_TOPIC = p.getProperty("RATE_REV_TOPIC");
			if(RATE_REV_TOPIC == null) {
				throw new Exception("Property RATE_REV_TOPIC is invaild");
			}
			
			RATE_FX_TOPIC = p.getProperty("RATE_FX_TOPIC");
			if(RATE_FX_TOPIC == null) {
				throw new Exception("Property RATE_FX_TOPIC is invaild");
			}
			
			ORDER_REQ_QUEUE = p.getProperty("ORDER_REQ_QUEUE");
			if(ORDER_REQ_QUEUE == null) {
				throw new Exception("Property ORDER_REQ_QUEUE is invaild");
			}
			
			DPP_COUNT= Integer.parseInt(p.getProperty("DPP_COUNT"));
			if(DPP_COUNT <= 0) {
				throw new Exception("Property DPP_COUNT is invaild. DPP_COUNT must greater than zero. ");
			}
			QUOTE_CACHED_COUNT = Integer.parseInt(p.getProperty("QUOTE_CACHED_COUNT"));
			if(QUOTE_CACHED_COUNT <= 0) {
				throw new Exception("Property QUOTE_CACHED_COUNT is invaild. QUOTE_CACHED_COUNT must greater than zero. ");
			}
			
			ID_GEN_CLASS = p.getProperty("ID_GEN_CLASS");
			if(ID_GEN_CLASS == null){
				throw new Exception("Property ID_GEN_CLASS is invaild. ");
			}
			ID_GEN_METHOD = p.getProperty("ID_GEN_METHOD");
			if(ID_GEN_METHOD == null){
				throw new Exception("Property ID_GEN_METHOD is invaild. it must defined in class ID_GEN_CLASS");
			}
			
			Boolean.valueOf(p.getProperty("TRADEABLE"));
			// Only the presence of TRADEABLE is checked; its value is not kept.
			if (p.getProperty("TRADEABLE")==null ) {
				throw new Exception("Property TRADEABLE is invaild.");
			}
			
			// Boolean.valueOf gives true only for "true" in any letter case, so "yes" gives false;
			// a missing key also parses as false, hence the separate null check.
			GEN_TRADE_TUNNEL =  Boolean.valueOf(p.getProperty("GEN_TRADE_TUNNEL"));
			if (p.getProperty("GEN_TRADE_TUNNEL")==null ) {
				throw new Exception("Property GEN_TRADE_TUNNEL is invaild.");
			}
			
			String fxPairs = p.getProperty("FX_PAIR");
			if (fxPairs==null ) {
				throw new Exception("Property FX_PAIR is invaild");
			}
			// Splits on commas and trims each pair, so "USD/JPY, EUR/USD" gives two entries; a
			// value with no tokens leaves the array null.
			StringTokenizer token = new StringTokenizer(fxPairs, ",");
			int size = token.countTokens();
			String[] fxPairsArray = null;
			if (size > 0) {
				fxPairsArray = new String[size];

				for (int i = 0; i < size; i++) {
					String element = token.nextToken().trim();
					fxPairsArray[i] = element;
				}
			}
			FX_CCYS = Arrays.asList(fxPairsArray);
			
			
		} catch (Exception e) {
			log.error("properties error", e);
			// endService runs before the error is rethrown as ExceptionInInitializerError, after
			// which this class cannot be used in the JVM.
			VirtualService.getInstance().endService();
			throw new ExceptionInInitializerError(e);
		}
		
	}

	private VRProperty() {
		

		// Without the configPath system property no file is tracked, so getProperty never reloads.
		if (configPath == null || configPath.trim().length() == 0) {
			log.error("properties error, please stop VirtualGW");
		}else{
			
			file = new File(configPath + File.separator
					+ PROP_FILE);
			// Baseline for change detection; File.lastModified returns 0 when the file does not
			// exist.
			lastModified = file.lastModified();
		}
	}

	public static VRProperty getInstance() {
		return instance;
	}

	public String getProperty(String name) {
		lock.lock();
		String result = null;
		try {
			// reload the properties when the file has changed since the last read
			long newModified = (file == null) ? lastModified : file.lastModified();
			if (newModified > lastModified) {
				// Loading comes before clear, so an IOException here leaves the old properties in
				// place and the method returns null after logging.
				Properties loaded = PropertiesLoader.getProperties(PROP_FILE);
				p.clear();
				p = loaded;
				lastModified = newModified;
			}
			result = p.getProperty(name);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}finally {
			lock.unlock();
		}
		return result;
		
	}

}
