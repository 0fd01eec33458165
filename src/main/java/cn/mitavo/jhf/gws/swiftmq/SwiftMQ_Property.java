/*
 * Static SwiftMQ settings read by JMSUtil, JmsReceiver and JmsSender. They must be assigned before
 * the first JNDI lookup or connection.
 */
package cn.mitavo.jhf.gws.swiftmq;

public class SwiftMQ_Property {
	public static String SwiftMq_ContextFactoryClass = null;
	public static String SwiftMq_ConnFactoryJNDIName = null;
	public static String SwiftMq_ProviderUrl = null;
	public static String SwiftMq_UserName = null;
	public static String SwiftMq_PassWord = null;
	public static int SwiftMq_Message_Time_To_Live = -1;
}
