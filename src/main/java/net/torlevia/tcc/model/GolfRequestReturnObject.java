/*
 * Carries the same visitor fields as FrequentVisitor (unit, contact, vehicle, start date,
 * suspension and visiting pattern), but as a separate class with no shared supertype, so a field
 * added to one is not present in the other. It has only getters and setters. Because of the
 * Cupboard @Ignore on frequencies and the _id field, the same storage rules apply if it is saved
 * with Cupboard.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;
import java.util.List;

import nl.qbusict.cupboard.annotation.Ignore;

public class GolfRequestReturnObject implements Serializable {
    private Long id;
    private String mobileNumber;
    private String countryCode;
    private String firstName;
    private String lastName;
    private String vehicleNo;
    private Long condoUnitId;
    /**
     * Boxed Long, null until set, so callers must check before unboxing.
     */
    private Long startDate;
    /**
     * Primitive boolean, which defaults to false when not set.
     */
    private boolean suspended;
    private String visitingPattern;

    /**
     * Cupboard skips this list, so only frequenciesJson survives a save; this class never builds
     * one from the other, so the caller must set both.
     */
    @Ignore
    private List<DayOfWeekFrequency> frequencies;
    private String frequenciesJson;

    /**
     * Cupboard key field, kept apart from id; a null value makes Cupboard insert rather than
     * update.
     */
    private Long _id;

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

    public void set_id(Long _id) {
        this._id = _id;
    }
}
