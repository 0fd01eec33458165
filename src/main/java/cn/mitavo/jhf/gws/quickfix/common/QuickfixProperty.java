/*
 * Loads QuickfixConfig.properties into static fields once, when the class is first used; a missing
 * or invalid value ends the service and makes the class fail to initialize.
 */
package cn.mitavo.jhf.gws.quickfix.common;

import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.quickfix.QuickfixService;

import java.util.Properties;

/**
 * 读取FIX服务(QuickFix)所需的属性
 */

public class QuickfixProperty
{
	public static int HeartBtInt = -1;
	public static String CONFIG_FILE = null;  
	public static int THREAD_COUNT = -1;
	public static int TCPBindPort = -1;
	public static int UDPBindPort = -1;
	
	static {
		try {
			Properties p = PropertiesLoader.getProperties("QuickfixConfig.properties");
			if (p == null)
				throw new Exception("Property file is null.");
			
			// A missing key passes null to parseInt, which throws NumberFormatException and lands
			// in the catch below; the -1 check only rejects a value written as -1.
			HeartBtInt = Integer.parseInt(p.getProperty("HeartBtInt"));
			if (HeartBtInt == -1)
				throw new Exception("Property HeartBtInt is null.");
			
			THREAD_COUNT = Integer.parseInt(p.getProperty("THREAD_COUNT"));
			if (THREAD_COUNT == -1)
				throw new Exception("Property THREAD_COUNT is null.");
			
			TCPBindPort = Integer.parseInt(p.getProperty("TCPBindPort"));
			if (TCPBindPort == -1)
				throw new Exception("Property TCPBindPort is null.");
			
			UDPBindPort = Integer.parseInt(p.getProperty("UDPBindPort"));
			if (UDPBindPort == -1)
				throw new Exception("Property UDPBindPort is null.");
			
			CONFIG_FILE = p.getProperty("CONFIG_FILE");
			if (CONFIG_FILE == null)
				throw new Exception("Property CONFIG_FILE is null.");
			
		} catch (Exception e) {
			e.printStackTrace();
			QuickfixService.getInstance().endService();
			// Rethrowing as ExceptionInInitializerError leaves the class unusable, so later
			// accesses in the same JVM get NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}
	
}
