/*
 * Outgoing new-order message. The no-arg constructor builds a 179-char buffer with the header,
 * NEW_ORDER type and CTTSProperty.ORDERAWGID, and callers then fill the body at offsets 104..178
 * through the setters. Getters read the same slots back; unlike Execution, only the order id is
 * trimmed, so price, amount and slippage keep any padding or trailing null chars.
 */
package cn.mitavo.jhf.gws.ctts.message;

import cn.mitavo.jhf.gws.ctts.common.CTTSProperty;

/**
 * 4 10 10 1 26 26 1 23 symbol start end field name ========= ======= ====== 4 0
 * 3 MessageLength 10 4 13 AspID 10 14 23 AspWorkerID 1 24 24 MessageType 26 25
 * 50 AgwMessageCode 26 51 76 AspMessageCode 1 77 77 resendFlag 23 78 100
 * SendingTime 40 104 143 OrderID 3 144 146 BaseCurrency 3 147 149
 * SettleCurrency 1 150 150 Side 12 151 162 Price 12 163 174 Amount 3 175 177
 * SlipPage 1 178 178 OrderType
 */

public class Order extends Message {
  /**
   * Total buffer size including the 4-char length field; the order type at 178 is the last slot,
   * so this is 178 plus one.
   */
  private static final int length = 179;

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
    return new String(_message, 150, 1);
  }

  public String getPrice() {
    return new String(_message, 151, 12);
  }

  public String getAmount() {
    return new String(_message, 163, 12);
  }

  public String getSlipPage() {
    return new String(_message, 175, 3);
  }

  public String getOrderType() {
    return new String(_message, 178, 1);
  }

  public void setOrderId(String orderId) {
    setFiled(104, 40, orderId);
  }

  public void setBaseCurrency(String baseCurrency) {
    setFiled(144, 3, baseCurrency);
  }

  public void setSettleCurrency(String settleCurrency) {
    setFiled(147, 3, settleCurrency);
  }

  public void setSide(String side) {
    setFiled(150, 1, side);
  }

  /**
   * The price slot is 12 chars wide; longer values lose their tail, and shorter ones leave the
   * rest of the slot unchanged.
   */
  public void setPrice(String price) {
    setFiled(151, 12, price);
  }

  public void setAmount(String amount) {
    setFiled(163, 12, amount);
  }

  public void setSlipPage(String slipPage) {
    setFiled(175, 3, slipPage);
  }

  public void setOrderType(String orderType) {
    setFiled(178, 1, orderType);
  }

  public Order() {
    super(MessageType.NEW_ORDER, CTTSProperty.ORDERAWGID, length);
  }
}
