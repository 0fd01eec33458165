package cn.mitavo.jhf.core.jms;

import java.io.Serializable;

/**
 * Gets the payload of every ObjectMessage a {@link SimpleReceiver} receives.
 */
public interface SimpleCallback {

	void onMessage(Serializable message);
}
