package cn.mitavo.jhf.gws.dkib.util;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;

import java.io.Serializable;

/**
 * One entry of the XML log: the key (cover id) of a pending spot deal, its state (PUT, REPLACE or
 * REMOVE) and the trade request.
 */
public class XMLLogBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;

	private String stat;

	private GwCpTradeRequestInfo bean;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getStat() {
		return stat;
	}

	public void setStat(String stat) {
		this.stat = stat;
	}

	public GwCpTradeRequestInfo getBean() {
		return bean;
	}

	public void setBean(GwCpTradeRequestInfo bean) {
		this.bean = bean;
	}
}
