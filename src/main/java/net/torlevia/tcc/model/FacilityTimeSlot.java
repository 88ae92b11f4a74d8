/*
 * Holds one bookable time slot of a facility, with its availability, remark and configuration id,
 * and renders itself as a from-to time range.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;
import java.util.Date;

import net.torlevia.tcc.util.DateUtils;

public class FacilityTimeSlot implements Serializable {

    /**
     * Boxed Boolean, so availability can be null as well as true or false; unboxing a null throws.
     */
    private Boolean available;

    private Long from;

    private String remarks;

    private Long timeSlotConfigId;

    private Long to;

    public Boolean getAvailable() {
        return available;
    }

    public Long getFrom() {
        return from;
    }

    public String getRemarks() {
        return remarks;
    }

    public Long getTimeSlotConfigId() {
        return timeSlotConfigId;
    }

    public Long getTo() {
        return to;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }

    public void setFrom(Long from) {
        this.from = from;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setTimeSlotConfigId(Long timeSlotConfigId) {
        this.timeSlotConfigId = timeSlotConfigId;
    }

    public void setTo(Long to) {
        this.to = to;
    }

    /**
     * Formats each time with DateUtils using hh:mm a and joins them with " - ". new Date unboxes
     * from and to, so if either is null this throws NullPointerException.
     */
    @Override
    public String toString() {
        return DateUtils.format(new Date(from), "hh:mm a") + " - " +
                DateUtils.format(new Date(to), "hh:mm a");
    }
}
