/*
 * A mutable bean that maps one JHF_COUNTERPARTY row, keyed by counterpartyId. Its flags are held
 * as BigDecimal numbers, and the bean has no logic beyond its accessors.
 */
package cn.mitavo.jhf.core.dao.bean.main;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A counterparty bank, table JHF_COUNTERPARTY: whether it is active and whether its gateway runs.
 */
public class JhfCounterparty implements Serializable {
	private static final long serialVersionUID = 1L;

	private String counterpartyId;
	/**
	 * Stored as a number, not a boolean. Compare it with compareTo, because BigDecimal.equals
	 * treats 1 and 1.0 as different.
	 */
	private BigDecimal runingStatus;
	private BigDecimal activeFlag;
	/**
	 * The getter and setter pass the Date object itself. A caller who changes that Date later also
	 * changes this bean.
	 */
	private Date updateDate;

	public String getCounterpartyId() {
		return counterpartyId;
	}

	public void setCounterpartyId(String counterpartyId) {
		this.counterpartyId = counterpartyId;
	}

	public BigDecimal getRuningStatus() {
		return runingStatus;
	}

	public void setRuningStatus(BigDecimal runingStatus) {
		this.runingStatus = runingStatus;
	}

	public BigDecimal getActiveFlag() {
		return activeFlag;
	}

	public void setActiveFlag(BigDecimal activeFlag) {
		this.activeFlag = activeFlag;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}
}
