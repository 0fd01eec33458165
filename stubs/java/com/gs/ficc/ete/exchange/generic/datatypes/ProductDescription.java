/*
 * Stand-in for the GS exchange client library's ProductDescription, see MessageBase: a product named in
 * a SubscriptionUpdate.
 */
package com.gs.ficc.ete.exchange.generic.datatypes;

import java.io.Serializable;

public class ProductDescription implements Serializable {
	private static final long serialVersionUID = 1L;

	private String productCode;

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String toString() {
		return MessageBase.describe(this);
	}
}
