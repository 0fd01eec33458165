/*
 * Lazily created singleton that hands out CPMsgSender objects. getInstance is synchronized, so
 * concurrent first calls build only one factory. Each CPMsgSender() call constructs a new sender
 * rather than reusing one.
 */
package cn.mitavo.jhf.gws.gs.factory;

import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.gws.common.exception.CPMessageException;
import cn.mitavo.jhf.gws.gs.cptrans.CPMsgSender;

public class GSMsgTransFactory {
	private static GSMsgTransFactory _instance = null;

	private GSMsgTransFactory() {
		
	}

	public synchronized static GSMsgTransFactory getInstance() {
		if (_instance == null) {
			_instance = new GSMsgTransFactory();
		}
		return _instance;
	}

	public CPMsgSender CPMsgSender() throws CPMessageException, JMSException {
		return new CPMsgSender();
	}
}
