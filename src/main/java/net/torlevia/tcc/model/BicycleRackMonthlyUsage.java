/*
 * Serializable holder for one rack usage total, a count of booking seconds stored as a long that
 * is 0 until set.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

public class BicycleRackMonthlyUsage implements Serializable {
	private long totalBookingSecond;

	public long getTotalBookingSecond() {
		return totalBookingSecond;
	}

	public void setTotalBookingSecond(long totalBookingSecond) {
		this.totalBookingSecond = totalBookingSecond;
	}
}
