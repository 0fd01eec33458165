/*
 * Outgoing resend request: a 157-char buffer with the RESEND type and the order AGW id. Its
 * setters fill start and end sequence numbers of 26 chars each at 104 and 130 and a one-char
 * message type at 156.
 */
package cn.mitavo.jhf.gws.ctts.message;

import cn.mitavo.jhf.gws.ctts.common.CTTSProperty;

/**
 * 4 10 10 1 26 26 1 23 symbol start end field name ========= ======= ======  4 0
 * 3 MessageLength 10 4 13 AspID 10 14 23 AspWorkerID 1 24 24 MessageType 26 25
 * 50 AgwMessageCode 26 51 76 AspMessageCode 1 77 77 resendFlag 23 78 100
 * SendingTime 26 104 129 ResendStartSequenceNumber 26 130 155
 * ResendEndSequenceNumber 1 156 156 ResendMessageType
 */

public class Resend extends Message {
  /**
   * The last field sits at 156, so the buffer is 157 chars.
   */
  private static final int length = 157;

  public Resend() {
    super(MessageType.RESEND, CTTSProperty.ORDERAWGID, length);
  }

  public void setResendStartSeq(String resendStartSequence) {
    setFiled(104, 26, resendStartSequence);
  }

  public void setResendEndSeq(String resendEndSequence) {
    setFiled(130, 26, resendEndSequence);
  }

  public void setResendMsgeType(String resendMessageType) {
    setFiled(156, 1, resendMessageType);
  }
}
