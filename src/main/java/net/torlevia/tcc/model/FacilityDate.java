/*
 * Holds one date's availability and remark for a facility, ordered by date.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

public class FacilityDate implements Serializable, Comparable<FacilityDate> {

    private boolean available;

    private Long date;

    private String remarks;

    public Long getDate() {
        return date;
    }

    public String getRemarks() {
        return remarks;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }


    public void setDate(Long date) {
        this.date = date;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * Delegates to Long.compareTo, so earlier dates sort first; a null date on this or the other
     * object throws NullPointerException.
     */
    @Override
    public int compareTo(FacilityDate facilityDate) {
        return date.compareTo(facilityDate.getDate());
    }
}
