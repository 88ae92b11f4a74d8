/*
 * Holds one facility booking stored through Cupboard: its status, who booked it, its time window
 * and its approval or cancellation times. The Facility object is @Ignore'd and persisted only as
 * facilityJson. setFacilityJson stores the text without parsing it, so only the caller keeps
 * facility and facilityJson in step.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.annotation.Ignore;

public class FacilityBooking implements Serializable {

    /**
     * Boxed Long, so these times can be null, unlike the primitive facilityExtraOptionId.
     */
    private Long approvedTime;

    private String bookedBy;

    private Long cancelledTime;

    @Ignore
    private Facility facility;

    /**
     * Primitive long, so it reads 0 when unset; fxtraOptJson is a separate string that nothing
     * here derives from this id.
     */
    private long facilityExtraOptionId;

    private String facilityJson;

    /**
     * Stored as fromTime and toTime because FROM and TO are SQL keywords.
     */
    @Column("fromTime")
    private Long from;

    private String fxtraOptJson;

    private Long id;

    private String status;

    @Column("toTime")
    private Long to;

    /**
     * Cupboard's local row key, kept apart from id.
     */
    private Long _id;

    public Long getApprovedTime() {
        return approvedTime;
    }

    public String getBookedBy() {
        return bookedBy;
    }

    public Long getCancelledTime() {
        return cancelledTime;
    }

    public Facility getFacility() {
        return facility;
    }

    public long getFacilityExtraOptionId() {
        return facilityExtraOptionId;
    }

    public String getFacilityJson() {
        return facilityJson;
    }

    public Long getFrom() {
        return from;
    }

    public String getFxtraOptJson() {
        return fxtraOptJson;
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

    public void setFacility(Facility facility) {
        this.facility = facility;
    }

    public void setFacilityExtraOptionId(long facilityExtraOptionId) {
        this.facilityExtraOptionId = facilityExtraOptionId;
    }

    /**
     * Stores the text only; getFacility() keeps returning whatever setFacility last gave.
     */
    public void setFacilityJson(String facilityJson) {
        this.facilityJson = facilityJson;
    }

    public void setFrom(Long from) {
        this.from = from;
    }

    public void setFxtraOptJson(String fxtraOptJson) {
        this.fxtraOptJson = fxtraOptJson;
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
