package cn.mitavo.jhf.core.util.stop;

/**
 * Called by StopControl when a stop command for its process arrives.
 */
public interface StopCallback {

	public void stop();
}
