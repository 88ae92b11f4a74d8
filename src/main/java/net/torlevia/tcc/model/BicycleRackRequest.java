/*
 * Serializable envelope for rack booking data: search criteria, a single BicycleRackBooking as
 * entity, and a list of bookings as entities.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;
import java.util.List;

public class BicycleRackRequest implements Serializable {

	private BicycleRackBookingSearchCriteria bicycleRackBookingSearchCriteria;
	/**
	 * setEntities keeps the list reference and getEntities returns that same list, so changes made
	 * through either side are seen by both.
	 */
	private List<BicycleRackBooking> entities;
	private BicycleRackBooking entity;
	
	public BicycleRackBookingSearchCriteria getBicycleRackBookingSearchCriteria() {
		return bicycleRackBookingSearchCriteria;
	}
	public List<BicycleRackBooking> getEntities() {
		return entities;
	}
	public BicycleRackBooking getEntity() {
		return entity;
	}
	public void setBicycleRackBookingSearchCriteria(BicycleRackBookingSearchCriteria bicycleRackBookingSearchCriteria) {
		this.bicycleRackBookingSearchCriteria = bicycleRackBookingSearchCriteria;
	}
	public void setEntities(List<BicycleRackBooking> entities) {
		this.entities = entities;
	}
	public void setEntity(BicycleRackBooking entity) {
		this.entity = entity;
	}	
	
	
}
