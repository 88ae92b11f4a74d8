/*
 * Holds a person's name, phone number and country code, vehicle number, start value, visiting
 * pattern, suspension flag and per-day frequencies, linked to a condo unit through condoUnitId.
 * Cupboard skips the frequencies list because of @Ignore, so a stored record keeps only
 * frequenciesJson. Nothing in this class converts between the list and the string, so callers must
 * fill one from the other.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;
import java.util.List;

import nl.qbusict.cupboard.annotation.Ignore;

public class SedonaConfigReturnObject implements Serializable {
    /**
     * _id and id are separate keys; set_id writes only _id even though its parameter is called id.
     */
    private Long _id;

    private Long condoUnitId;

    private String countryCode;

    private String firstName;

    /**
     * Excluded from Cupboard persistence, so after an object is loaded from storage this list
     * stays null until a caller sets it.
     */
    @Ignore
    private List<DayOfWeekFrequency> frequencies;

    private String frequenciesJson;

    private Long id;

    private String lastName;

    private String mobileNumber;

    /**
     * Nullable Long, so an unset start reads null; this class fixes no unit or scale for the
     * value.
     */
    private Long startDate;

    /**
     * Defaults to false on a new instance; nothing here reacts to it.
     */
    private boolean suspended;

    private String vehicleNo;

    private String visitingPattern;

    public Long getCondoUnitId() {
        return condoUnitId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getFirstName() {
        return firstName;
    }

    public List<DayOfWeekFrequency> getFrequencies() {
        return frequencies;
    }

    public String getFrequenciesJson() {
        return frequenciesJson;
    }

    public Long getId() {
        return id;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public Long getStartDate() {
        return startDate;
    }

    public String getVehicleNo() {
        return vehicleNo;
    }

    public String getVisitingPattern() {
        return visitingPattern;
    }

    public Long get_id() {
        return _id;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setCondoUnitId(Long condoUnitId) {
        this.condoUnitId = condoUnitId;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setFrequencies(List<DayOfWeekFrequency> frequencies) {
        this.frequencies = frequencies;
    }

    public void setFrequenciesJson(String frequenciesJson) {
        this.frequenciesJson = frequenciesJson;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public void setVehicleNo(String vehicleNo) {
        this.vehicleNo = vehicleNo;
    }

    public void setVisitingPattern(String visitingPattern) {
        this.visitingPattern = visitingPattern;
    }

    public void set_id(Long id) {
        this._id = id;
    }
}
