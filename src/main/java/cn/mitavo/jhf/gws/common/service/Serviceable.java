package cn.mitavo.jhf.gws.common.service;

import cn.mitavo.jhf.gws.common.exception.GWException;

/**
 * 服务接口。
 * 
 */
public interface Serviceable {
	/**
	 * 服务启动
	 * @throws GWException
	 */
	public void startService() throws GWException;

	/**
	 * 服务终止
	 */
	public void endService();
}
