/*
 * One-character type codes written at offset 24 by Message.setMsgType and read back by getMsgType;
 * each constant is a distinct char, so a type char identifies one kind.
 */
package cn.mitavo.jhf.gws.ctts.message;

public class MessageType {

	public static final char LOGON        = 'l';

	public static final char LOGOUT       = 't';

	public static final char OPEN         = 'o';
	
	public static final char CLOSE        = 'c';
	
	public static final char HEART_BEAT   = 'h';
	
	public static final char REJECT       = 'r';
	
	public static final char RESEND       = 's';
	
	public static final char NEW_ORDER    = 'n';

	public static final char EXCUTION     = 'e';
	
	public static final char ORDERREJECT  = 'x';
	
	//price
	public static final char PRICE = 'p';
}
