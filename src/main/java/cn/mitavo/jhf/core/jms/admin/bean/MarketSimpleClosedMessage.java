package cn.mitavo.jhf.core.jms.admin.bean;

/**
 * Admin message of the FX dealing system: a simple close, which is a kind of market close.
 */
public class MarketSimpleClosedMessage extends MarketClosedMessage {
	private static final long serialVersionUID = 1L;
}
