/*
 * Read-only view over a received price message, slicing the id, both currencies, bid, ask and a
 * trade flag out of offsets 104..164.
 */
package cn.mitavo.jhf.gws.ctts.message;

/**
* 4 10(4)  10(14)  1(24)  26(25)  26(51)  1(77)  23(78)
* 30(104)  3(134) 3(137)  12(140) 12(152) 1(164)
*/

public class Price extends Message {
  
  
  public Price(char[] message) {
    super(message);
  }

  public String getPriceId() {
    return new String(_message, 104, 30).trim();
  }

  public String getBaseCurrency() {
    return new String(_message, 134, 3);
  }

  public String getSettleCurrency() {
    return new String(_message, 137, 3);
  }
  
  public String getBid() { 
	return new String(_message, 140, 12).trim();
  }
  
  public String getAsk() { 
	return new String(_message, 152, 12).trim();
  }

  public String getCanTradeFlag() {
    return new String(_message, 164, 1);
  }

  
  /**
   * Joins the two 3-char currency slots with a slash, e.g. USD and JPY give "USD/JPY"; neither
   * part is trimmed.
   */
  public String getCurrencyPair() {
	StringBuffer s = new StringBuffer(getBaseCurrency())
	                   .append("/")
	                   .append(getSettleCurrency());
    return s.toString();
  }
  
}
