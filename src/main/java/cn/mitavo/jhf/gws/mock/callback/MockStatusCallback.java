/*
 * Tracks the rates API connection from numeric status strings and switches the shared connect flag
 * in MockAPIControlData, which the quote callback checks before answering. Status 0 turns the flag
 * on, 2 turns it off, and 1 turns it off and starts a thread that calls connect on the mock
 * control until it returns true.
 */
package cn.mitavo.jhf.gws.mock.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.mock.MockAPIControlData;
import cn.mitavo.jhf.gws.mock.MockService;

import org.apache.commons.logging.Log;

public class MockStatusCallback extends SynchCallback {
	private MockService service = null;
	private MockAPIControlData apiControlData = null;
	private static Log log = LogUtil.getLog(MockStatusCallback.class);

	public MockStatusCallback() {
		super();

		log.info("create MockStatusCallback.");
		apiControlData = MockAPIControlData.getInstance();
		service = MockService.getInstance();
	}

	@Override
	public void dealItem(Object item) {
		// A non-numeric status makes Integer.valueOf throw NumberFormatException out of dealItem.
		int connStatus = Integer.valueOf((String) item);

		switch (connStatus) {
		case 0: // connected
			log.info("DB API Connection status: CONNECTED ");

			// The flag is set only on a change, so repeated connected messages don't call
			// setConnectOn again.
			if (!apiControlData.isConnectOn()) {
				apiControlData.setConnectOn(true, "Connected Message Received");
			}

			break;
		case 1: // disconnected
			log.info("DB API Connection status: DISCONNECTED ");

			// The reconnect thread starts only on the on-to-off change, so repeated disconnected
			// messages don't start more threads.
			if (apiControlData.isConnectOn()) {
				apiControlData.setConnectOn(false,
						"Disconnected Message Received");

				// 重连直到成功
				new Thread(new Runnable() {
					public void run() {
						while (!service.getMockControl().connect()) { }
					}
				}).start();
			}
			break;
		case 2: // unavailable
			// Unavailable clears the flag but starts no reconnect; only a later connected status
			// turns it back on.
			if (apiControlData.isConnectOn()) {
				apiControlData.setConnectOn(false,
						"Counter Party Unavailable");
			}
			log.info("DB API Connection status: UNAVAILABLE ");

			break;
		default:
			log.info("DB API Connection status: UNKNOWN - " + connStatus);
			break;
		}
		
	}

	@Override
	public void stop() {

	}
}
