package cn.mitavo.jhf.core.bo.bean;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A tradable product: a currency pair and the largest amount one deal may have.
 */
public class ProductInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String currencyPair;
	private BigDecimal maxQuantity;

	public String getCurrencyPair() {
		return currencyPair;
	}

	public void setCurrencyPair(String currencyPair) {
		this.currencyPair = currencyPair;
	}

	public BigDecimal getMaxQuantity() {
		return maxQuantity;
	}

	public void setMaxQuantity(BigDecimal maxQuantity) {
		this.maxQuantity = maxQuantity;
	}
}
