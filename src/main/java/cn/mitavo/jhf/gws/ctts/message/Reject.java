/*
 * Received reject message whose only body field is a 4-char reason at offset 104, trimmed.
 */
package cn.mitavo.jhf.gws.ctts.message;

/**
 * 4 10(4)  10(14)  1(24) 26(25)  26(51) 1(77)  23(78) 4(104)
 */
public class Reject extends Message {
  public Reject(char[] message)
  {
    super(message);
  }

  public String getReason(){
    return new String(_message, 104, 4).trim();
  }
}
