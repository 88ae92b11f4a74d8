/*
 * Holds one day's time window for a frequent visitor, stored through Cupboard and sortable by
 * weekday. The visitor object itself is not stored; only frequentVisitorId links the row to its
 * visitor.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.annotation.Ignore;

import net.torlevia.tcc.util.DateUtils;

public class DayOfWeekFrequency implements Serializable, Comparable<DayOfWeekFrequency> {

    private String dayOfWeek;

    @Ignore
    private FrequentVisitor frequentVisitor;

    private Long frequentVisitorId;

    private Long id;

    /**
     * Stored as column fromTime, and to as toTime, because FROM and TO are SQL keywords.
     */
    @Column("fromTime")
    private Long from;

    @Column("toTime")
    private Long to;

    private boolean checked;

    /**
     * Cupboard's local row key; id is a separate field that Cupboard treats as plain data.
     */
    private Long _id;

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public FrequentVisitor getFrequentVisitor() {
        return frequentVisitor;
    }

    public Long getFrequentVisitorId() {
        return frequentVisitorId;
    }

    public Long getFrom() {
        return from;
    }

    public Long getId() {
        return id;
    }

    public int getSortOrder() {
        return DateUtils.dayOfWeekIndex(dayOfWeek);
    }

    public Long getTo() {
        return to;
    }

    public boolean isChecked() {
        return checked;
    }

    public Long get_id() {
        return _id;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setFrequentVisitor(FrequentVisitor frequentVisitor) {
        this.frequentVisitor = frequentVisitor;
    }

    public void setFrequentVisitorId(Long frequentVisitorId) {
        this.frequentVisitorId = frequentVisitorId;
    }

    public void setFrom(Long from) {
        this.from = from;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTo(Long to) {
        this.to = to;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    /**
     * Orders by DateUtils.dayOfWeekIndex of dayOfWeek and returns -1, 0 or 1. For example, sort
     * orders 2 and 5 give -1, and two entries for the same day give 0, so a sort keeps them in
     * their input order.
     */
    @Override
    public int compareTo(DayOfWeekFrequency dayOfWeekFrequency) {
        return (this.getSortOrder() == dayOfWeekFrequency.getSortOrder()) ? 0 :
                (this.getSortOrder() > dayOfWeekFrequency.getSortOrder()) ? 1 : -1;
    }
}
