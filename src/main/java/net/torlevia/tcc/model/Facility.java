/*
 * Holds one bookable facility stored through Cupboard. Its group is kept in the table as
 * facilityGroupJson and facilityGroupId, while the FacilityGroup object and the smart-device list
 * are @Ignore'd. Setting the JSON rebuilds the FacilityGroup object with Gson, but setting the
 * object does not touch the JSON.
 */
package net.torlevia.tcc.model;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

import nl.qbusict.cupboard.annotation.Ignore;

public class Facility implements Serializable {

    private boolean active;

    private double deposit;

    @Ignore
    private FacilityGroup facilityGroup;

    private Long facilityGroupId;

    private String facilityGroupJson;

    private Long id;

    private String name;

    @Ignore
    private List<DeviceInfo> smartDevices;

    private Long _id;

    public double getDeposit() {
        return deposit;
    }

    public FacilityGroup getFacilityGroup() {
        return facilityGroup;
    }

    public Long getFacilityGroupId() {
        return facilityGroupId;
    }

    public String getFacilityGroupJson() {
        return facilityGroupJson;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<DeviceInfo> getSmartDevices() {
        return smartDevices;
    }

    public boolean isActive() {
        return active;
    }

    public Long get_id() {
        return _id;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDeposit(double deposit) {
        this.deposit = deposit;
    }

    public void setFacilityGroup(FacilityGroup facilityGroup) {
        this.facilityGroup = facilityGroup;
    }

    public void setFacilityGroupId(Long facilityGroupId) {
        this.facilityGroupId = facilityGroupId;
    }

    /**
     * Assigns the text first, then parses it with a new Gson. If the JSON is malformed, Gson
     * throws JsonSyntaxException after the text is already stored, leaving facilityGroup stale.
     */
    public void setFacilityGroupJson(String facilityGroupJson) {
        this.facilityGroupJson = facilityGroupJson;
        // A null value clears only the text; the previously parsed facilityGroup is kept.
        if (facilityGroupJson != null) {
            this.setFacilityGroup(new Gson().fromJson(facilityGroupJson, FacilityGroup.class));
        }
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSmartDevices(List<DeviceInfo> smartDevices) {
        this.smartDevices = smartDevices;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    /**
     * Returns name alone, so string conversion of a Facility shows only its name, or null when
     * name is unset.
     */
    @Override
    public String toString() {
        return name;
    }
}
