/*
 * Accepts queued admin items and drops them, since dealItem does nothing; the constructor only
 * sizes the base queue and logs creation.
 */
package cn.mitavo.jhf.gws.mock.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;

import org.apache.commons.logging.Log;

public class MockFXAdminCallback extends AsynchCallback {
	private static Log log = LogUtil.getLog(MockFXAdminCallback.class);

	public MockFXAdminCallback(int queueSize) {
		super(queueSize);

		log.info("create MockFXAdminCallback.");
	}

	@Override
	public void dealItem(Object item) {
	}
}
