/*
 * Heartbeat message, either built with a fresh header for sending or wrapped around received
 * chars.
 */
package cn.mitavo.jhf.gws.ctts.message;

/**
 * HeartBeat message
 */
public class HeartBeat extends Message {
  public HeartBeat(String awgid) {
    super(MessageType.HEART_BEAT, awgid);
  }

  public HeartBeat(char[] message) {
    super(message);
  }
}
