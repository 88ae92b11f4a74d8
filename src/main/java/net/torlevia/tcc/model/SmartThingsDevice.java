/*
 * Represents one device as a Cupboard-storable record whose details sit in a JSON string, data.
 * Gson parses that string into SmartThingsDeviceData whenever the device is printed or compared.
 * toString returns the parsed name, and compareTo orders devices by that name ignoring case, so
 * sorting a list of these sorts by name. The event and schedule lists carry @Ignore, so only
 * deviceEventsJson and deviceScheduleConfigGroupsJson are persisted. Nothing in this class
 * converts between the lists and those strings.
 */
package net.torlevia.tcc.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.List;

import nl.qbusict.cupboard.annotation.Ignore;

public class SmartThingsDevice implements Serializable, Comparable<SmartThingsDevice> {
    private Long _id;

    /**
     * JSON text whose keys are matched against SmartThingsDeviceData's fields; it is parsed again
     * on every toString and compareTo call rather than cached.
     */
    private String data;

    @Ignore
    private List<SmartThingsDeviceEvent> deviceEvents;

    private String deviceEventsJson;

    private String deviceScheduleConfigGroupsJson;

    private String deviceType;

    private Long id;

    private String smartThingsId;

    @Ignore
    private List<SmartThingsScheduleConfigGroup> smartThingsScheduleConfigGroups;

    public String getData() {
        return data;
    }

    public List<SmartThingsDeviceEvent> getDeviceEvents() {
        return deviceEvents;
    }

    public String getDeviceEventsJson() {
        return deviceEventsJson;
    }

    public String getDeviceScheduleConfigGroupsJson() {
        return deviceScheduleConfigGroupsJson;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public Long getId() {
        return id;
    }

    public String getSmartThingsId() {
        return smartThingsId;
    }

    public List<SmartThingsScheduleConfigGroup> getSmartThingsScheduleConfigGroups() {
        return smartThingsScheduleConfigGroups;
    }

    public Long get_id() {
        return _id;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDeviceEvents(List<SmartThingsDeviceEvent> deviceEvents) {
        this.deviceEvents = deviceEvents;
    }

    public void setDeviceEventsJson(String deviceEventsJson) {
        this.deviceEventsJson = deviceEventsJson;
    }

    public void setDeviceScheduleConfigGroupsJson(String deviceScheduleConfigGroupsJson) {
        this.deviceScheduleConfigGroupsJson = deviceScheduleConfigGroupsJson;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSmartThingsId(String smartThingsId) {
        this.smartThingsId = smartThingsId;
    }

    public void setSmartThingsScheduleConfigGroups(List<SmartThingsScheduleConfigGroup> smartThingsScheduleConfigGroups) {
        this.smartThingsScheduleConfigGroups = smartThingsScheduleConfigGroups;
    }

    public void set_id(Long id) {
        this._id = id;
    }

    /**
     * Builds a fresh Gson on each call and returns the name from the parsed data, which is null if
     * the JSON has no name key.
     */
    @Override
    public String toString() {
        Gson gson = new GsonBuilder().create();
        SmartThingsDeviceData deviceData = gson.fromJson(getData(), SmartThingsDeviceData.class);
        return deviceData.getName();
    }

    /**
     * Parses both devices and compares their names ignoring case. For example, data named "lamp"
     * against "Door" gives a positive result, so Door sorts first. If either side's parsed data or
     * name is null it returns 0, treating the pair as equal, so a sort does not reorder them
     * against each other.
     */
    @Override
    public int compareTo(SmartThingsDevice smartThingsDevice) {
        Gson gson = new GsonBuilder().create();
        SmartThingsDeviceData deviceData = gson.fromJson(this.getData(), SmartThingsDeviceData.class);
        SmartThingsDeviceData deviceData2 = gson.fromJson(smartThingsDevice.getData(), SmartThingsDeviceData.class);
        if (deviceData != null && deviceData.getName() != null && deviceData2 != null && deviceData2.getName() != null)
            return deviceData.getName().compareToIgnoreCase(deviceData2.getName());
        else
            return 0;
    }
}
