/*
 * Read-only view over a received execution message. Each getter slices a fixed offset and width
 * out of the wrapped char array, and the id and numeric fields are trimmed of padding.
 */
package cn.mitavo.jhf.gws.ctts.message;

import java.text.ParseException;
import java.util.Date;

public class Execution extends Message {
  public Execution(char[] message)    {
    super(message);
  }

  public String getOrderId() {
	return new String(_message, 104, 40).trim();
  }

  public String getBaseCurrency() {
	return new String(_message, 144, 3);
  }
  
  public String getSettleCurrency() {
	return new String(_message, 147, 3);  
  }
  
  public String getSide() {
	return new String( _message, 150,  1  );
  }
  
  public String getPrice() { 
	return new String(_message, 151, 12).trim();
  }
  
  public String getAmount() { 
	return new String(_message, 163, 12).trim();
  }
  
  
  public String getSlipPage() {
	return new String(_message, 175, 3).trim();
  }
  
  public String getOrderType( ) { 
	return new String(_message, 178,  1);
  }
  
  
  public String getExecutionPrice( ) {
	return new String( _message, 179, 12).trim();
  }
        
  
  public String getExecutionAmount() {
	return new String( _message, 191, 12).trim();
  }
  
  
  public String getExecutionCode() {
	return new String(_message, 203, 11).trim();
  }
  
  /**
   * Parses the 23 characters at 214..236 with the input pattern yyyy/MM/dd HH:mm:ss.SSS; text that
   * does not match throws ParseException.
   */
  public Date getExecutionTime() throws ParseException {
	return  inputDateFormat.parse(new String(_message, 214, 23));
  }
  
  public String getSettleDate( ) {
	  return new String(_message, 240,  8);
  }
  
  /**
   * Reads 248..251, so the array must hold at least 252 chars or this throws
   * StringIndexOutOfBoundsException.
   */
  public String getReasonCode( ) {
	  return new String(_message, 248, 4);
  }
}
