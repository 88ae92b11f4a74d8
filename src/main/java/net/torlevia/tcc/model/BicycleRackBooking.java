/*
 * Serializable bean for one rack booking. It joins the booked BicycleRack, a BicycleClientDto with
 * lock and status details, contact and tenant details, who booked, cancelled or released it, a
 * status string and two per-month second counters. It is the element type of the entity and
 * entities fields in BicycleRackRequest. Accessors store values unchanged, and the boolean field
 * is read through isLockRelease and written through setLockRelease.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

public class BicycleRackBooking implements Serializable {

	private BicycleRack bicycleRack;
	
	private String bookedBy;
	private BicycleClientDto buzzvoxClientDto;
	private String cancelledBy;
	private String contactEmail;
	private String contactNo;
	private String contactPerson;
	private long currentBookingThisMonthTotalSecond;
	private long currentMonthTotalBookingSecond;
	/**
	 * from is a nullable Long while to is a String, so the two ends of the booking window have
	 * different types and must be converted before they can be compared.
	 */
	private Long from;
	/**
	 * id is a boxed Long, so it stays null until set, unlike the primitive ids in BicycleRack and
	 * the search criteria, which default to 0.
	 */
	private Long id;
	private boolean isLockRelease;
	private String releasedBy;
	private String status;
	private String tenantName;
	private String to;
	private String vendorBookingId;
	
	public BicycleRack getBicycleRack() {
		return bicycleRack;
	}
	public String getBookedBy() {
		return bookedBy;
	}
	public BicycleClientDto getBuzzvoxClientDto() {
		return buzzvoxClientDto;
	}
	public String getCancelledBy() {
		return cancelledBy;
	}
	public String getContactEmail() {
		return contactEmail;
	}
	public String getContactNo() {
		return contactNo;
	}
	public String getContactPerson() {
		return contactPerson;
	}
	public long getCurrentBookingThisMonthTotalSecond() {
		return currentBookingThisMonthTotalSecond;
	}
	public long getCurrentMonthTotalBookingSecond() {
		return currentMonthTotalBookingSecond;
	}
	public Long getFrom() {
		return from;
	}
	public Long getId() {
		return id;
	}
	public String getReleasedBy() {
		return releasedBy;
	}
	public String getStatus() {
		return status;
	}
	public String getTenantName() {
		return tenantName;
	}
	public String getTo() {
		return to;
	}
	public String getVendorBookingId() {
		return vendorBookingId;
	}
	/**
	 * Bean-style access names this property lockRelease, while a serializer that reads fields
	 * directly would see the field name isLockRelease.
	 */
	public boolean isLockRelease() {
		return isLockRelease;
	}
	public void setBicycleRack(BicycleRack bicycleRack) {
		this.bicycleRack = bicycleRack;
	}
	public void setBookedBy(String bookedBy) {
		this.bookedBy = bookedBy;
	}
	public void setBuzzvoxClientDto(BicycleClientDto buzzvoxClientDto) {
		this.buzzvoxClientDto = buzzvoxClientDto;
	}
	public void setCancelledBy(String cancelledBy) {
		this.cancelledBy = cancelledBy;
	}
	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}
	public void setContactNo(String contactNo) {
		this.contactNo = contactNo;
	}
	public void setContactPerson(String contactPerson) {
		this.contactPerson = contactPerson;
	}
	public void setCurrentBookingThisMonthTotalSecond(long currentBookingThisMonthTotalSecond) {
		this.currentBookingThisMonthTotalSecond = currentBookingThisMonthTotalSecond;
	}
	public void setCurrentMonthTotalBookingSecond(long currentMonthTotalBookingSecond) {
		this.currentMonthTotalBookingSecond = currentMonthTotalBookingSecond;
	}
	public void setFrom(Long from) {
		this.from = from;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setLockRelease(boolean isLockRelease) {
		this.isLockRelease = isLockRelease;
	}
	public void setReleasedBy(String releasedBy) {
		this.releasedBy = releasedBy;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setTenantName(String tenantName) {
		this.tenantName = tenantName;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public void setVendorBookingId(String vendorBookingId) {
		this.vendorBookingId = vendorBookingId;
	}

}
