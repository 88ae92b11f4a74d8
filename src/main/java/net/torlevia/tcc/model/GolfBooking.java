/*
 * Holds one golf booking: its from and to times, when it was approved or cancelled, who booked it
 * and its status text, exposed through getters and setters with no checks.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

public class GolfBooking implements Serializable {

    /**
     * _id and id are independent fields; nothing here copies one to the other or checks that from
     * comes before to.
     */
    private Long _id;
    private Long id;
    private Long from;
    private Long to;
    /**
     * Boxed Long, so each time can be null when unset, and callers must check before unboxing.
     */
    private Long approvedTime;
    private Long cancelledTime;
    private String bookedBy;
    private String status;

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
