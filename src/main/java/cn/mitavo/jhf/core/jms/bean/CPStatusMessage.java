/*
 * A serializable message bean that reports a counterparty's connection state and the reason for
 * it. It has setters but no getters, so its fields are read back only through Java serialization
 * and the reflection-based toString.
 */
package cn.mitavo.jhf.core.jms.bean;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Tells the FX dealing system that a counterparty connection went up or down.
 */
public class CPStatusMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private String couterPartyID;
	/**
	 * A primitive boolean, so a message whose status is never set is sent as false.
	 */
	private boolean status;
	private String reason;

	public void setCouterPartyID(String couterPartyID) {
		this.couterPartyID = couterPartyID;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	/**
	 * Prints all three fields by reflection, which means a new field also appears in the output
	 * without further code.
	 */
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
