/*
 * Serializable bean for a booking: nullable Long times for from, to, approval and cancellation,
 * the booker's name and a status string. Every field is a boxed type or a String, so anything not
 * set stays null.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

public class Booking implements Serializable {

    /**
     * _id and id are separate identifiers, each with its own accessor pair, and setting one leaves
     * the other unchanged.
     */
    private Long _id;
    private Long approvedTime;
    private String bookedBy;
    private Long cancelledTime;
    private Long from;
    private Long id;
    /**
     * status is a free String; this class does not use the BookingStatus enum.
     */
    private String status;
    private Long to;

    public Long getApprovedTime() {
        return approvedTime;
    }

    public String getBookedBy() {
        return bookedBy;
    }

    public Long getCancelledTime() {
        return cancelledTime;
    }

    public Long getFrom() {
        return from;
    }

    public Long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public Long getTo() {
        return to;
    }

    public Long get_id() {
        return _id;
    }

    public void setApprovedTime(Long approvedTime) {
        this.approvedTime = approvedTime;
    }

    public void setBookedBy(String bookedBy) {
        this.bookedBy = bookedBy;
    }

    public void setCancelledTime(Long cancelledTime) {
        this.cancelledTime = cancelledTime;
    }

    public void setFrom(Long from) {
        this.from = from;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTo(Long to) {
        this.to = to;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }
}
