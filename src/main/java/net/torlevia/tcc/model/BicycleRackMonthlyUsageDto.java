/*
 * Serializable wrapper carrying one BicycleRackMonthlyUsage in its entity field, which is null
 * until set.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

public class BicycleRackMonthlyUsageDto implements Serializable {
	private BicycleRackMonthlyUsage entity;

	public BicycleRackMonthlyUsage getEntity() {
		return entity;
	}

	public void setEntity(BicycleRackMonthlyUsage entity) {
		this.entity = entity;
	}
}
