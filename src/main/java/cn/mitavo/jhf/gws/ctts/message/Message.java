/*
 * Base for fixed-width text messages held in a char array. A 104-char header holds the length, ASP
 * id, AGW id, type char, two 26-char codes, a resend flag and the sending time, and subclasses add
 * body fields from offset 104. Sending constructors allocate the array and fill the length, ids,
 * type, next AspMsgCode and current time. Receiving constructors only wrap the given array. Every
 * setter goes through setFiled, and getters slice the array directly.
 */
package cn.mitavo.jhf.gws.ctts.message;

import cn.mitavo.jhf.gws.common.util.DateFormat;
import cn.mitavo.jhf.gws.ctts.common.CTTSProperty;

import java.text.ParseException;
import java.util.Date;

public class Message {
  protected static DateFormat inputDateFormat = new DateFormat(
      "yyyy/MM/dd HH:mm:ss.SSS", CTTSProperty.TIME_ZONE);
  protected static DateFormat outputDateFormat = new DateFormat(
      "yyyy/MM/dd HH:mm:ss.SSS000", CTTSProperty.TIME_ZONE);

  protected char[] _message = null;

  public Message(char[] message) {
    _message = message;
  }

  public Message(char msgType, String awgId) {
    // 100 chars after the header's 4-char length field; the length field stores 100, the size that
    // follows it.
    _message = new char[100 + 4];
    setMessageLength(Integer.toString(100));
    setAspId(CTTSProperty.ASPID);
    setAgwId(awgId);
    setMsgType(msgType);
    setAspMsgCode(AspMsgCode.get());
    setSendingTime(new Date());
  }

  public Message(char msgType, String awgId, int length) {
    _message = new char[length];
    // The length field excludes its own 4 chars, e.g. Order's 179-char buffer records 175.
    setMessageLength(Integer.toString(length - 4));
    setAspId(CTTSProperty.ASPID);
    setAgwId(awgId);
    setMsgType(msgType);
    setAspMsgCode(AspMsgCode.get());
    setSendingTime(new Date());
  }

  public void setMessageLength(String messageLength) {
    setFiled(0, 4, messageLength);
  }

  /**
     * @param aspId String
     */
    public void setAspId(String aspId) {
      setFiled(4, 10, aspId);
    }

    public void setAgwId(String agwId) {
      setFiled(14, 10, agwId);
    }

    public void setMsgType(char type) {
      _message[24] = type;
    }

    public void setAgwMsgCode(String agwMsgCode) {
      setFiled(25, 26, agwMsgCode);
    }

    public void setAspMsgCode(String agwMsgCode) {
      setFiled(51, 26, agwMsgCode);
    }

    public String getAgwId() {
      return new String(_message, 14, 10);
    }

    public void setSendingTime(Date dateTime) {
      // The output pattern adds three literal zeros, giving 26 chars that fill 78..103;
      // getSendingTime parses only the first 23.
      setFiled(78, 26, outputDateFormat.format(dateTime));
    }

    public String getAgwMsgCode() {
      return new String(_message, 25, 26);
    }

    public String getAspId() {
      return new String(_message, 4, 10);
    }

    public String getAspMsgCode() {
      return new String(_message, 51, 26);
    }

    public String getMessageLength() {
      return new String(_message, 0, 4);
    }

    public char getMsgType() {
      return _message[24];
    }

    public static char getMsgType(char[] message) {
      return message[24];
    }

    public String getResendFlag() {
      return new String(_message, 77, 1);
    }

    public Date getSendingTime() throws ParseException {
      return inputDateFormat.parse(new String(_message, 78, 23).trim());
    }

    @Override
    public String toString() {
      return String.valueOf(_message);
    }

    public String string() {
      return String.valueOf(_message);
    }

    /**
     * Copies at most the field width and truncates longer values. Shorter values leave the rest of
     * the field untouched, which is the null char in a freshly allocated array. A null value
     * throws NullPointerException.
     */
    protected void setFiled(int startPoint, int lastIndex, String value) {
      if (lastIndex > value.length()) {
        lastIndex = value.length();
      }

      /**@todo getChars is may loss information*/
      value.getChars(0, lastIndex, _message, startPoint);
    }

    public static void main(String[] args) {
    }
}
