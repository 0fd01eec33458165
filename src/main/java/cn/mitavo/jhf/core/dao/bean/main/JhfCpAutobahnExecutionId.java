/*
 * A composite key of two strings, with value-based equals and hashCode so that two key objects
 * with the same ids count as the same row.
 */
package cn.mitavo.jhf.core.dao.bean.main;

import java.io.Serializable;

/**
 * Key of JhfCpAutobahnExecution: the counterparty's confirmation id and the counterparty id.
 */
public class JhfCpAutobahnExecutionId implements Serializable {
	private static final long serialVersionUID = 1L;

	private String cpConfirmId;
	private String counterpartyId;

	public String getCpConfirmId() {
		return cpConfirmId;
	}

	public void setCpConfirmId(String cpConfirmId) {
		this.cpConfirmId = cpConfirmId;
	}

	public String getCounterpartyId() {
		return counterpartyId;
	}

	public void setCounterpartyId(String counterpartyId) {
		this.counterpartyId = counterpartyId;
	}

	/**
	 * Uses instanceof, so a subclass instance with the same two ids also counts as equal, and null
	 * gives false.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof JhfCpAutobahnExecutionId)) {
			return false;
		}
		JhfCpAutobahnExecutionId other = (JhfCpAutobahnExecutionId) o;
		return eq(cpConfirmId, other.cpConfirmId) && eq(counterpartyId, other.counterpartyId);
	}

	/**
	 * Two nulls count as equal; null and a non-null value do not.
	 */
	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Combines the two hashes as 31 times the first plus the second, with a null field counting as
	 * 0. For example, a key with both fields null hashes to 0, and any two equal keys give the
	 * same hash.
	 */
	public int hashCode() {
		return 31 * (cpConfirmId == null ? 0 : cpConfirmId.hashCode())
				+ (counterpartyId == null ? 0 : counterpartyId.hashCode());
	}
}
