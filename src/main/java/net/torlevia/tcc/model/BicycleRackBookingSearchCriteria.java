/*
 * Serializable bean of filters for finding rack bookings. It holds rack id, number and vendor id,
 * who booked, a booking date range, a booking id, rack and booking status, a tenant user id, and a
 * sort property with an int sort order. It travels inside BicycleRackRequest and applies no
 * filtering itself; every value is stored as given.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

public class BicycleRackBookingSearchCriteria implements Serializable {

	private String bicycleRackId;
	private String bicycleRackNo;
	private String bicycleRackVendorId;
	private String bookedBy;
	/**
	 * The date bounds are primitive longs, so an unset bound reads as 0 and cannot be told apart
	 * from an explicit 0.
	 */
	private long bookingDateEnd;
	private long bookingDateStart;
	private long id;
	private String rackStatus;
	/**
	 * sortOrder is a plain int with no range check here; callers decide which values it takes.
	 */
	private int sortOrder;
	private String sortProperty;
	private String status;
	private String tenantUserId;
	
	public String getBicycleRackId() {
		return bicycleRackId;
	}
	public String getBicycleRackNo() {
		return bicycleRackNo;
	}
	public String getBicycleRackVendorId() {
		return bicycleRackVendorId;
	}
	public String getBookedBy() {
		return bookedBy;
	}
	public long getBookingDateEnd() {
		return bookingDateEnd;
	}
	public long getBookingDateStart() {
		return bookingDateStart;
	}
	public long getId() {
		return id;
	}
	public String getRackStatus() {
		return rackStatus;
	}
	public int getSortOrder() {
		return sortOrder;
	}
	public String getSortProperty() {
		return sortProperty;
	}
	public String getStatus() {
		return status;
	}
	public String getTenantUserId() {
		return tenantUserId;
	}
	public void setBicycleRackId(String bicycleRackId) {
		this.bicycleRackId = bicycleRackId;
	}
	public void setBicycleRackNo(String bicycleRackNo) {
		this.bicycleRackNo = bicycleRackNo;
	}
	public void setBicycleRackVendorId(String bicycleRackVendorId) {
		this.bicycleRackVendorId = bicycleRackVendorId;
	}
	public void setBookedBy(String bookedBy) {
		this.bookedBy = bookedBy;
	}
	public void setBookingDateEnd(long bookingDateEnd) {
		this.bookingDateEnd = bookingDateEnd;
	}
	public void setBookingDateStart(long bookingDateStart) {
		this.bookingDateStart = bookingDateStart;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setRackStatus(String rackStatus) {
		this.rackStatus = rackStatus;
	}
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
	public void setSortProperty(String sortProperty) {
		this.sortProperty = sortProperty;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setTenantUserId(String tenantUserId) {
		this.tenantUserId = tenantUserId;
	}
}
