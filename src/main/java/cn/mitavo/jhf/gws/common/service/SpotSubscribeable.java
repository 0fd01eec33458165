/*
 * Declares subscribe, unsubscribe and reset-subscription operations, each taking an untyped
 * argument.
 */
package cn.mitavo.jhf.gws.common.service;

public interface SpotSubscribeable {
	
	public void subscribe(Object arg0);

	public void unsubscribe(Object arg0);
	
	public void resetSubscribe(Object arg0);

}
