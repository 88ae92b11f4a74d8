/*
 * Lists three booking states: pending, approved and cancelled.
 */
package net.torlevia.tcc.model;

public enum BookingStatus {

    PENDING,
    APPROVED,
    CANCELLED,
}
