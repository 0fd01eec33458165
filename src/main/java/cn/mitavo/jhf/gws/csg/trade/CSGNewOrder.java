/*
 * Plain mutable holder for the fields of one new CSG order. It has no validation or defaults, so
 * every field is null until set. toString prints the pair as ccy1/ccy2 followed by the other
 * fields, except clientSlippage.
 */
package cn.mitavo.jhf.gws.csg.trade;

import java.math.BigDecimal;

/**
 * CSG新规订单: the parameters of PSTClientContext.requestLIBOrder (dates yyyy-MM-dd, trade "2" buy,
 * "1" sell).
 */
public class CSGNewOrder {
	private String ccy1;
	private String ccy2;
	/**
	 * The rate and amounts are BigDecimal, so no binary rounding is added before they are passed
	 * on.
	 */
	private BigDecimal rate;
	private BigDecimal amount1;
	private BigDecimal amount2;
	private String trade;
	private String tradeDate;
	private String valueDate;
	private String user;
	private String orderRef;
	/**
	 * Carried with the order but left out of toString.
	 */
	private BigDecimal clientSlippage;

	public String getCcy1() {
		return ccy1;
	}

	public void setCcy1(String ccy1) {
		this.ccy1 = ccy1;
	}

	public String getCcy2() {
		return ccy2;
	}

	public void setCcy2(String ccy2) {
		this.ccy2 = ccy2;
	}

	public BigDecimal getRate() {
		return rate;
	}

	public void setRate(BigDecimal rate) {
		this.rate = rate;
	}

	public BigDecimal getAmount1() {
		return amount1;
	}

	public void setAmount1(BigDecimal amount1) {
		this.amount1 = amount1;
	}

	public BigDecimal getAmount2() {
		return amount2;
	}

	public void setAmount2(BigDecimal amount2) {
		this.amount2 = amount2;
	}

	public String getTrade() {
		return trade;
	}

	public void setTrade(String trade) {
		this.trade = trade;
	}

	public String getTradeDate() {
		return tradeDate;
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public String getValueDate() {
		return valueDate;
	}

	public void setValueDate(String valueDate) {
		this.valueDate = valueDate;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getOrderRef() {
		return orderRef;
	}

	public void setOrderRef(String orderRef) {
		this.orderRef = orderRef;
	}

	public BigDecimal getClientSlippage() {
		return clientSlippage;
	}

	public void setClientSlippage(BigDecimal clientSlippage) {
		this.clientSlippage = clientSlippage;
	}

	/**
	 * Unset fields print as "null", for example "CSGNewOrder[null/null trade=null ...]".
	 */
	public String toString() {
		return "CSGNewOrder[" + ccy1 + "/" + ccy2 + " trade=" + trade + " rate=" + rate + " amount1=" + amount1
				+ " amount2=" + amount2 + " tradeDate=" + tradeDate + " valueDate=" + valueDate + " user=" + user
				+ " orderRef=" + orderRef + "]";
	}
}
