/*
 * Stand-in for the GS exchange client library's TradeRequest (type 208), see MessageBase: the client
 * deals on one layer of a SpotPriceUpdate (side as in the update: BUY, GS buys; SELL, GS sells).
 */
package com.gs.ficc.ete.exchange.generic.datatypes;

public class TradeRequest extends MessageBase {
	private static final long serialVersionUID = 1L;

	private long priceID;
	private String tradeID;
	private int layerID;
	private double quantity;
	private double price;
	private String side;
	private String productCode;

	public TradeRequest() {
		super(208);
	}

	public long getPriceID() {
		return priceID;
	}

	public void setPriceID(long priceID) {
		this.priceID = priceID;
	}

	public String getTradeID() {
		return tradeID;
	}

	public void setTradeID(String tradeID) {
		this.tradeID = tradeID;
	}

	public int getLayerID() {
		return layerID;
	}

	public void setLayerID(int layerID) {
		this.layerID = layerID;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getSide() {
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
}
