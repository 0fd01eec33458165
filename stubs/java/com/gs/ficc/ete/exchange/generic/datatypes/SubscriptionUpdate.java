/*
 * Stand-in for the GS exchange client library's SubscriptionUpdate (type 204), see MessageBase: the
 * client adds ("ADD"), removes ("REMOVE") or changes ("CHANGE") the products it is priced in.
 */
package com.gs.ficc.ete.exchange.generic.datatypes;

public class SubscriptionUpdate extends MessageBase {
	private static final long serialVersionUID = 1L;

	private ProductDescription[] productList;
	private String action;

	public SubscriptionUpdate() {
		super(204);
	}

	public ProductDescription[] getProductList() {
		return productList;
	}

	public void setProductList(ProductDescription[] productList) {
		this.productList = productList;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
