/*
 * Stand-in for the GS exchange client library's SpotProductDescription, see MessageBase: a spot product
 * with its base currency (cross) and quantity unit.
 */
package com.gs.ficc.ete.exchange.generic.datatypes;

public class SpotProductDescription extends ProductDescription {
	private static final long serialVersionUID = 1L;

	private String cross;
	private String quantityUnit;

	public String getCross() {
		return cross;
	}

	public void setCross(String cross) {
		this.cross = cross;
	}

	public String getQuantityUnit() {
		return quantityUnit;
	}

	public void setQuantityUnit(String quantityUnit) {
		this.quantityUnit = quantityUnit;
	}
}
