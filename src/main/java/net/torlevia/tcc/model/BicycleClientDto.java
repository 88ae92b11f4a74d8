/*
 * Serializable bean holding eight values that go with a rack booking: account and booking numbers,
 * a lock identifier, an auth secret, a MAC string, and status and message text. Each getter and
 * setter stores or returns the value as given, with no checks. BicycleRackBooking carries one
 * instance in its buzzvoxClientDto field.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

public class BicycleClientDto implements Serializable {

	/**
	 * Both long ids are 0 until set, so an unset id cannot be told apart from an explicit 0.
	 */
	private long accountId;
	private String authSecret;
	private String bicycleLockId;
	private long bookingId;
	private String bookingStatus;
	private String mac;
	private String message;
	private String releaseStatus;
	
	public long getAccountId() {
		return accountId;
	}
	public String getAuthSecret() {
		return authSecret;
	}
	public String getBicycleLockId() {
		return bicycleLockId;
	}
	public long getBookingId() {
		return bookingId;
	}
	public String getBookingStatus() {
		return bookingStatus;
	}
	public String getMac() {
		return mac;
	}
	public String getMessage() {
		return message;
	}
	public String getReleaseStatus() {
		return releaseStatus;
	}
	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}
	public void setAuthSecret(String authSecret) {
		this.authSecret = authSecret;
	}
	public void setBicycleLockId(String bicycleLockId) {
		this.bicycleLockId = bicycleLockId;
	}
	public void setBookingId(long bookingId) {
		this.bookingId = bookingId;
	}
	public void setBookingStatus(String bookingStatus) {
		this.bookingStatus = bookingStatus;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setReleaseStatus(String releaseStatus) {
		this.releaseStatus = releaseStatus;
	}
}
