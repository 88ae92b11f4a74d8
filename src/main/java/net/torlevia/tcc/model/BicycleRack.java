/*
 * Serializable bean describing one bicycle rack. It holds identity fields (id, rack number, name,
 * vendor and the vendor's own rack id), a MAC address, a status string, a created date held as a
 * long, and two running totals. Getters and setters store values as given with no validation.
 * BicycleRackBooking refers to a rack through its bicycleRack field.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

public class BicycleRack implements Serializable {
	
	private long createdDate;
	private long id;
	private String macAddress;
	private String name;
	private String rackNo;
	private String status;
	/**
	 * Both totals are doubles, unlike the long second counters on BicycleRackBooking, so they can
	 * hold fractional values.
	 */
	private double totalHourBooked;
	private double totalUserBooked;
	private String vendor;
	private String vendorRackId;
	
	public long getCreatedDate() {
		return createdDate;
	}
	public long getId() {
		return id;
	}
	public String getMacAddress() {
		return macAddress;
	}
	public String getName() {
		return name;
	}
	public String getRackNo() {
		return rackNo;
	}
	public String getStatus() {
		return status;
	}
	public double getTotalHourBooked() {
		return totalHourBooked;
	}
	public double getTotalUserBooked() {
		return totalUserBooked;
	}
	public String getVendor() {
		return vendor;
	}
	public String getVendorRackId() {
		return vendorRackId;
	}
	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setRackNo(String rackNo) {
		this.rackNo = rackNo;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setTotalHourBooked(double totalHourBooked) {
		this.totalHourBooked = totalHourBooked;
	}
	public void setTotalUserBooked(double totalUserBooked) {
		this.totalUserBooked = totalUserBooked;
	}
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	public void setVendorRackId(String vendorRackId) {
		this.vendorRackId = vendorRackId;
	}
}
