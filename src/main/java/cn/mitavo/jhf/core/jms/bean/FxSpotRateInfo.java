/*
 * Holds one currency pair's spot quote as a serializable value object: a price id, ask and bid
 * rates and two flags, each set and read through plain accessors that check nothing.
 */
package cn.mitavo.jhf.core.jms.bean;

import java.io.Serializable;
import java.math.BigDecimal;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A spot rate of the FX dealing system (an entry of FxSpotRateInfoMap).
 */
public class FxSpotRateInfo implements Serializable {
	/**
	 * Fixed at 1, so serialized forms stay compatible while fields are only added or removed;
	 * changing a field's type still breaks reading old serialized data.
	 */
	private static final long serialVersionUID = 1L;

	private String currencyPair;
	private String priceId;
	private BigDecimal askRate;
	private BigDecimal bidRate;
	private boolean tradableFlag;
	private boolean usualable;

	public String getCurrencyPair() {
		return currencyPair;
	}

	public void setCurrencyPair(String currencyPair) {
		this.currencyPair = currencyPair;
	}

	public String getPriceId() {
		return priceId;
	}

	public void setPriceId(String priceId) {
		this.priceId = priceId;
	}

	public BigDecimal getAskRate() {
		return askRate;
	}

	public void setAskRate(BigDecimal askRate) {
		this.askRate = askRate;
	}

	public BigDecimal getBidRate() {
		return bidRate;
	}

	public void setBidRate(BigDecimal bidRate) {
		this.bidRate = bidRate;
	}

	public boolean isTradableFlag() {
		return tradableFlag;
	}

	public void setTradableFlag(boolean tradableFlag) {
		this.tradableFlag = tradableFlag;
	}

	public boolean isUsualable() {
		return usualable;
	}

	public void setUsualable(boolean usualable) {
		this.usualable = usualable;
	}

	public String toString() {
		// Lists every instance field by reflection as
		// FxSpotRateInfo[currencyPair=...,askRate=...]; static fields such as serialVersionUID are
		// left out, and new fields appear without editing this.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
