/*
 * Stand-in for the GS exchange client library's SpotPriceUpdate (type 203), see MessageBase: one side
 * (BUY: the price GS buys at, SELL: the price GS sells at) of a spot product, in up to four layers,
 * valid for validity ms.
 */
package com.gs.ficc.ete.exchange.generic.datatypes;

import java.util.Date;

public class SpotPriceUpdate extends MessageBase {
	private static final long serialVersionUID = 1L;

	private String productCode;
	private String side;
	private long priceID;
	private long validity;
	private boolean isTradable;
	private Date valueDate;
	private PriceObject spot1;
	private PriceObject spot2;
	private PriceObject spot3;
	private PriceObject spot4;

	public SpotPriceUpdate() {
		super(203);
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getSide() {
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}

	public long getPriceID() {
		return priceID;
	}

	public void setPriceID(long priceID) {
		this.priceID = priceID;
	}

	public long getValidity() {
		return validity;
	}

	public void setValidity(long validity) {
		this.validity = validity;
	}

	public boolean getIsTradable() {
		return isTradable;
	}

	public void setIsTradable(boolean isTradable) {
		this.isTradable = isTradable;
	}

	public Date getValueDate() {
		return valueDate;
	}

	public void setValueDate(Date valueDate) {
		this.valueDate = valueDate;
	}

	public PriceObject getSpot1() {
		return spot1;
	}

	public void setSpot1(PriceObject spot1) {
		this.spot1 = spot1;
	}

	public PriceObject getSpot2() {
		return spot2;
	}

	public void setSpot2(PriceObject spot2) {
		this.spot2 = spot2;
	}

	public PriceObject getSpot3() {
		return spot3;
	}

	public void setSpot3(PriceObject spot3) {
		this.spot3 = spot3;
	}

	public PriceObject getSpot4() {
		return spot4;
	}

	public void setSpot4(PriceObject spot4) {
		this.spot4 = spot4;
	}
}
