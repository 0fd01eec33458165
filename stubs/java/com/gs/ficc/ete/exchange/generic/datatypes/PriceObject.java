/*
 * Stand-in for the GS exchange client library's PriceObject, see MessageBase: one layer of a
 * SpotPriceUpdate, a price good for a quantity.
 */
package com.gs.ficc.ete.exchange.generic.datatypes;

import java.io.Serializable;

public class PriceObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private double price;
	private double quantity;

	public PriceObject(double price, double quantity) {
		this.price = price;
		this.quantity = quantity;
	}

	public double getPrice() {
		return price;
	}

	public double getQuantity() {
		return quantity;
	}

	public String toString() {
		return quantity + "@" + price;
	}
}
