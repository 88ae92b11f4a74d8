/*
 * Holds the same fields as Facility, but it is not registered with Cupboard, and its
 * setFacilityGroupJson only stores the text without building facilityGroup with Gson. Code that
 * switches between the two classes must parse facilityGroupJson itself when using this one.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;
import java.util.List;

import nl.qbusict.cupboard.annotation.Ignore;

public class FacilityInfo implements Serializable {

    private boolean active;

    private double deposit;

    @Ignore
    private FacilityGroup facilityGroup;

    private Long facilityGroupId;

    private String facilityGroupJson;

    private Long id;

    private String name;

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
     * Unlike Facility.setFacilityGroupJson, this leaves facilityGroup untouched;
     * getFacilityGroup() returns only what setFacilityGroup set.
     */
    public void setFacilityGroupJson(String facilityGroupJson) {
        this.facilityGroupJson = facilityGroupJson;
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
     * Returns name alone, or null when it is unset.
     */
    @Override
    public String toString() {
        return name;
    }
}
