package cn.mitavo.jhf.gws.ctts.message;

/**
 * Logon, Logout file format:
 *
 * 4 10 10 1 26 26 1 23 numbers start end field name ========= ======= ======
 * 4 0 3 MessageLength 10 4 13 AspID 10 14 23 AspWorkerID 1 24 24 MessageType 26
 * 25 50 AgwMessageCode 26 51 76 AspMessageCode 1 77 77 resendFlag 23 78 100
 * SendingTime
 */

public class Logon extends Message {

  /**
   * An outgoing logon is header only: 104 chars with the length field "100".
   */
  public Logon(String awgid) {
    super(MessageType.LOGON, awgid);
  }
  
  /**
   * Wraps a received buffer without copying it.
   */
  public Logon(char[] message){
	    super(message);
	  }
}
