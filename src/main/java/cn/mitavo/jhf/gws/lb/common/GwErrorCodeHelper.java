package cn.mitavo.jhf.gws.lb.common;

import cn.mitavo.jhf.core.util.PropertiesLoader;

import java.util.Properties;

/**
 * Error codes for log lines. Each constant's value equals its name and is also the key looked up
 * in GwErrorCodeConfig.properties, so callers may pass either the constant or the literal string,
 * as in getMessage("GAL0011"). A new code needs both a constant here and an entry in that file.
 */
public class GwErrorCodeHelper {

	/**
	 * 发送消息到Flex失败
	 */
	public static final String GAL0001 = "GAL0001";

	/**
	 * 数据库访问错误 */

	public static final String GAL0002 = "GAL0002";

	/**
	 * Feed Server不在线
	 */
	public static final String GAL0003 = "GAL0003";

	/**
	 * Feed Server 未知的消息类型
	 */
	public static final String GAL0004 = "GAL0004";

	/**
	 * 处理来自Feed Server的定价请求出错
	 */
	public static final String GAL0005 = "GAL0005";

	/**
	 * 处理来自于Feed Server/Flex/LB NS的指令出错
	 */
	public static final String GAL0006 = "GAL0006";

	/**
	 * 处理来自Feed Server的定价请求出错
	 */
	public static final String GAL0007 = "GAL0007";

	/**
	 * 发送消息到Feed Server失败
	 */
	public static final String GAL0008 = "GAL0008";

	/**
	 * 调用远程方法出错 GW应用在与远程栈交易平台服务器调用remote方法时出错
	 */
	public static final String GAL0009 = "GAL0009";

	/**
	 * 到Flex的链接中断
	 */
	public static final String GAL0010 = "GAL0010";

	/**
	 * 从栈交易平台返回的交易信息格式转换错误
	 */
	public static final String GAL0011 = "GAL0011";

	/**
	 * 从栈交易平台接收报价出错
	 */
	public static final String GAL0012 = "GAL0012";

	/**
	 * 向Flex发送交易结果失败
	 */
	public static final String GAL0013 = "GAL0013";

	/**
	 * 栈交易平台返回的交易数据不匹配
	 */
	public static final String GAL0014 = "GAL0014";

	/**
	 * 创建交易响应数据时出错, 注：此处所述无非是在处理（数据类型转换或者date
	 * parse出错），而不是业务处理（如交易不成功）。 交易失败等原因的 响应创建错误，请使用其他ErrorCode，如GAL0006,B0024等
	 */
	public static final String GAL0015 = "GAL0015";

	/**
	 * 以下为GW的LB部分的ErrorCode定义
	 */

	/**
	 * 建立到LB POA 的session失败
	 */
	public static final String GDB0001 = "GDB0001";

	/**
	 * 未建立到LB POA 连接的句柄
	 */
	public static final String GDB0002 = "GDB0002";

	/**
	 * LB POA 未在线
	 */
	public static final String GDB0003 = "GDB0003";

	/**
	 * 向LB POA 发送fix消息出错
	 */
	public static final String GDB0004 = "GDB0004";

	/**
	 * GW自身未在线
	 */
	public static final String GDB0005 = "GDB0005";

	/**
	 * LB 处理来自LB POA 的Fix消息出错
	 */
	public static final String GDB0006 = "GDB0006";

	/**
	 * 处理来自 LB POA 的消息出错
	 */
	public static final String GDB0007 = "GDB0007";

	/**
	 * 处理来自于LB NS的指令出错
	 */
	public static final String GDB0008 = "GDB0008";

	/**
	 * LB处理来自于LB POA 的订阅请求的响应时，未找到匹配的定价请求。
	 */
	public static final String GDB0009 = "GDB0009";

	/**
	 * 处理来自Flex的订阅请求出错
	 */
	public static final String GDB0010 = "GDB0010";

	/**
	 * 以下为GW的NS部分的ErrorCode定义
	 */

	/**
	 * 未发现相应的Price请求
	 */
	public static final String GGS0001 = "GGS0001";

	/**
	 * 处理来自LB POA的Status事件失败
	 */
	public static final String GGS0002 = "GGS0002";

	/**
	 * 获取下次启动的CIS Item Id失败
	 */
	public static final String GGS0003 = "GGS0003";

	/**
	 * CIS Item不存在
	 */
	public static final String GGS0004 = "GGS0004";

	/**
	 * 改变CIS Item Id计数失败
	 */
	public static final String GGS0005 = "GGS0005";

	/**
	 * 向Flex发送同步价格时出错
	 */
	public static final String GGS0006 = "GGS0006";

	/**
	 * 以下为GW的BC部分的ErrorCode定义
	 */

	/**
	 * LB 处理来自于栈交易平台router的RequestInfo失败
	 */
	public static final String GBC0001 = "GBC0001";

	/**
	 * LB组装Fix消息到LB POA 失败
	 */
	public static final String GBC0002 = "GBC0002";

