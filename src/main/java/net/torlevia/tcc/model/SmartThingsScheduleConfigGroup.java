package net.torlevia.tcc.model;

import java.io.Serializable;

/**
 * The schedules of one device for one day of the week, switched on or off as a whole. Groups
 * sort by sortOrder, which the screens set from dayOfWeek before sorting.
 */
public class SmartThingsScheduleConfigGroup implements Serializable, Comparable<SmartThingsScheduleConfigGroup> {

    private String dayOfWeek;

    private boolean enabled;

    private Long id;

    private int sortOrder;

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public Long getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compareTo(SmartThingsScheduleConfigGroup other) {
        return Integer.compare(sortOrder, other.sortOrder);
    }
}
