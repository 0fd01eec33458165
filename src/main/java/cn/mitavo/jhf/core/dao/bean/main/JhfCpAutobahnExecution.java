/*
 * A mutable bean for one JHF_CP_AUTOBAHN_EXECUTION row, keyed by the composite
 * JhfCpAutobahnExecutionId. It holds a near leg and a far leg, each with a side, two amounts, a
 * rate and a value date, plus point values and booking, status and audit fields. It only stores
 * values: nothing here checks that a field matches the bookingType or that a side is 1 or -1.
 */
package cn.mitavo.jhf.core.dao.bean.main;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A deal reported by a counterparty (trade capture / fetch), table JHF_CP_AUTOBAHN_EXECUTION. bookingType
 * is 1 for spot, 2 for swap and 5 for outright; sides are 1 (buy) or -1 (sell).
 */
public class JhfCpAutobahnExecution implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The composite key object. Hibernate compares keys through its equals and hashCode.
	 */
	private JhfCpAutobahnExecutionId id;
	private String currencyPair;
	/**
	 * Holds 1 or -1, the same numbers as SideEnum's values. Use compareTo rather than equals to
	 * test it, because BigDecimal.equals also compares scale, so 1 and 1.0 would differ.
	 */
	private BigDecimal nearSide;
	private BigDecimal nearLeftAmount;
	private BigDecimal nearRightAmount;
	private BigDecimal nearRate;
	/**
	 * The value date is kept as a String, not a Date. This class neither checks nor converts its
	 * format.
	 */
	private String nearValueDate;
	/**
	 * The far-leg fields repeat the near-leg fields, with their own side, amounts, rate and value
	 * date.
	 */
	private BigDecimal farSide;
	private BigDecimal farLeftAmount;
	private BigDecimal farRightAmount;
	private BigDecimal farRate;
	private String farValueDate;
	private BigDecimal swapPoints;
	private BigDecimal forwardPoints;
	/**
	 * Holds 1, 2 or 5 as described above. It is a BigDecimal, so compare it with compareTo.
	 * Nothing here rejects any other number.
	 */
	private BigDecimal bookingType;
	/**
	 * A full timestamp. executionDate below keeps the execution day separately as a String, and
	 * the two are not kept in step here.
	 */
	private Date executionDatetime;
	private String executionDate;
	private String clientReference;
	private String dealerUserId;
	/**
	 * This and the next two flags are numeric columns. This class does not limit their values.
	 */
	private BigDecimal successFlag;
	private BigDecimal writeCpexecutionFlag;
	private BigDecimal activeFlag;
	private Date inputDate;
	private Date updateDate;

	/**
	 * Returns the key object itself, not a copy. Changing its fields changes the identity of this
	 * row as Hibernate sees it.
	 */
	public JhfCpAutobahnExecutionId getId() {
		return id;
	}

	public void setId(JhfCpAutobahnExecutionId id) {
		this.id = id;
	}

	public String getCurrencyPair() {
		return currencyPair;
	}

	public void setCurrencyPair(String currencyPair) {
		this.currencyPair = currencyPair;
	}

	public BigDecimal getNearSide() {
		return nearSide;
	}

	public void setNearSide(BigDecimal nearSide) {
		this.nearSide = nearSide;
	}

	public BigDecimal getNearLeftAmount() {
		return nearLeftAmount;
	}

	public void setNearLeftAmount(BigDecimal nearLeftAmount) {
		this.nearLeftAmount = nearLeftAmount;
	}

	public BigDecimal getNearRightAmount() {
		return nearRightAmount;
	}

	public void setNearRightAmount(BigDecimal nearRightAmount) {
		this.nearRightAmount = nearRightAmount;
	}

	public BigDecimal getNearRate() {
		return nearRate;
	}

	public void setNearRate(BigDecimal nearRate) {
		this.nearRate = nearRate;
	}

	public String getNearValueDate() {
		return nearValueDate;
	}

	public void setNearValueDate(String nearValueDate) {
		this.nearValueDate = nearValueDate;
	}

	public BigDecimal getFarSide() {
		return farSide;
	}

	public void setFarSide(BigDecimal farSide) {
		this.farSide = farSide;
	}

	public BigDecimal getFarLeftAmount() {
		return farLeftAmount;
	}

	public void setFarLeftAmount(BigDecimal farLeftAmount) {
		this.farLeftAmount = farLeftAmount;
	}

	public BigDecimal getFarRightAmount() {
		return farRightAmount;
	}

	public void setFarRightAmount(BigDecimal farRightAmount) {
		this.farRightAmount = farRightAmount;
	}

	public BigDecimal getFarRate() {
		return farRate;
	}

	public void setFarRate(BigDecimal farRate) {
		this.farRate = farRate;
	}

	public String getFarValueDate() {
		return farValueDate;
	}

	public void setFarValueDate(String farValueDate) {
		this.farValueDate = farValueDate;
	}

	public BigDecimal getSwapPoints() {
		return swapPoints;
	}

	public void setSwapPoints(BigDecimal swapPoints) {
		this.swapPoints = swapPoints;
	}

	public BigDecimal getForwardPoints() {
		return forwardPoints;
	}

	public void setForwardPoints(BigDecimal forwardPoints) {
		this.forwardPoints = forwardPoints;
	}

	public BigDecimal getBookingType() {
		return bookingType;
	}

	public void setBookingType(BigDecimal bookingType) {
		this.bookingType = bookingType;
	}

	public Date getExecutionDatetime() {
		return executionDatetime;
	}

	public void setExecutionDatetime(Date executionDatetime) {
		this.executionDatetime = executionDatetime;
	}

	public String getExecutionDate() {
		return executionDate;
	}

	public void setExecutionDate(String executionDate) {
		this.executionDate = executionDate;
	}

	public String getClientReference() {
		return clientReference;
	}

	public void setClientReference(String clientReference) {
		this.clientReference = clientReference;
	}

	public String getDealerUserId() {
		return dealerUserId;
	}

	public void setDealerUserId(String dealerUserId) {
		this.dealerUserId = dealerUserId;
	}

	public BigDecimal getSuccessFlag() {
		return successFlag;
	}

	public void setSuccessFlag(BigDecimal successFlag) {
		this.successFlag = successFlag;
	}

	public BigDecimal getWriteCpexecutionFlag() {
		return writeCpexecutionFlag;
	}

	public void setWriteCpexecutionFlag(BigDecimal writeCpexecutionFlag) {
		this.writeCpexecutionFlag = writeCpexecutionFlag;
	}

	public BigDecimal getActiveFlag() {
		return activeFlag;
	}

	public void setActiveFlag(BigDecimal activeFlag) {
		this.activeFlag = activeFlag;
	}

	public Date getInputDate() {
		return inputDate;
	}

	public void setInputDate(Date inputDate) {
		this.inputDate = inputDate;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}
}