	/**
	 * LB 处理来自于LB NS的指令失败
	 */
	public static final String GBC0003 = "GBC0003";

	/**
	 * LB处理来自于LB POA 的Fix消息失败
	 */
	public static final String GBC0004 = "GBC0004";

	/**
	 * LB处理到LB POA 的连接出错
	 */
	public static final String GBC0005 = "GBC0005";

	/**
	 * LB处理LB POA连接消息失败
	 */
	public static final String GBC0006 = "GBC0006";

	/**
	 * LB连接报告处理失败
	 */
	public static final String GBC0007 = "GBC0007";

	/**
	 * LB处理来自LB POA 的连接ID响应失败
	 */
	public static final String GBC0008 = "GBC0008";

	/**
	 * LB处理来自LB POA 的状态消息失败
	 */
	public static final String GBC0009 = "GBC0009";

	/**
	 * LB处理来自LB POA 的ExecReport失败
	 */
	public static final String GBC0010 = "GBC0010";

	/**
	 * 以下为LB内部的错误ErrorCode定义
	 */

	/**
	 * 不支持Fix Tag
	 */
	public static final String GLB0001 = "GLB0001";

	/**
	 * LB未收到收到来自于FlexNS的定价请求
	 */
	public static final String GLB0002 = "GLB0002";

	/**
	 * 非数字类型的FixTag
	 */
	public static final String GLB0003 = "GLB0003";

	/**
	 * 货币对名称为null
	 */
	public static final String GLB0005 = "GLB0005";

	/**
	 * 取消透传RFQ报价异常
	 */
	public static final String GLB0006 = "GLB0006";
	
	
	/**
	 * 以下为GW的CT部分的ErrorCode定义
	 */
	
	/**
	 * Flex交易异常
	 */
	public static final String GCT0001 = "GCT0001";
	
	/**
	 * 控制状态机异常
	 */
	public static final String GCT0002 = "GCT0002";
	
	/**
	 * 栈交易平台连接异常
	 */
	public static final String GCT0003 = "GCT0003";
	
	/**
	 * 定价异常
	 */
	public static final String GCT0005 = "GCT0005";
	
	/**
	 * 请求异常
	 */
	public static final String GCT0006 = "GCT0006";
	
	/**
	 * 以下为GW的SA部分的ErrorCode定义
	 */
	
	/**
	 * 定价异常
	 */
	public static final String GSA0001 = "GSA0001";
	
	/**
	 * 交易异常
	 */
	public static final String GSA0002 = "GSA0002";
	
	/**
	 * 请求异常
	 */
	public static final String GSA0003 = "GSA0003";
	
	/**
	 * 请求异常
	 */
	public static final String GSA0005 = "GSA0005";
	
	/**
	 * 栈交易平台连接异常
	 */
	public static final String GSA0006 = "GSA0006";
	
	/**
	 * 以下为GW的MC部分的ErrorCode定义
	 */
	
	/**
	 * 栈交易平台连接异常
	 */
	public static final String GMC0001 = "GMC0001";
	
	
	/**
	 * 出错断连
	 */
	public static final String GMC0002 = "GMC0002";
	
	/**
	 * 交易失败
	 */
	public static final String GMC0003 = "GMC0003";
	
	/**
	 * 狀態異常
	 */
	public static final String GMC0005 = "GMC0005";
	
	/**
	 * 未迎接
	 */
	public static final String GMC0006 = "GMC0006";
	
	
	/**
	 * 以下为GW的VR部分的ErrorCode定义
	 */
	
	/**
	 * 定价异常
	 */
	public static final String GVR0001 = "GVR0001";
	
	/**
	 * 交易异常
	 */
	public static final String GVR0002 = "GVR0002";
	
	/**
	 * 请求异常
	 */
	public static final String GVR0003 = "GVR0003";
	
	/**
	 * 请求异常
	 */
	public static final String GVR0005 = "GVR0005";
	
	/**
	 * 栈交易平台连接异常
	 */
	public static final String GVR0006 = "GVR0006";
	/**
	 * Loaded once, when the class initialises, and shared by all callers of getMessage.
	 */
	private static Properties p;
	static {
		try {
			// A load failure is only printed to standard error and is not rethrown, so class
			// initialisation still completes.
			p = PropertiesLoader.getProperties("GwErrorCodeConfig.properties");
		} catch (Exception e) {
		    e.printStackTrace();
		}
		// getProperties returns null, without throwing, when the file is missing.
		if (p == null) {
		    p = new Properties();
		}
	}

	/**
	 * Builds "code : text", for example "GAL0013 : " followed by the configured text.
	 */
	public static String getMessage(String code) {
		StringBuffer sb = new StringBuffer();
		// A code missing from the file gives "GAL0013 : null" rather than an exception, because
		// getProperty returns null and StringBuffer appends it as text.
		sb.append(code).append(" : ").append(p.getProperty(code));
		return sb.toString();
	}
}
