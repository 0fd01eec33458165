/*
 * A serializable bean for one counterparty spot rate that holds separate ask and bid band lists.
 * Bands are added one at a time through the overloaded set methods and read back by index.
 * toGrossString gives a compact one-line form, while toString lists every field by reflection.
 */
package cn.mitavo.jhf.core.jms.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A counterparty spot rate with its ask and bid bands, published on the gateway rate topics.
 */
public class CpSpotRateInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String counterPartyId;
	private String currencyPair;
	private String fxPriceId;
	private Date messageTime;
	/**
	 * A primitive boolean, so it is false until it is set.
	 */
	private boolean usualable;
	/**
	 * Both lists start empty, so single bands can be appended without first calling a list setter.
	 */
	private List<RateBandInfo> askBandInfoList = new ArrayList<RateBandInfo>();
	private List<RateBandInfo> bidBandInfoList = new ArrayList<RateBandInfo>();

	public String getCounterPartyId() {
		return counterPartyId;
	}

	public void setCounterPartyId(String counterPartyId) {
		this.counterPartyId = counterPartyId;
	}

	public String getCurrencyPair() {
		return currencyPair;
	}

	public void setCurrencyPair(String currencyPair) {
		this.currencyPair = currencyPair;
	}

	public String getFxPriceId() {
		return fxPriceId;
	}

	public void setFxPriceId(String fxPriceId) {
		this.fxPriceId = fxPriceId;
	}

	public Date getMessageTime() {
		return messageTime;
	}

	public void setMessageTime(Date messageTime) {
		this.messageTime = messageTime;
	}

	public boolean isUsualable() {
		return usualable;
	}

	public void setUsualable(boolean usualable) {
		this.usualable = usualable;
	}

	public List<RateBandInfo> getAskBandInfoList() {
		return askBandInfoList;
	}

	/**
	 * Puts the caller's own list object in place. Later single-band appends then go into that
	 * list.
	 */
	public void setAskBandInfoList(List<RateBandInfo> askBandInfoList) {
		this.askBandInfoList = askBandInfoList;
	}

	public List<RateBandInfo> getBidBandInfoList() {
		return bidBandInfoList;
	}

	public void setBidBandInfoList(List<RateBandInfo> bidBandInfoList) {
		this.bidBandInfoList = bidBandInfoList;
	}

	/** Appends one band. */
	public void setAskBandInfoList(RateBandInfo band) {
		askBandInfoList.add(band);
	}

	/** Appends one band. */
	public void setBidBandInfoList(RateBandInfo band) {
		bidBandInfoList.add(band);
	}

	/**
	 * The index is not checked, so a missing band throws IndexOutOfBoundsException.
	 */
	public RateBandInfo getAskBandInfo(int i) {
		return askBandInfoList.get(i);
	}

	public RateBandInfo getBidBandInfo(int i) {
		return bidBandInfoList.get(i);
	}

	/** One line with the rate and every ask and bid band. */
	public String toGrossString() {
		// Null fields print as "null", and the time prints through Date.toString. For example, ask
		// bands A and B and bid band C give "... ask=A B bid=C", because trim removes the space
		// left after the last band.
		StringBuilder sb = new StringBuilder();
		sb.append(counterPartyId).append(' ').append(currencyPair).append(" id=").append(fxPriceId)
				.append(" time=").append(messageTime).append(" usualable=").append(usualable).append(" ask=");
		for (RateBandInfo band : askBandInfoList)
			sb.append(band.toGrossString()).append(' ');
		sb.append("bid=");
		for (RateBandInfo band : bidBandInfoList)
			sb.append(band.toGrossString()).append(' ');
		return sb.toString().trim();
	}

	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
