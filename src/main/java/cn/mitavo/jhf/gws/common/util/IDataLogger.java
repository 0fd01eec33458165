package cn.mitavo.jhf.gws.common.util;

import java.io.Serializable;

/**
 * Sink for data records; how and when a record is written is up to the implementation.
 */
public interface IDataLogger {
	/**
	 * 向内部日志记录器写数据。
	 * 
	 * @param msg
	 *            需要记录的对象
	 */
	public void write(Serializable msg);
}
