/*
 * Synchronous callback that logs each received logon message in full; stop does nothing.
 */
package cn.mitavo.jhf.gws.bcfetch.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;

import com.melnebex.fix.message.Message;

import org.apache.commons.logging.Log;

public class BCLogonCallback extends SynchCallback{

	private static Log log = LogUtil.getLog(BCLogonCallback.class);

	@Override
	public synchronized void dealItem(Object workItem) {
		// The work item must be a Message, or the cast throws.
		Message mess = (Message) workItem;
		log.info("Received Logon Message ");
		log.info(mess.toString(1));
	}

	public void stop() {
	}
}
