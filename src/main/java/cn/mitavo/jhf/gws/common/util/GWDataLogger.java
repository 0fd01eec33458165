/*
 * Provides asynchronous data loggers, one per data name. getInstance caches one instance per name,
 * and its constructor looks up that name in jhf-datalog-config.xml to build a file prefix. write
 * hands a message to the inherited queue; dealItem stamps it with a millisecond timestamp and
 * appends it to a file named by the prefix plus the current front date, opening a new file when
 * the front date changes. Without a matching config entry, or after any write failure, output goes
 * to System.out. A static block also loads three cron expressions.
 */
package cn.mitavo.jhf.gws.common.util;

import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.service.exception.CoreException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.logging.Log;

public class GWDataLogger extends AsynchCallback implements IDataLogger {

	private static final String PROPS_FILE = "jhf-datalog-config.xml";
	private static final Log m_log = LogUtil.getLog(GWDataLogger.class);

	/**
	 * Keyed by data name; touched only in the synchronized static methods.
	 */
	private static Map<String, GWDataLogger> LOG_MAP = new HashMap<String, GWDataLogger>();

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * "system.out" is a sentinel meaning print to standard output instead of a file.
	 */
	private String VALUE_LOG_FILE = "system.out"; // 默认System.out输出
	private BufferedWriter bufferedWriter;
	private String lineSeparator; // 换行符
	private String configPath; // get digital config path
	private String processName;
	private String frontDate;
	private Date date;
	private StringBuffer buff;
	private String currentDate = null;

	public static String CronExpression_WIN = null;
	public static String CronExpression_SUM = null;
	public static String CronExpression_SEASON = null;

	static {
		try {
			//gws cron配置
			Properties p = PropertiesLoader.getProperties("GwCronConfig.properties");
			CronExpression_WIN = p.getProperty("CronExpression_WIN");
			// The first missing property throws and is only logged, so the later properties stay
			// null: if CronExpression_SUM is missing, CronExpression_SEASON is never read.
			if (CronExpression_WIN == null) {
				throw new Exception("Property CronExpression_WIN is null.");
			}
			CronExpression_SUM = p.getProperty("CronExpression_SUM");
			if (CronExpression_SUM == null) {
				throw new Exception("Property CronExpression_SUM is null.");
			}
			CronExpression_SEASON = p.getProperty("CronExpression_SEASON");
			if (CronExpression_SEASON == null) {
				throw new Exception("Property CronExpression_SEASON is null.");
			}
		} catch (Exception e) {
			m_log.error("Config Error", e);
		}

	}

	/**
	 * 根据key获得对应的实例
	 * 
	 * @param key
	 *            数据名称-在配置文件jhf-datalog-config.xml进行配置。
	 * @return
	 */
	public static synchronized GWDataLogger getInstance(String key) {
		GWDataLogger logger = (GWDataLogger) LOG_MAP.get(key);
		if (logger != null) {
			return logger;
		}
		logger = new GWDataLogger(key);
		LOG_MAP.put(key, logger);
		return logger;
	}

	/**
	 * 清除数据记录类实例集合
	 */
	public static synchronized void clear() {
		// Closes every writer and empties the map, so a later getInstance builds a fresh instance
		// that opens its file again.
		if (LOG_MAP == null) {
			return;
		}
		Iterator it = LOG_MAP.keySet().iterator();
		while (it.hasNext()) {
			GWDataLogger logger = (GWDataLogger) LOG_MAP.get(it.next());
			if (logger != null) {
				logger.close();
			}
		}
		LOG_MAP.clear();
	}

