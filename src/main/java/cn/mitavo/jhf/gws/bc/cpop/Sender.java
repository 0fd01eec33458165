package cn.mitavo.jhf.gws.bc.cpop;

import cn.mitavo.jhf.gws.bc.common.exception.FIXSessionException;

/**
 * 
 * interface of Sender between ours and Barclays Capital Connect /Stream Message
 */
public interface Sender {

	/**
	 * Send a message to Barclays Capital Connect
	 * 
	 * @param obj
	 * @return true if the message was put into the send queue
	 */

	public boolean send(Object obj);

	/**
	 * Start the connection
	 * 
	 * 
	 * @return true if the connection is opened
	 */
	public boolean connect();

	/**
	 * Close the connection
	 * 
	 * @throws InterruptedException
	 * @throws FIXSessionException
	 */
	public void disConnect() throws FIXSessionException, InterruptedException;

	/**
	 * 
	 * @return Performance; how much stream is occur at present
	 */
	public int getPerformance();
}
