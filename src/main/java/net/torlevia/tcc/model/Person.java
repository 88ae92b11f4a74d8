/*
 * Describes one person's identity and contact details as a mutable Serializable bean whose getters
 * and setters pass values through unchanged. Date of birth is a nullable Long. The two phone
 * fields use the PhoneNumber type and residentialStatusType uses ResidentialStatusType. The
 * remaining fields, including genderType and ethnicityType, are plain Strings.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

public class Person implements Serializable {

    /**
     * Nullable Long, so an absent birth date reads as null rather than 0; unlike
     * LaureateAccountDetails, where dob is a String, no text form is kept here.
     */
    private Long dob;

    private String emailAddress;

    /**
     * ethnicity and ethnicityType, like gender and genderType, are separate strings with no link
     * enforced between them.
     */
    private String ethnicity;

    private String ethnicityType;

    private String firstName;

    /**
     * fullName, fullNameInNRIC, firstName and lastName are stored separately; nothing here builds
     * the full name from the parts or keeps them in step.
     */
    private String fullName;

    private String fullNameInNRIC;

    private String gender;

    private String genderType;

    private String idNumber;

    private String lastName;

    /**
     * The setter keeps the caller's PhoneNumber reference, so later changes to that object show
     * through getMobileNumber; the same holds for otherMobileNumber.
     */
    private PhoneNumber mobileNumber;

    private String nationality;

    private PhoneNumber otherMobileNumber;

    /**
     * residentialStatus is free text while residentialStatusType is typed, so the two can
     * disagree; no code here checks one against the other.
     */
    private String residentialStatus;

    private ResidentialStatusType residentialStatusType;

    private String workStatus;

    public Long getDob() {
        return dob;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getEthnicity() {
        return ethnicity;
    }

    public String getEthnicityType() {
        return ethnicityType;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getFullNameInNRIC() {
        return fullNameInNRIC;
    }

    public String getGender() {
        return gender;
    }

    public String getGenderType() {
        return genderType;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public String getLastName() {
        return lastName;
    }

    public PhoneNumber getMobileNumber() {
        return mobileNumber;
    }

    public String getNationality() {
        return nationality;
    }

    public PhoneNumber getOtherMobileNumber() {
        return otherMobileNumber;
    }

    public String getResidentialStatus() {
        return residentialStatus;
    }

    public ResidentialStatusType getResidentialStatusType() {
        return residentialStatusType;
    }

    public String getWorkStatus() {
        return workStatus;
    }

    public void setDob(Long dob) {
        this.dob = dob;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setEthnicity(String ethnicity) {
        this.ethnicity = ethnicity;
    }

    public void setEthnicityType(String ethnicityType) {
        this.ethnicityType = ethnicityType;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setFullNameInNRIC(String fullNameInNRIC) {
        this.fullNameInNRIC = fullNameInNRIC;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGenderType(String genderType) {
        this.genderType = genderType;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMobileNumber(PhoneNumber mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setOtherMobileNumber(PhoneNumber otherMobileNumber) {
        this.otherMobileNumber = otherMobileNumber;
    }

    public void setResidentialStatus(String residentialStatus) {
        this.residentialStatus = residentialStatus;
    }

    public void setResidentialStatusType(ResidentialStatusType residentialStatusType) {
        this.residentialStatusType = residentialStatusType;
    }

    public void setWorkStatus(String workStatus) {
        this.workStatus = workStatus;
    }
}