	/**
	 * 私有构造函数。
	 * 
	 * @param sDataName
	 *            需要记录的数据名
	 */
	private GWDataLogger(String sDataName) {
		super(10);

		// 读配置文件(注意文件后缀名必须与配置文件名一致!)
		this.configPath = System.getProperty("configPath");
		this.processName = System.getProperty("PROCESS_NAME");
		this.lineSeparator = System.getProperty("line.separator");
		date = DateHelper.getTodaysDate();
		buff = new StringBuffer();
		XMLConfiguration config = null;
		try {
			// A blank or unset configPath falls back to the bundled classpath copy of the config.
			if (configPath != null && !"".equals(configPath.trim())) {
				File configFile = new File(configPath + File.separator + PROPS_FILE);// 此处文件名不能错
				config = new XMLConfiguration(configFile);
			} else {
				config = new XMLConfiguration(GWDataLogger.class.getResource("/cn/mitavo/jhf/core/resources/"
						+ PROPS_FILE));
			}
		} catch (ConfigurationException e) {
			m_log.error("Parse XML Files Error" + e);
		}
		StringBuffer sb = new StringBuffer();

		// 数据和配置文件对应
		int count = config == null ? 0 : config.getList("category[@dataname]").size();
		for (int i = 0; i < count; i++) {
			String dataName = config.getString("category(" + i + ")[@dataname]");
			if (dataName.equals(sDataName)) {
				String path = config.getString("category(" + i + ")[@path]");
				String name = config.getString("category(" + i + ")[@file]");
				// The prefix is path, separator, process name and file name, then a dot. For
				// example, path logs, process GW1 and file rate give logs/GW1rate., to which
				// dealItem appends the front date. An unset process name appends the text null.
				this.VALUE_LOG_FILE = sb.append(path).append(File.separator).append(processName).append(name)
						.append(".").toString();
				break;
			}
		}

	}

	/**
	 * 向内部日志记录器写数据。
	 * 
	 * @param msg
	 *            需要记录的对象
	 */
	public void write(Serializable msg) {
		enQueue(msg);
	}

	public void dealItem(Object workItem) {
		Serializable msg = (Serializable) workItem;
		// A local buffer for each item, separate from the field buffer that getHeader reuses.
		StringBuffer buff = new StringBuffer();
		buff.append(getHeader() + " - ");
		buff.append(msg);

		// 构建日志流
		if (VALUE_LOG_FILE.equalsIgnoreCase("system.out")) {
			System.out.println(buff.toString());
		} else {
			try {
				dateCheck();
				bufferedWriter.write(buff.toString() + lineSeparator);
				bufferedWriter.flush();
			} catch (Exception e) {
				System.out.println("DataLoggerUtil - can't find log file [" + VALUE_LOG_FILE + frontDate + "]");
				m_log.error("DataLoggerUtil - can't find log file [" + VALUE_LOG_FILE + frontDate + "]", e);
				// After a failure this instance writes to standard output from then on, since the
				// sentinel is now set.
				VALUE_LOG_FILE = "system.out";
				// bufferedWriter关闭会抛出异常
				try {
					if (bufferedWriter != null) {
						bufferedWriter.close();
					}
				} catch (Exception ex) {
					m_log.error("BufferedWriter close Error!", ex);
				}
			}
		}

	}

	private void dateCheck() throws Exception {
		try {
			// The first call takes the front date from the core service; later calls take it from
			// SchduleFrontDate.
			if (currentDate == null) {
				currentDate = ServiceFactory.getCoreService().getFrontDate();
			} else {
				currentDate = SchduleFrontDate.getInstance().getCurrentDate();
			}

			synchronized (this) {
				// The first date opens the file in append mode; a changed date closes the old
				// writer and opens a new file, so each file holds one front date.
				if (frontDate == null) {
					frontDate = currentDate;
					FileWriter fileWriter = new FileWriter(VALUE_LOG_FILE + frontDate, true);
					bufferedWriter = new BufferedWriter(fileWriter);
				} else if (!frontDate.equalsIgnoreCase(currentDate)) {
					frontDate = currentDate;
					bufferedWriter.close();
					FileWriter fileWriter = new FileWriter(VALUE_LOG_FILE + frontDate, true);
					bufferedWriter = new BufferedWriter(fileWriter);
				}
			}
		} catch (CoreException e) {
			m_log.error("Obtain FrontDate failed" + e);
			throw e;
		} catch (IOException e) {
			m_log.info("BufferedWriter close or creat FileWriter Failed");
			// IO failures are rethrown as CoreException, which dealItem catches to switch to
			// standard output.
			throw new CoreException(e);
		}
	};

	private void close() {
		// 关闭记录流。
		if (bufferedWriter != null) {
			try {
				bufferedWriter.close();
			} catch (IOException e) {
				m_log.error("BufferedWriter close Error!", e);
			}
			bufferedWriter = null;
		}
	}

	/**
	 * 记录日志时生成日志头，记录时间精确到毫秒。
	 */
	private synchronized String getHeader() {
		// Reuses the shared date and buffer fields and the shared SimpleDateFormat, hence
		// synchronized.
		date.setTime(System.currentTimeMillis());
		buff.delete(0, buff.length());
		buff.append(sdf.format(date));
		return buff.toString();
	}

}
