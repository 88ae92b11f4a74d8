package net.torlevia.tcc.model;

import java.io.Serializable;

import nl.qbusict.cupboard.annotation.Ignore;

/**
 * One on or off time of a schedule group. Times are epoch milliseconds of which only the time of
 * day counts. scheduleOn is set for an "on" action and scheduleOff for an "off" action;
 * scheduleTime holds the time being edited until it is saved into one of them.
 */
public class SmartThingsScheduleConfig implements Serializable {

    private String action;

    private String dayOfWeek;

    private boolean enabled;

    private Long id;

    private Long scheduleConfigGroupId;

    private Long scheduleOff;

    private Long scheduleOn;

    private Long scheduleTime;

    /**
     * Sent by the server; stored only through scheduleConfigGroupId.
     */
    @Ignore
    private SmartThingsScheduleConfigGroup smartThingsScheduleConfigGroup;

    private Long _id;

    public String getAction() {
        return action;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public Long getId() {
        return id;
    }

    public Long getScheduleConfigGroupId() {
        return scheduleConfigGroupId;
    }

    public Long getScheduleOff() {
        return scheduleOff;
    }

    public Long getScheduleOn() {
        return scheduleOn;
    }

    public Long getScheduleTime() {
        return scheduleTime;
    }

    public SmartThingsScheduleConfigGroup getSmartThingsScheduleConfigGroup() {
        return smartThingsScheduleConfigGroup;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setScheduleConfigGroupId(Long scheduleConfigGroupId) {
        this.scheduleConfigGroupId = scheduleConfigGroupId;
    }

    public void setScheduleOff(Long scheduleOff) {
        this.scheduleOff = scheduleOff;
    }

    public void setScheduleOn(Long scheduleOn) {
        this.scheduleOn = scheduleOn;
    }

    public void setScheduleTime(Long scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }
}
