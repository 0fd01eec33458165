/*
 * Listens on queue/gwAutoBahnRequestQueue and triggers a trade fetch for each message; the message
 * content is only logged.
 */
package cn.mitavo.jhf.gws.fetch;

import cn.mitavo.jhf.core.jms.SimpleCallback;
import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.util.LogUtil;

import java.io.Serializable;

import org.apache.commons.logging.Log;

public class FectchManual {
	private static Log log = LogUtil.getLog(FectchManual.class);

	public void startUp() {
		try {
			SimpleReceiver receiver = new SimpleReceiver("queue/gwAutoBahnRequestQueue");
			receiver.addCallback(new SimpleCallback() {
				@Override
				public void onMessage(Serializable message) {
					log.info(new StringBuilder("Manual Fectch:").append(message).toString());
					try {
						// The request is skipped while FetchTrades reports a run in progress;
						// fetch errors are logged and not passed back to the receiver.
						if (!FetchTrades.getInstance().isRunStatus()) {
							FetchTrades.getInstance().fetchTrade();
						}
					} catch (Exception e) {
						log.error(new StringBuilder("Fetch fail").append(e).toString());
					}
				}
			});
		} catch (Exception e) {
			log.error(new StringBuilder("Fetch fail").append(e).toString());
			throw new IllegalStateException("Manual fetch receiver could not be started", e);
		}
	}
}
