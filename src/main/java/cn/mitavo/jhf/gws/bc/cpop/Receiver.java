package cn.mitavo.jhf.gws.bc.cpop;

import cn.mitavo.jhf.gws.bc.common.exception.FIXSessionException;

/**
 * 
 * the interface of received stream from Barclays Capital Connect
 */
public interface Receiver {

	/**
	 * Barclays Capital Connect method
	 * 
	 */
	public void received();

	/**
	 * connect to Barclays Capital Connect
	 * 
	 * @return true if the connection is opened
	 */
	public boolean connect();

	/**
	 * disconnect from Barclays Capital Connect
	 * 
	 * @throws FIXSessionException
	 */
	public void disConnect() throws FIXSessionException;
}
